/*
 * Clamps an integer typed into an EditText to the range from min to max. It then stores the
 * markers fragment's read-area period text as MainActivity.mReadAreaPeriod and saves the
 * properties. It does nothing while a file is loaded.
 */
package dfr.activeclutch

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class ReadAreaPeriodWatcher(
    editText: EditText,
    max: Int,
    min: Int
) : TextWatcher {

    private val mTarget: EditText = editText
    private val mMax = max
    private val mMin = min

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
        if(MainActivity.instance.mIsFileLoaded) {
            return
        }

        val str = mTarget.text.toString()
        try {
            var update_num = str.toInt()
            if(update_num > mMax) {
                update_num = mMax
            }
            if(update_num < mMin) {
                update_num = mMin
            }
            // setText re-enters this method with no guard; the new text is already in range, so
            // the nested call does not rewrite it.
            if(str != update_num.toString()) {
                mTarget.setText(update_num.toString())
                mTarget.setSelection(mTarget.text.length)
            }
            // If this parse throws, the catch resets the field text to min.
            MainActivity.instance.mReadAreaPeriod = MainActivity.instance.mMakersFragment?.readAreaPeriodText?.text.toString().toLong()
            MainActivity.instance.saveProperties()
        } catch(e: Exception) {
            mTarget.setText(mMin.toString())
            mTarget.setSelection(mTarget.text.length)
        }
    }
}
