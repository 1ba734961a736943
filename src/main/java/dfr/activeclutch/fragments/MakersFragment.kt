/*
 * Builds a settings screen that shows values held on MainActivity.instance and lets them be edited
 * through text fields, two checkboxes and two pulse-rate selectors. onCreateView inflates the
 * layout and wires every control. resetBaseParam then copies the current mACC values, the
 * read-area period and the selected rate indexes into the widgets. Checkboxes write their flags
 * straight back to the activity. Each selector opens a single-choice dialog whose listener applies
 * the choice on OK and sends the Main then Sub setting-area write commands. clearFocus and
 * resetBaseParam first check for a missing view, because the lateinit fields are only assigned in
 * onCreateView.
 */
package dfr.activeclutch.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import dfr.activeclutch.MainActivity
import dfr.activeclutch.ParamTextWatcher
import dfr.activeclutch.R
import dfr.activeclutch.ReadAreaPeriodWatcher
import dfr.activeclutch.controls.ItemSelector
import dfr.activeclutch.controls.OnSelectedClickedListener

class MakersFragment : Fragment() {


    private var scrollView: ScrollView? = null
    /**
     * Updated on every ACTION_MOVE touch of the scroll view, so it holds the scroll offset from
     * the last drag.
     */
    private var scrollY = 0

    /**
     * Assigned only in onCreateView, so reading these before the view is created throws
     * UninitializedPropertyAccessException; the gain numbering skips 4, and motorGain5Text and
     * motorGain6Text are bound to the layout's caption_4 and caption_5 fields.
     */
    lateinit var motorGain1Text: EditText
    lateinit var motorGain2Text: EditText
    lateinit var motorGain3Text: EditText
    lateinit var motorGain5Text: EditText
    lateinit var motorGain6Text: EditText
    lateinit var deadZoneText: EditText
    lateinit var readAreaPeriodText: EditText
    private lateinit var cbAutoReset: CheckBox
    private lateinit var cbTopBottomFree: CheckBox
    private lateinit var speedRpmText: EditText
    private lateinit var enginePulseSelector: ItemSelector
    private lateinit var vehiclePulseSelector: ItemSelector


    // Enterキーを押したらキーボードを閉じるためのリスナー
    private val enterKeyListener =
        TextView.OnEditorActionListener { _, _, _ ->
            MainActivity.instance.closeSoftKeyboard()
            // Returning false leaves the action unconsumed, so the EditText still runs its default
            // handling after the keyboard is closed.
            return@OnEditorActionListener false
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.makers_view, container, false)

        motorGain1Text = view.findViewById<EditText>(R.id.part1_caption_1_editText)
        motorGain1Text.setOnEditorActionListener(enterKeyListener)
        // Each gain field and the dead-zone field get their own ParamTextWatcher with the same
        // 9999 and 0 arguments.
        motorGain1Text.addTextChangedListener(ParamTextWatcher(motorGain1Text, 9999, 0))
        motorGain2Text = view.findViewById<EditText>(R.id.part1_caption_2_editText)
        motorGain2Text.setOnEditorActionListener(enterKeyListener)
        motorGain2Text.addTextChangedListener(
            ParamTextWatcher(
                motorGain2Text, 9999, 0
            )
        )
        motorGain3Text = view.findViewById<EditText>(R.id.part1_caption_3_editText)
        motorGain3Text.setOnEditorActionListener(enterKeyListener)
        motorGain3Text.addTextChangedListener(
            ParamTextWatcher(
                motorGain3Text, 9999, 0
            )
        )
        motorGain5Text = view.findViewById<EditText>(R.id.part1_caption_4_editText)
        motorGain5Text.setOnEditorActionListener(enterKeyListener)
        motorGain5Text.addTextChangedListener(
            ParamTextWatcher(
                motorGain5Text, 9999, 0
            )
        )
        motorGain6Text = view.findViewById<EditText>(R.id.part1_caption_5_editText)
        motorGain6Text.setOnEditorActionListener(enterKeyListener)
        motorGain6Text.addTextChangedListener(
            ParamTextWatcher(
                motorGain6Text, 9999, 0
            )
        )
        deadZoneText = view.findViewById<EditText>(R.id.part1_DeadZone_caption_editText)
        deadZoneText.setOnEditorActionListener(enterKeyListener)
        deadZoneText.addTextChangedListener(
            ParamTextWatcher(
                deadZoneText, 9999, 0
            )
        )
        readAreaPeriodText = view.findViewById<EditText>(R.id.read_area_period_editText)
        readAreaPeriodText.setOnEditorActionListener(enterKeyListener)
        // The read-area period field uses ReadAreaPeriodWatcher instead of ParamTextWatcher, with
        // the same arguments.
        readAreaPeriodText.addTextChangedListener(
            ReadAreaPeriodWatcher(
                readAreaPeriodText, 9999, 0
            )
        )


