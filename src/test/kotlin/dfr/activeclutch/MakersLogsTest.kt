package dfr.activeclutch

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import dfr.activeclutch.controls.ItemSelector
import dfr.activeclutch.controls.PointSettingBar
import dfr.activeclutch.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 12, 13 and 15: the Makers page, the Logs page and the SD card notice. */
class MakersLogsTest : AppTest() {
    /**
     * Looked up in the Makers fragment's view each time, so it is only used after the app has
     * started.
     */
    private fun <T : android.view.View> makers(id: Int): T = main.mMakersFragment!!.view!!.findViewById(id)

    /**
     * Opens the dialog, picks item, then confirms; the pick counts only together with the OK.
     */
    private fun choose(selector: Int, item: Int) {
        openSelector(makers(selector))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun pulseSelectorsRecomputeAndSendBothAreas() {
        // File 1 gives the starting rates, "2" for the engine and "4" for the vehicle.
        placeUserFile(1)
        connect()
        // OK alone keeps the rates that the dialogs show, "2" and "4" from the file
        openSelector(makers(R.id.enginePulseSelector))
        press(DialogInterface.BUTTON_POSITIVE)
        openSelector(makers(R.id.vehiclePulseSelector))
        press(DialogInterface.BUTTON_POSITIVE)
        // Both of those sit at index 2 in their lists.
        assertEquals(listOf(2, 2), listOf(main.mEngineSpeedRateSelected, main.mVehicleSpeedRateSelected))
        // "4" pulses per turn: 300 engine pulses are 750 rpm, and rev B (1000 rpm) goes out as 400 pulses
        choose(R.id.enginePulseSelector, 3)
        assertEquals(3, main.mEngineSpeedRateSelected)
        // Engine rpm is pulses × 10 / rate, 300 × 10 / 4 = 750; pulses are rpm × rate / 10, 1000 ×
        // 4 / 10 = 400 for rev B.
        assertEquals(750, main.mACC!!.engineValue)
        // A rate change rewrites both setting areas, so field 7 is checked in area 0 and area 1.
        assertTrue(Host.runUntil { held(0, 7) == 400 && held(1, 7) == 400 })
        // "16" pulses: the reference speed 10 goes out as floor(11302.982 / 160) = 70 pulses
        choose(R.id.vehiclePulseSelector, 4)
        assertEquals(4, main.mVehicleSpeedRateSelected)
        // Field 20 carries the reference speed in both areas.
        assertTrue(Host.runUntil { held(0, 20) == 70 && held(1, 20) == 70 })
    }

    @Test
    fun fieldsCheckBoxesAndVersion() {
        start(pickDevice = false)
        val gain = makers<EditText>(R.id.part1_caption_1_editText)
        type(gain, "12345")
        // Anything above 9999 is cut to 9999, in the field and in the context.
        assertEquals("9999", gain.text.toString())
        assertEquals(9999, main.mACC!!.motorGain1)
        type(makers(R.id.part1_DeadZone_caption_editText), "42")
        assertEquals(42, main.mACC!!.motorDeadZone)

        type(makers(R.id.read_area_period_editText), "500")
        assertEquals(500L, main.mReadAreaPeriod)
        // The period is kept in ActiveClutchProperties as well as in the activity.
        assertEquals(500L, main.getSharedPreferences("ActiveClutchProperties", Context.MODE_PRIVATE).getLong("readAreaPeriod", 0))

        // Looked up afresh on each call rather than held once.
        val s1 = { main.mSettingFragment!!.posSettingBar.getPoints().first { it.id == "S1" } }
        assertFalse(s1().isUnLocked)
        // The check box unlocks S1 and also the bar's last point.
        makers<CheckBox>(R.id.cb_TopBottomFree).performClick()
        assertTrue(s1().isUnLocked)
        assertTrue(main.mSettingFragment!!.view!!.findViewById<PointSettingBar>(R.id.posSettingBar).getPoints().last().isUnLocked)

        makers<CheckBox>(R.id.cb_AutoReset).performClick()
        // One click turns auto reset off, so it starts on.
        assertFalse(main.mIsAutoReset)
        assertEquals("Version: 1.3.11.1", makers<TextView>(R.id.version_text).text.toString())
    }

    @Test
    fun logsPageListsEventsNewestFirstColouredByType() {
        connect()
        // The row of the send can come after the reply's, as both arrive through the looper
        assertTrue(Host.runUntil { main.mLogsDataList.any { it["ItemTitle"].toString().endsWith(" CMD SEND") } })
        val list = main.mLogsFragment!!.view!!.findViewById<ListView>(R.id.logs_listView)
        val adapter = list.adapter
        // Titles in adapter order, which is newest first.
        val titles = (0 until adapter.count).map { (adapter.getItem(it) as Map<*, *>)["ItemTitle"].toString() }
        // The first event, connecting, is the last row
        assertTrue(titles.last().endsWith(MainActivity.LOG_CONNECTING))
        // Connecting is logged once for a single connect.
        assertEquals(1, titles.count { it.endsWith(MainActivity.LOG_CONNECTING) })
        fun colourOf(suffix: String): Int {
            val row = adapter.getView(titles.indexOfFirst { it.endsWith(suffix) }, null, list)
            // The alpha byte is masked off, so only the RGB part of the row colour is compared.
            return (row.background as ColorDrawable).color and 0xFFFFFF
        }
        assertEquals(Color.GREEN and 0xFFFFFF, colourOf(" CMD SEND"))
        assertEquals(Color.YELLOW and 0xFFFFFF, colourOf(" CMD Received"))
        assertEquals(Color.MAGENTA and 0xFFFFFF, colourOf(MainActivity.LOG_CONNECTED))
        assertEquals(Color.MAGENTA and 0xFFFFFF, colourOf(MainActivity.LOG_CONNECTING))
    }

    @Test
    fun sdCardUnmountShowsTheNotice() {
        start(pickDevice = false)
        // The broadcast reaches the app's registered receiver once the looper runs.
        main.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")))
        Host.idle()
        assertEquals("SDCard is not ready", ShadowToast.getTextOfLatestToast())
    }
}
