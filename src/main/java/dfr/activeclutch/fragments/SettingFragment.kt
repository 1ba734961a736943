/*
 * Builds the settings screen for the clutch parameters held in MainActivity.mACC and keeps it in
 * step with the activity. onCreateView inflates the layout and wires two PointSettingBar controls,
 * a BrightSeekbar, six numeric fields and two ItemSelectors. It sizes each custom control once its
 * first layout gives it a width and height. Picking a point on either bar binds that bar to the
 * seekbar, and each seekbar change writes back into the bar, then asks MainActivity to rebuild its
 * context, refresh the monitor fragment and send the area command. Dialogs opened from the two
 * selectors switch, rename or reset user files and change the edit target, while the save button
 * sends write commands and stores the current file.
 */
package dfr.activeclutch.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import dfr.activeclutch.MainActivity
import dfr.activeclutch.ParamTextWatcher
import dfr.activeclutch.R
import dfr.activeclutch.controls.BrightSeekbar
import dfr.activeclutch.controls.ItemSelector
import dfr.activeclutch.controls.OnPointSelectedListener
import dfr.activeclutch.controls.OnProgressChangedListener
import dfr.activeclutch.controls.OnSelectedClickedListener
import dfr.activeclutch.controls.PointSettingBar
import dfr.activeclutch.controls.PosPoint

/**
 * The public bars, fields and editSelector are lateinit and are set only in onCreateView; the
 * public methods below check for a view before touching them.
 */
