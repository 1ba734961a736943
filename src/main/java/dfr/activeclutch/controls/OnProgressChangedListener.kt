/*
 * Callback interface receiving an integer progress value through onChanged.
 */
package dfr.activeclutch.controls

interface OnProgressChangedListener {
    fun onChanged(progress: Int)
}