        enginePulseSelector = view.findViewById<ItemSelector>(R.id.enginePulseSelector)
        // The three sizes scale with mProportion; for example, a proportion of 1.5 gives 120, 90
        // and 105.
        enginePulseSelector.init(
            80f * MainActivity.instance.mProportion,
            60f * MainActivity.instance.mProportion,
            70f * MainActivity.instance.mProportion,
            true
        )
        enginePulseSelector.setOnSelectedListener(object : OnSelectedClickedListener {
            override fun onClick() {
                showEnginePulse()
            }
        })
        // mEngineSpeedRateSelected must be a valid index into mEnginePulse, since the label shown
        // is read from that array at that index.
        enginePulseSelector.setSelectedItem(
            MainActivity.instance.mEngineSpeedRateSelected,
            MainActivity.instance.mEnginePulse[MainActivity.instance.mEngineSpeedRateSelected]
        )
        vehiclePulseSelector = view.findViewById<ItemSelector>(R.id.vehiclePulseSelector)
        vehiclePulseSelector.init(
            80f * MainActivity.instance.mProportion,
            60f * MainActivity.instance.mProportion,
            70f * MainActivity.instance.mProportion,
            true
        )
        vehiclePulseSelector.setOnSelectedListener(object : OnSelectedClickedListener {
            override fun onClick() {
                showVehiclePulse()
            }
        })
        vehiclePulseSelector.setSelectedItem(
            MainActivity.instance.mVehicleSpeedRateSelected,
            MainActivity.instance.mVehiclePulse[MainActivity.instance.mVehicleSpeedRateSelected]
        )