class SettingFragment : Fragment() {
    lateinit var posSettingBar: PointSettingBar
    lateinit var spdSettingBar: PointSettingBar
    private lateinit var mCurrentPsBar: PointSettingBar
    lateinit var motorSpeedPressText: EditText
    lateinit var motorSpeedReleaseText: EditText
    lateinit var accelRaiseRateText: EditText
    lateinit var motorAccMiddleText: EditText
    lateinit var motorAccLowText: EditText
    lateinit var refVehicleSpeedText: EditText
    private lateinit var brightSeekbar: BrightSeekbar
    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is inflated with attachToRoot false because the fragment system adds the
        // returned view to container itself.
        val returnView = inflater.inflate(R.layout.setting_view, container, false)
        scrollView = returnView.findViewById(R.id.scrollView)
        fileSelector = returnView.findViewById(R.id.fileSelector)
        // Custom controls are sized only after first layout, since width and height read 0 before
        // then; each listener removes itself first so init runs once. With a width of 500 this
        // selector's init gets 400 and 100 plus the height.
        fileSelector.viewTreeObserver.addOnGlobalLayoutListener (
            object : OnGlobalLayoutListener {
                @Suppress("DEPRECATION")
                override fun onGlobalLayout() {
                    fileSelector.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val w = fileSelector.width.toFloat(); val h2 = fileSelector.height.toFloat()
                    fileSelector.init(w*0.8f, w*0.2f, h2, false)
                }
            })
        // A click opens the file dialog at the shown item, or at the first item when the selector
        // reports a negative index.
        fileSelector.setOnSelectedListener(object : OnSelectedClickedListener {
            override fun onClick() {
                var nIdx = fileSelector.selectedItem
                if (nIdx < 0) nIdx = 0
                showUserFiles(nIdx)
            }
        })
        // Shows the stored file choice at start, so mUserFileSelected must be a valid index into
        // mUserFilesName.
        fileSelector.setSelectedItem(
            getMA().mUserFileSelected,
            getMA().mUserFilesName[getMA().mUserFileSelected]
        )
        posSettingBar = returnView.findViewById(R.id.posSettingBar)
        posSettingBar.viewTreeObserver.addOnGlobalLayoutListener(
            object : OnGlobalLayoutListener {
                @Suppress("DEPRECATION")
                override fun onGlobalLayout() {
                    posSettingBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Removal comes before the mACC check, so the callback runs once whether or
                    // not a context exists; without one, the bar gets no init from this path.
                    if (getMA().mACC == null) return
                    val w = posSettingBar.width.toFloat(); val h = posSettingBar.height.toFloat()
                    val psPoints = ArrayList<PosPoint>()
                    // The end points S1 and S6 pass mIsTopBottomFree where the middle points pass
                    // true; resetBaseParam builds the same list again.
                    psPoints.add(PosPoint("S1", "Limit", getMA().mACC!!.s1pos, getMA().mIsTopBottomFree, false))
                    psPoints.add(PosPoint("S2", "Cut", getMA().mACC!!.s2pos, true, false))
                    psPoints.add(PosPoint("S3", "Half", getMA().mACC!!.s3pos, true, false))
                    psPoints.add(PosPoint("S5", "Drive", getMA().mACC!!.s5pos, true, false))
                    psPoints.add(PosPoint("S6", "Limit", getMA().mACC!!.s6pos, getMA().mIsTopBottomFree, false))
                    posSettingBar.init(w, h, "Clutch", true, 2, 0, 999, psPoints)
                }
            }
        )
        // The speed bar follows the same once-only sizing, and its mPoints is also assigned before
        // init.
        spdSettingBar = returnView.findViewById(R.id.spdSettingBar)
        spdSettingBar.viewTreeObserver.addOnGlobalLayoutListener(
            object : OnGlobalLayoutListener {
                @Suppress("DEPRECATION")
                override fun onGlobalLayout() {
                    spdSettingBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (getMA().mACC == null) return
                    val w = spdSettingBar.width.toFloat(); val h = spdSettingBar.height.toFloat()
                    val spPoints = ArrayList<PosPoint>()
                    // Speeds are stored in rpm and shown in tens by integer division, so a revL of
                    // 1234 appears as 123; a fixed 0 point leads the list.
                    spPoints.add(PosPoint("0", "0", 0, false, false))
                    spPoints.add(PosPoint("Low","Low",getMA().mACC!!.revL / 10,true, false))
                    spPoints.add(PosPoint("Hi","Hi",getMA().mACC!!.revH / 10,true, false))
                    // Brake is the only speed point whose last flag is true.
                    spPoints.add(PosPoint("Brake", "Brake", getMA().mACC!!.revB/10, true, true))
                    spdSettingBar.mPoints = spPoints
                    spdSettingBar.init(w, h, "Engine x10rpm", false, 2, 0, 999, spPoints)
                }
            }
        )
        motorSpeedPressText = returnView.findViewById(R.id.motorSpeedPressText)
        motorSpeedReleaseText = returnView.findViewById(R.id.motor_Speed_ReleaseText)
        refVehicleSpeedText = returnView.findViewById(R.id.refVehicleSpeedText)
        accelRaiseRateText = returnView.findViewById(R.id.accelRaiseRateText)
        motorAccMiddleText = returnView.findViewById(R.id.motorAccMiddleText)
        motorAccLowText = returnView.findViewById(R.id.motorAccLowText)
        // Both bars share one listener class, whose handler tells them apart by view id.
        posSettingBar.setOnPointSelected(PointSelected())
        spdSettingBar.setOnPointSelected(PointSelected())
        brightSeekbar = returnView.findViewById(R.id.bright_seekbar1)
        // The seekbar is sized once after its first layout, like the bars.
        brightSeekbar.viewTreeObserver.addOnGlobalLayoutListener(
            object : OnGlobalLayoutListener {
                @Suppress("DEPRECATION")
                override fun onGlobalLayout() {
                    brightSeekbar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val w = brightSeekbar.width.toFloat(); val h = brightSeekbar.height.toFloat()
                    brightSeekbar.init(w, h, -20, 10)
                }
            }
        )
        brightSeekbar.setScroll(scrollView)
        brightSeekbar.setOnProgressChangedListener(ProgressChangedListener())
        // During onCreateView the fragment has no view yet and editSelector is still unset, so
        // this call only fills mEditName, which the editSelector setup below reads.
        resetEditName()
        editSelector = returnView.findViewById(R.id.editSelector)
        editSelector.viewTreeObserver.addOnGlobalLayoutListener (
            object : OnGlobalLayoutListener {
                @Suppress("DEPRECATION")
                override fun onGlobalLayout() {
                    editSelector.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val w = editSelector.width.toFloat(); val h = editSelector.height.toFloat()
                    editSelector.init(w*0.8f, w*0.2f, h, false)
                }
            })
        // A click opens the edit target dialog at the shown index, or at 0 when the selector
        // reports a negative index.
        editSelector.setOnSelectedListener(object : OnSelectedClickedListener {
            override fun onClick() {
                var nIdx = editSelector.selectedItem
                if (nIdx < 0) nIdx = 0
                showEditTarget(nIdx)
            }
        })
        motorAccMiddleText.addTextChangedListener(ParamTextWatcher(motorAccMiddleText, 100, 0))
        motorAccMiddleText.setOnEditorActionListener(enterKeyListener)
        motorAccLowText.addTextChangedListener(ParamTextWatcher(motorAccLowText, 100, 0))
        motorAccLowText.setOnEditorActionListener(enterKeyListener)
        motorSpeedPressText.addTextChangedListener(ParamTextWatcher(motorSpeedPressText, 500, 0))
        motorSpeedPressText.setOnEditorActionListener(enterKeyListener)
        motorSpeedReleaseText.addTextChangedListener(ParamTextWatcher(motorSpeedReleaseText, 500, 0))
        motorSpeedReleaseText.setOnEditorActionListener(enterKeyListener)
        refVehicleSpeedText.addTextChangedListener(ParamTextWatcher(refVehicleSpeedText, 100, 0))
        refVehicleSpeedText.setOnEditorActionListener(enterKeyListener)
        accelRaiseRateText.addTextChangedListener(ParamTextWatcher(accelRaiseRateText, 1000, 0))
        accelRaiseRateText.setOnEditorActionListener(enterKeyListener)
        // mEditTargetSelected must lie in 0..3 to index the four labels.
        editSelector.setSelectedItem(getMA().mEditTargetSelected, mEditName[getMA().mEditTargetSelected])
        mSaveBtn = returnView.findViewById(R.id.button_save)
        mSaveBtn.setOnClickListener(SaveButtonListener())
        chkAutoLoad = returnView.findViewById(R.id.chk_autoload)
        mSaveToDefaultBtn = returnView.findViewById(R.id.button_load)
        mSaveToDefaultBtn.setOnClickListener { showSaveToDefaultConfirm() }
        // Called last, once the save button exists, so its guard passes and every control is
        // filled from mACC.
        resetBaseParam()
        return returnView
    }
    fun lightDown() {
        // Returns when the fragment has no view, so calls from the activity at such times do not
        // reach controls that onCreateView has not yet set.
        if (view == null && lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) return
        brightSeekbar.lightDown()
    }
    fun setSaveBtnEnable(bState: Boolean) {
        // Same no-view guard as lightDown.
        if (view == null && lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) return
        mSaveBtn.isEnabled = bState
    }
    fun clearFocus(){
        // Same no-view guard; all six numeric fields lose focus.
        if (view == null && lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) return
        motorSpeedPressText.clearFocus()
        motorSpeedReleaseText.clearFocus()
        refVehicleSpeedText.clearFocus()
        accelRaiseRateText.clearFocus()
        motorAccMiddleText.clearFocus()
        motorAccLowText.clearFocus()
    }
    /**
     * Returning false leaves the editor action unconsumed, so the widget's default handling still
     * runs after the keyboard closes.
     */
    private val enterKeyListener = OnEditorActionListener { _, _, _ ->
        getMA().closeSoftKeyboard(); false
    }
    fun resetEditName() {
        // The pair of labels for the active mode, chosen by mIsRacing, carries the (*) mark; the
        // array always has four entries, indexed by edit target.
        mEditName = if (!getMA().mIsRacing) arrayOf("ECO-Auto(*)", "ECO-Launch(*)", "Racing-Auto", "Racing-Launch")
        else  arrayOf("ECO-Auto", "ECO-Launch", "Racing-Auto(*)", "Racing-Launch(*)")
        if (view == null && lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) return
        // Sets the same index again so the selector shows the new label text.
        val nIdx = editSelector.selectedItem
        editSelector.setSelectedItem(nIdx, mEditName[nIdx])
    }
    @SuppressLint("SetTextI18n")
    fun resetBaseParam() {
        // The controls exist once onCreateView has made them, before it calls this
        if (!::mSaveBtn.isInitialized && lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) return
        // Nothing changes when mACC is null, mIsFileLoaded included.
        if (getMA().mACC == null) return
        // mIsFileLoaded is raised while the controls are refilled from mACC and lowered again at
        // the end.
        getMA().mIsFileLoaded = true
        val psPoints = ArrayList<PosPoint>()
        psPoints.add(PosPoint("S1", "Limit", getMA().mACC!!.s1pos, getMA().mIsTopBottomFree, false))
        psPoints.add(PosPoint("S2", "Cut", getMA().mACC!!.s2pos, true, false))
        psPoints.add(PosPoint("S3", "Half", getMA().mACC!!.s3pos, true, false))
        psPoints.add(PosPoint("S5", "Drive", getMA().mACC!!.s5pos, true, false))
        psPoints.add(PosPoint("S6", "Limit", getMA().mACC!!.s6pos, getMA().mIsTopBottomFree, false))
        posSettingBar.mPoints = psPoints
        // Each bar gets a fresh point list followed by setRange; the lists match those built at
        // first layout.
        posSettingBar.setRange()
        val spPoints = ArrayList<PosPoint>()
        spPoints.add(PosPoint("0", "0", 0, false, false))
        spPoints.add(PosPoint("Low","Low",getMA().mACC!!.revL / 10,true, false))
        spPoints.add(PosPoint("Hi","Hi",getMA().mACC!!.revH / 10,true, false))
        spPoints.add(PosPoint("Brake", "Brake", getMA().mACC!!.revB/10, true, true))
        spdSettingBar.mPoints = spPoints
        spdSettingBar.setRange()
        motorSpeedPressText.setText(getMA().mACC!!.motorSpeedPress.toString())
        motorSpeedReleaseText.setText(getMA().mACC!!.motorSpeedRelease.toString())
        refVehicleSpeedText.setText(getMA().mACC!!.refVehicleSpeed.toString())
        accelRaiseRateText.setText(getMA().mACC!!.accelRaiseRate.toString())
        motorAccMiddleText.setText(getMA().mACC!!.motorAccMiddle.toString())
        motorAccLowText.setText(getMA().mACC!!.motorAccLow.toString())
        // The save button follows mIsEnable on every refresh.
        mSaveBtn.isEnabled = getMA().mIsEnable
        getMA().mIsFileLoaded = false
    }
    private inner class PointSelected : OnPointSelectedListener {
        override fun onSelected(sender: PointSettingBar, progress: Int) {
            // Selections are ignored until mACC exists.
            if (getMA().mACC == null) return
            if (sender.id == R.id.spdSettingBar) {
                // Selecting a point on one bar clears the other, so only one bar at a time is
                // bound to brightSeekbar. Each bar also gets its own pace sign.
                posSettingBar.selectClear()
                brightSeekbar.setPace(5)
            } else {
                spdSettingBar.selectClear()
                brightSeekbar.setPace(-5)
                // Only position points, and only in MonitorFragment.MAINT_MODE, send a position
                // order.
                if (getMA().mACC!!.ctrlMode == MonitorFragment.MAINT_MODE) {
                    // The order carries the point's number, the digit of its id (S3 -> 3)
                    getMA().mACC!!.positionValue = sender.mSelectedPointID!!.last().digitToInt()
                    getMA().sendCommand(MainActivity.CMD_S_POS_ORDER)
                }
            }
            // mCurrentPsBar is lateinit and only assigned here. Until a point is selected,
            // ProgressChangedListener ignores the progress bar.
            mCurrentPsBar = sender
            // The seekbar is moved to the selected point's value once the binding above is in
            // place.
            brightSeekbar.setProgress(progress)
        }
    }
    private inner class ProgressChangedListener : OnProgressChangedListener {
        override fun onChanged(progress: Int) {
            if (!::mCurrentPsBar.isInitialized) return
            // Order on each change: the bound bar takes the value, then setACContext runs, then
            // the monitor refresh, and writeAreaCMD comes last.
            mCurrentPsBar.setProgress(progress)
            getMA().setACContext()
            // The monitor fragment is refreshed only when the activity holds one.
            if (getMA().mMonitorFragment != null) getMA().mMonitorFragment!!.resetBaseParam()
            getMA().writeAreaCMD()
        }
    }
    private lateinit var mSaveBtn: Button
    private lateinit var mSaveToDefaultBtn: Button
    /**
     * Four labels indexed like mEditTargetSelected, filled by resetEditName.
     */
    private lateinit var mEditName: Array<String>
    private lateinit var fileSelector: ItemSelector
    lateinit var editSelector: ItemSelector
    private lateinit var chkAutoLoad: CheckBox
    private lateinit var scrollView: ScrollView
    @SuppressLint("InflateParams")
    private fun showUserFiles(nIdx: Int) {
        // Each opening of the file dialog gets a listener of its own, whose index holds the last
        // list pick until a button is pressed.
        val fsClick = FileSelectorClick(nIdx)
        val builder: AlertDialog.Builder = AlertDialog.Builder(getMA())
        builder.setTitle("Operation mode selection")
        builder.setSingleChoiceItems(getMA().mUserFilesName, nIdx, fsClick)
        builder.setPositiveButton("OK", fsClick)
        builder.setNeutralButton("Rename", fsClick)
        builder.setNegativeButton("Factory Reset", fsClick)
        builder.show()
    }
    private fun showEditTarget(nIdx: Int) {
        // Like the file dialog, each opening starts at the shown target
        val esClick = EditSelectorClick(nIdx)
        val builder: AlertDialog.Builder = AlertDialog.Builder(getMA())
        builder.setTitle("Edit Object Changes")
        builder.setSingleChoiceItems(mEditName, nIdx, esClick)
        builder.setPositiveButton("OK", esClick)
        builder.show()
    }
    private fun showSaveToDefaultConfirm(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(getMA())
        builder.setMessage(resources.getText(R.string.save_to_default_confirm_text).toString())
        // OK hands off to getDefaultSetting; Cancel only closes the dialog.
        builder.setPositiveButton("OK"){ _, _ ->
            getMA().getDefaultSetting() }
        builder.setNegativeButton("Cancel"){ _, _ -> }
        builder.show()
    }
    /**
     * index starts at the item checked when the dialog opened, so pressing OK without a new pick
     * keeps that file.
     */
    private inner class FileSelectorClick(private var index: Int) : DialogInterface.OnClickListener {
        @SuppressLint("InflateParams")
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Non-negative values are list item picks; buttons arrive as negative codes
            if (which >= 0) index = which
            else when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // OK makes the pick the active file and saves properties; with auto-load
                    // checked it also reads that file, calls resetBaseParamAll and sends both area
                    // writes, main before sub.
                    fileSelector.setSelectedItem(index, getMA().mUserFilesName[index])
                    getMA().mUserFileSelected = index
                    getMA().saveProperties()
                    if (chkAutoLoad.isChecked) {
                        getMA().readUserSetting(getMA().mUserFileSelected)
                        getMA().resetBaseParamAll()
                        getMA().sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_MAIN)
                        getMA().sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_SUB)
                    }
                    // The toast shows index and name, for example 1:Sport for index 1.
                    Toast.makeText(getMA(), "$index:${getMA().mUserFilesName[index]}",
                        Toast.LENGTH_LONG).show()
                }
                DialogInterface.BUTTON_NEUTRAL -> {
                    // Rename opens a dialog prefilled with the current name, cursor at its end;
                    // OK, Cancel and a back-press cancel all lead back to the file list.
                    val factory = LayoutInflater.from(getMA())
                    val renameView = factory.inflate(R.layout.rename_dialog, null)
                    val click = RenameDialogClick(index)
                    val edit = renameView.findViewById<EditText>(R.id.filename_edit)
                    edit.setText(getMA().mUserFilesName[index])
                    edit.setSelection(edit.text.length)
                    click.setEditText(edit)
                    val builder: AlertDialog.Builder = AlertDialog.Builder(getMA())
                    builder.setView(renameView)
                    builder.setPositiveButton("OK", click)
                    builder.setNegativeButton("Cancel", click)
                    builder.setOnCancelListener { showUserFiles(index) }
                    builder.show()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    // Factory Reset asks for confirmation first; either answer or a cancel reopens
                    // the list at the same index.
                    val click = InitUserSettingDialogClick(index)
                    val builder = AlertDialog.Builder(getMA())
                    builder.setMessage(resources.getText(R.string.userSetting_init_confirm_text_1).toString())
                    builder.setPositiveButton("OK", click)
                    builder.setNegativeButton("Cancel", click)
                    builder.setOnCancelListener { showUserFiles(index) }
                    builder.show()
                }
            }
        }
    }
    /**
     * Handles the factory reset confirmation for one fixed file index.
     */
    private inner class InitUserSettingDialogClick(private val index: Int) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Defaults are read for the chosen index in every case; only when that index
                    // is the active file is it saved, read back, shown and written to both areas.
                    getMA().readDefaultSetting(index)
                    if(getMA().mUserFileSelected == index){
                        getMA().saveUserSetting(index)
                        getMA().readUserSetting(getMA().mUserFileSelected)
                        fileSelector.setSelectedItem(getMA().mUserFileSelected,
                            getMA().mUserFilesName[getMA().mUserFileSelected])
                        getMA().resetBaseParamAll()
                        getMA().sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_MAIN)
                        getMA().sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_SUB)
                    }
                    // The list reopens after the reset, so the user stays in the file dialog.
                    showUserFiles(index)
                }
                DialogInterface.BUTTON_NEGATIVE -> showUserFiles(index)
            }
        }
    }
    private inner class RenameDialogClick(private val index: Int) : DialogInterface.OnClickListener {
        /**
         * Set through setEditText before the dialog is shown; OK dereferences it with !!, so it
         * must be set first.
         */
        private var editText: EditText? = null
        fun setEditText(edit: EditText) {
            editText = edit
        }
        override fun onClick(dialog: DialogInterface, which: Int) {
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The new name goes straight into mUserFilesName; the selector label changes
                    // only when the renamed file is the active one, and the setting is saved under
                    // index either way.
                    getMA().mUserFilesName[index] = editText!!.text.toString()
                    if (index == getMA().mUserFileSelected) fileSelector.setSelectedItem(
                        getMA().mUserFileSelected,
                        getMA().mUserFilesName[getMA().mUserFileSelected]
                    )
                    getMA().saveUserSetting(index)
                    showUserFiles(index)
                }
                DialogInterface.BUTTON_NEGATIVE -> showUserFiles(index)
            }
        }
    }
    /**
     * As with FileSelectorClick, list picks move index and OK applies it; no other button is
     * handled.
     */
    private inner class EditSelectorClick(private var index: Int) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            if (which >= 0) {
                index = which
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                editSelector.setSelectedItem(index, mEditName[index])
                getMA().mEditTargetSelected = index
                // With auto-load, setACC and then resetBaseParamAll run; otherwise the target
                // object for the new index gets getValueFromACContext with mACC. A null target is
                // skipped by the safe call, and an index outside 0..3 matches no branch.
                if (chkAutoLoad.isChecked) {
                    getMA().setACC()
                    getMA().resetBaseParamAll()
                } else when (getMA().mEditTargetSelected) {
                 0 -> getMA().accEcoAuto?.getValueFromACContext(getMA().mACC)
                 1 -> getMA().accEcoLaunch?.getValueFromACContext(getMA().mACC)
                 2 -> getMA().accRacingAuto?.getValueFromACContext(getMA().mACC)
                 3 -> getMA().accRacingLaunch?.getValueFromACContext(getMA().mACC)
                }
            }
        }
    }
    private inner class SaveButtonListener : View.OnClickListener {
        override fun onClick(v: View) {
            // The area writes and the flash write are sent only outside racing mode. The user
            // setting is saved in every case, under the currently selected file index.
            if (!getMA().mIsRacing) {
                getMA().sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_MAIN)
                getMA().sendCommand(MainActivity.CMD_WRITE_SETTING_AREA_SUB)
                getMA().sendCommand(MainActivity.CMD_WRITE_TO_FLASH)
            }
            // The position reset follows any writes and is sent whenever mIsAutoReset is set, in
            // racing mode too.
            if (getMA().mIsAutoReset) getMA().sendCommand(MainActivity.CMD_POSITION_RESET)
            getMA().saveUserSetting(getMA().mUserFileSelected)
        }
    }
    /**
     * Every call reads MainActivity.instance anew; all dialogs and toasts use that activity as
     * their context.
     */
    private fun getMA() :MainActivity = MainActivity.instance
}
