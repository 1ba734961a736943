/*
 * Callback interface receiving a single Boolean through onChanged.
 */
package dfr.activeclutch.controls

interface OnChangedListener {
    fun onChanged(value: Boolean)
}
