/*
 * Clamps an integer typed into an EditText to the range from min to max. When
 * MainActivity.setACContext returns true and the field has focus, it sends the value with
 * writeAreaCMD. It does nothing while MainActivity reports a file being loaded.
 */
package dfr.activeclutch

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class ParamTextWatcher(
    editText: EditText,
    max: Int,
    min: Int
) : TextWatcher {

    private var mTarget: EditText = editText
    private val mMax = max
    private val mMin = min
    /**
     * Blocks re-entry, because setText below fires afterTextChanged again; while this is true the
     * nested call returns at once.
     */
    private var isUpdatingText : Boolean = false
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(s: Editable) {
        if(isUpdatingText) return
        isUpdatingText = true

        if(MainActivity.instance.mIsFileLoaded) {
            isUpdatingText = false
            return
        }

        val str = mTarget.text.toString()
        try {
            // With min 0 and max 100, "150" becomes "100" and "007" becomes "7"; blank or
            // non-numeric text throws and the catch writes min.
            var update_num = str.toInt()
            if(update_num > mMax) {
                update_num = mMax
            }
            if(update_num < mMin) {
                update_num = mMin
            }
            if(str != update_num.toString()) {
                mTarget.setText(update_num.toString())
                mTarget.setSelection(mTarget.text.length)
            }
            if(MainActivity.instance.setACContext()) {
                if (mTarget.isFocused) {
                    MainActivity.instance.writeAreaCMD()
                }
            }
        } catch(e: Exception) {
            mTarget.setText(mMin.toString())
            mTarget.setSelection(mTarget.text.length)
        }

        isUpdatingText = false
    }
}