        // スクロール関連
        scrollView = view.findViewById<ScrollView>(R.id.scrollView)
        // The listener returns false, so the ScrollView still receives the touch and scrolls
        // normally while the offset is recorded.
        scrollView!!.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                scrollY = scrollView!!.scrollY
            }
            false
        }

        cbAutoReset = view.findViewById<CheckBox>(R.id.cb_AutoReset)
        cbAutoReset.isChecked = MainActivity.instance.mIsAutoReset
        // Each toggle writes the flag to the activity at once; no command is sent from here.
        cbAutoReset.setOnCheckedChangeListener { _, isChecked ->
            MainActivity.instance.mIsAutoReset = isChecked
        }

        cbTopBottomFree = view.findViewById<CheckBox>(R.id.cb_TopBottomFree)
        cbTopBottomFree.isChecked = MainActivity.instance.mIsTopBottomFree
        // Unlike auto reset, this toggle also makes the activity run resetBaseParamAll after
        // storing the flag.
        cbTopBottomFree.setOnCheckedChangeListener { _, isChecked ->
            MainActivity.instance.mIsTopBottomFree = isChecked
            MainActivity.instance.resetBaseParamAll()
        }

        // 車速 回転
        speedRpmText = view.findViewById<EditText>(R.id.vehicle_speed_editText)

        val versionInfoTextView = view.findViewById<TextView>(R.id.version_text)
        val versionName = getAppVersionName(MainActivity.instance)
        // getAppVersionName can return null, in which case the label reads "Version: null".
        versionInfoTextView.text = "Version: $versionName"

        resetBaseParam()

        return view
    }

    /**
     * Returns the installed package's versionName; it gives null when the package lookup throws
     * NameNotFoundException, which is caught and ignored.
     */
    fun getAppVersionName(context: Context): String? {
        var versionName: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return versionName
    }

    fun clearFocus() {
        if (view == null && lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            return
        }

        // Only the seven parameter fields lose focus; speedRpmText is left as it is.
        motorGain1Text.clearFocus()
        motorGain2Text.clearFocus()
        motorGain3Text.clearFocus()
        motorGain5Text.clearFocus()
        motorGain6Text.clearFocus()
        deadZoneText.clearFocus()
        readAreaPeriodText.clearFocus()
    }

    fun resetBaseParam() {
        if (view == null && lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            return
        }

        // The flag stays true while the widgets are rewritten and is cleared at the end; mACC must
        // be non-null, or the first !! throws before the flag is reset.
        MainActivity.instance.mIsFileLoaded = true
        motorGain1Text.setText(MainActivity.instance.mACC!!.motorGain1.toString())
        motorGain2Text.setText(MainActivity.instance.mACC!!.motorGain2.toString())
        motorGain3Text.setText(MainActivity.instance.mACC!!.motorGain3.toString())
        motorGain5Text.setText(MainActivity.instance.mACC!!.motorGain5.toString())
        motorGain6Text.setText(MainActivity.instance.mACC!!.motorGain6.toString())
        deadZoneText.setText(MainActivity.instance.mACC!!.motorDeadZone.toString())
        // The vehicle speed field is filled from mACC.errorState, not from a speed value.
        speedRpmText.setText(MainActivity.instance.mACC!!.errorState.toString())
        readAreaPeriodText.setText(MainActivity.instance.mReadAreaPeriod.toString())

        // The selectors are refreshed from the activity's stored indexes, so a rate chosen in a
        // dialog stays shown after a reload.
        enginePulseSelector.setSelectedItem(
            MainActivity.instance.mEngineSpeedRateSelected,
            MainActivity.instance.mEnginePulse[MainActivity.instance.mEngineSpeedRateSelected]
        )
        vehiclePulseSelector.setSelectedItem(
            MainActivity.instance.mVehicleSpeedRateSelected,
            MainActivity.instance.mVehiclePulse[MainActivity.instance.mVehicleSpeedRateSelected]
        )
        MainActivity.instance.mIsFileLoaded = false
    }

    private fun showEnginePulse() {
        // A negative selectedItem falls back to 0, so the dialog opens with the first entry
        // checked; for example, -1 becomes 0, while 2 stays 2.
        val idx = if (enginePulseSelector.selectedItem < 0) 0 else enginePulseSelector.selectedItem
        // Each dialog gets a listener that starts at the shown choice, so OK alone keeps it
        val enginePulseClick = EnginePulseSelectorClick(idx)
        val dialogBuilder = AlertDialog.Builder(MainActivity.instance)
        dialogBuilder.setTitle("EngineSpeed Rate Setting")
        dialogBuilder.setSingleChoiceItems(
            MainActivity.instance.mEnginePulse, idx, enginePulseClick
        )
        // The same listener serves the radio list and OK; OK reports BUTTON_POSITIVE, which is
        // negative, so the listener can tell it apart from item indexes.
        dialogBuilder.setPositiveButton("OK", enginePulseClick)
        dialogBuilder.show()
    }

    private fun showVehiclePulse() {
        // Same fallback as the engine dialog: a negative selection opens the list at entry 0.
        val idx = if (vehiclePulseSelector.selectedItem < 0) 0 else vehiclePulseSelector.selectedItem
        val vehiclePulseClick = VehiclePulseSelectorClick(idx)
        val dialogBuilder = AlertDialog.Builder(MainActivity.instance)
        dialogBuilder.setTitle("VehicleSpeed Rate Setting")
        dialogBuilder.setSingleChoiceItems(
            MainActivity.instance.mVehiclePulse, idx, vehiclePulseClick
        )
        dialogBuilder.setPositiveButton("OK", vehiclePulseClick)
        dialogBuilder.show()
    }


    /**
     * Each dialog gets its own listener, whose index starts at the choice the dialog shows and is
     * overwritten by any radio tap before OK.
     */
    private inner class EnginePulseSelectorClick(private var index: Int) :
        DialogInterface.OnClickListener {

        /**
         * For example, tapping item 2 and then OK first stores 2, and the OK call then applies
         * index 2; negative codes other than BUTTON_POSITIVE match no branch and do nothing.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            when {
                which >= 0 ->      // ラジオボタン (0～)
                    index = which
                // This branch runs only when OK is pressed; the radio taps above store an index
                // without applying it, and cancelling the dialog keeps the old selection.
                which == DialogInterface.BUTTON_POSITIVE -> {         // OKボタン
                    enginePulseSelector.setSelectedItem(index, MainActivity.instance.mEnginePulse[index])
                    // The stored index is what resetBaseParam and the next dialog read back.
                    MainActivity.instance.mEngineSpeedRateSelected = index
                    // Engine pulse parameters are recomputed before sending, so the two area writes
                    // carry values that match the new rate.
                    MainActivity.instance.mACC!!.resetEngineRPM(
                        MainActivity.instance.getEnginePulseCalParam()
                    )
                    // mMonitorFragment may be null, in which case the status refresh is skipped.
                    MainActivity.instance.mMonitorFragment?.setStatus()
                    // The Main area is sent before the Sub area, as in the vehicle handler.
                    MainActivity.instance.sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_MAIN)
                    MainActivity.instance.sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_SUB)
                }
            }
        }
    }

    /**
     * This mirrors the engine listener but neither recomputes the engine RPM parameters nor
     * refreshes the monitor status, so OK only updates the selector and the stored index and sends
     * the two area writes.
     */
    private inner class VehiclePulseSelectorClick(private var index: Int) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            when {
                which >= 0 ->      // ラジオボタン (0～)
                    index = which
                which == DialogInterface.BUTTON_POSITIVE -> {         // OKボタン
                    vehiclePulseSelector.setSelectedItem(index, MainActivity.instance.mVehiclePulse[index])
                    // This stored index is what resetBaseParam shows again on the next reload.
                    MainActivity.instance.mVehicleSpeedRateSelected = index
                    // Main is written before Sub here too, after the new index has been stored.
                    MainActivity.instance.sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_MAIN)
                    MainActivity.instance.sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_SUB)
                }
            }
        }
    }

}
