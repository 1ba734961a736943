/*
 * Callback interface with one notification method that takes no arguments.
 */
package dfr.activeclutch.controls

interface OnSelectedClickedListener {
    fun onClick()
}
