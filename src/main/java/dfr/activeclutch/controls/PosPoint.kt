/*
 * Holds a named integer entry with an id, lock and free flags, and start and end coordinates.
 */
package dfr.activeclutch.controls

class PosPoint(var id: String?, var name: String?, var value: Int, var isUnLocked: Boolean, var isFree: Boolean) {
    var startX: Float = 0f
    var startY: Float = 0f
    var endX: Float = 0f
    var endY: Float = 0f
}
