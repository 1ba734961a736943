package dfr.activeclutch

import android.content.DialogInterface
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import dfr.activeclutch.controls.BrightSeekbar
import dfr.activeclutch.controls.ItemSelector
import dfr.activeclutch.controls.PointSettingBar
import dfr.activeclutch.controls.SlipButton
import dfr.activeclutch.interfaces.SaxHandler
import dfr.activeclutch.stubs.ControllerStandIn
import dfr.activeclutch.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 5 to 10: the ECO/Racing switch and the Setting page. */
class SettingTest : AppTest() {
    private fun <T : android.view.View> setting(id: Int): T = main.mSettingFragment!!.view!!.findViewById(id)

    /** Taps the point of a bar whose id is [id], at the block that the bar drew for it. */
    private fun tapPoint(bar: PointSettingBar, id: String) {
        draw(bar)
        val point = bar.getPoints().first { it.id == id }
        tap(bar, (point.startX + point.endX) / 2, (point.startY + point.endY) / 2)
    }

    /** The seekbar's "+" zone, at its top. */
    private fun tapPlus(): BrightSeekbar = setting<BrightSeekbar>(R.id.bright_seekbar1).also {
        draw(it)
        tap(it, it.width / 2f, 10f)
    }

    /** Picks [item] in a selector's dialog and closes it, then presses OK in the next one without a pick. */
    private fun okAfterAClosedPick(selector: Int, item: Int) {
        openSelector(setting(selector))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        openSelector(setting(selector))
        press(DialogInterface.BUTTON_POSITIVE)
    }

    private fun value(bar: PointSettingBar, id: String) = bar.getPoints().first { it.id == id }.value

    @Test
    fun racingSwitchSendsTheRacingAreasAndRelabelsTheTargets() {
        placeUserFile(1)
        connect()
        val slip = main.mMonitorFragment!!.view!!.findViewById<SlipButton>(R.id.slipButton)
        tap(slip, slip.width - 5f, 5f)
        assertTrue(main.mIsRacing)
        // Racing-Auto S3 is 430 and Racing-Launch S2 340 in the file; the stand-in had 460 and 330
        assertTrue(Host.runUntil { held(0, 2) == 430 && held(1, 1) == 340 })
        assertEquals("ECO-Auto", shown<String>(setting<ItemSelector>(R.id.editSelector), "selectedString"))
    }

