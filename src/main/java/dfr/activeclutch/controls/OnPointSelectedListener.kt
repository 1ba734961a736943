/*
 * Callback that PointSettingBar calls with itself and the selected point's value.
 */
package dfr.activeclutch.controls

interface OnPointSelectedListener {
    fun onSelected(sender: PointSettingBar, progress: Int)
}