    @Test
    fun seekbarMovesTheSelectedPointWithinItsNeighboursAndWritesTheArea() {
        placeUserFile(1)
        connect()
        val bar = setting<PointSettingBar>(R.id.posSettingBar)
        // Before a point is selected the seekbar moves nothing
        tapPlus()
        assertEquals(450, value(bar, "S3"))
        tapPoint(bar, "S3")
        tapPlus()
        // The clutch bar's pace is -5: S3 450 -> 445, in the context and in the controller
        assertEquals(445, value(bar, "S3"))
        assertEquals(445, main.accEcoAuto!!.s3pos)
        assertTrue(Host.runUntil { held(0, 2) == 445 })

        // A flick far down pushes S2 (300) towards S3 (445), where it stops
        tapPoint(bar, "S2")
        val seekbar = setting<BrightSeekbar>(R.id.bright_seekbar1)
        seekbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 100f, 0))
        seekbar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20f, 100f + 200 * seekbar.height, 0))
        assertEquals(445, value(bar, "S2"))
    }

    @Test
    fun pointsOfOneValueAreStillPlacedAndSelected() {
        var file = bundledDefault()
        for (s in listOf("S1POS value=\"100\"", "S2POS value=\"300\"", "S5POS value=\"600\"", "S6POS value=\"850\"")) {
            file = file.replaceFirst(s, s.substring(0, 6) + "value=\"450\"")
        }
        placeUserFile(1, file)
        start(pickDevice = false)
        val bar = setting<PointSettingBar>(R.id.posSettingBar)
        tapPoint(bar, "S3")
        assertEquals("S3", bar.mSelectedPointID)
    }

    @Test
    fun maintenanceModePointSendsThePositionOrder() {
        placeUserFile(1)
        connect(STATUS.copyOf().also { it[ControllerStandIn.CONTROL_MODE] = 4 })
        assertTrue(Host.runUntil { main.mACC!!.ctrlMode == 4 })
        tapPoint(setting(R.id.posSettingBar), "S5")
        assertTrue(Host.runUntil { controller!!.positionOrder == 5 })
    }

    @Test
    fun typedNumbersAreClampedStoredAndWritten() {
        placeUserFile(1)
        connect()
        val middle = setting<EditText>(R.id.motorAccMiddleText)
        type(middle, "150")
        assertEquals("100", middle.text.toString())
        assertEquals(100, main.accEcoAuto!!.motorAccMiddle)
        assertTrue(Host.runUntil { held(0, 21) == 100 })
        middle.setText("")
        assertEquals("0", middle.text.toString())
        // The release speed (200 in the file, 190 in the stand-in) stays as typed
        val release = setting<EditText>(R.id.motor_Speed_ReleaseText)
        type(release, "150")
        assertEquals(150, main.accEcoAuto!!.motorSpeedRelease)
        assertTrue(Host.runUntil { held(0, 11) == 150 })
        assertEquals("150", release.text.toString())
    }

    @Test
    fun saveWritesAreasFlashPositionResetAndTheUserFile() {
        placeUserFile(1)
        connect()
        type(setting(R.id.motorSpeedPressText), "321")
        setting<Button>(R.id.button_save).performClick()
        assertTrue(Host.runUntil { controller!!.flashed != null && controller!!.status[ControllerStandIn.S_POS_ADJUST] == 500 })
        assertEquals(321, held(0, 10))
        assertEquals(321, field(controller!!.flashed!![0], 10))
        assertEquals(321, SaxHandler(main).apply { parse(userFile(1).inputStream()) }.ACC_ECO_Auto.motorSpeedPress)
    }

    @Test
    fun fileSelectorLoadsRenamesAndResetsFiles() {
        placeUserFile(1, bundledDefault().replace("MOTORSPEEDPRESS value=\"250\"", "MOTORSPEEDPRESS value=\"123\""))
        placeUserFile(2, bundledDefault().replace("value=\"Default\"", "value=\"Second\"").replace("S3POS value=\"450\"", "S3POS value=\"470\""))
        connect()
        setting<CheckBox>(R.id.chk_autoload).isChecked = true

        // A pick in a dialog that was closed is not applied by OK in the next one
        okAfterAClosedPick(R.id.fileSelector, 1)
        assertEquals(0, main.mUserFileSelected)

        // Rename the first file
        openSelector(setting(R.id.fileSelector))
        press(DialogInterface.BUTTON_NEUTRAL)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.filename_edit).setText("Track")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Track", SaxHandler(main).apply { parse(userFile(1).inputStream()) }.patternName)

        // Factory Reset of the selected file brings back the default's 250
        press(DialogInterface.BUTTON_NEGATIVE)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(250, SaxHandler(main).apply { parse(userFile(1).inputStream()) }.ACC_ECO_Auto.motorSpeedPress)
        assertEquals("250", setting<EditText>(R.id.motorSpeedPressText).text.toString())

        // OK on the second file loads it into the pages and sends it
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, main.mUserFileSelected)
        assertEquals(470, value(setting(R.id.posSettingBar), "S3"))
        assertTrue(Host.runUntil { held(0, 2) == 470 })
    }

    @Test
    fun editTargetSelectorSwitchesOrCopiesTheContext() {
        start(pickDevice = false)
        // A pick in a dialog that was closed is not applied by OK in the next one
        okAfterAClosedPick(R.id.editSelector, 2)
        assertEquals(0, main.mEditTargetSelected)

        // Without auto-load, ECO-Auto's values are copied into ECO-Launch (S2 300 over 320)
        openSelector(setting(R.id.editSelector))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(300, main.accEcoLaunch!!.s2pos)

        // With auto-load, the chosen target's values show: Racing-Launch S2 is 340
        setting<CheckBox>(R.id.chk_autoload).isChecked = true
        openSelector(setting(R.id.editSelector))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        press(DialogInterface.BUTTON_POSITIVE)
        assertNotNull(main.mACC)
        assertEquals(340, value(setting(R.id.posSettingBar), "S2"))
        assertEquals("350", setting<EditText>(R.id.motorSpeedPressText).text.toString())
    }
}
