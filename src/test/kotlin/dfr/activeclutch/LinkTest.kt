package dfr.activeclutch

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Button
import dfr.activeclutch.controls.LampButton
import dfr.activeclutch.controls.ProgressBar
import dfr.activeclutch.controls.SlipButton
import dfr.activeclutch.interfaces.BluetoothConversationService
import dfr.activeclutch.interfaces.SaxHandler
import dfr.activeclutch.stubs.ControllerStandIn
import dfr.activeclutch.stubs.Host
import dfr.activeclutch.stubs.HostShadows
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 3, 4, 11 and 14: the Bluetooth link to the controller and the monitoring over it. */
class LinkTest : AppTest() {
    private fun logged(title: String) = main.mLogsDataList.any { it["ItemTitle"].toString().endsWith(title) }
    private fun slipButton() = main.mMonitorFragment!!.view!!.findViewById<SlipButton>(R.id.slipButton)

    /** Slides the ECO/Racing switch to Racing, as a finger does. */
    private fun slideToRacing() {
        val slip = slipButton()
        tap(slip, slip.width - 5f, 5f)
    }

    @Test
    fun pickingTheDeviceConnectsAndMakesTheMissingUserFiles() {
        connect()
        assertTrue(ShadowToast.showedToast("Connection is successful: ActiveClutch-01(${Host.ADDRESS})"))
        assertTrue(logged(MainActivity.LOG_CONNECTED))
        val properties = main.getSharedPreferences("ActiveClutchProperties", Context.MODE_PRIVATE)
        assertEquals(Host.ADDRESS, properties.getString("lastDeviceAddress", null))
        assertTrue(Host.runUntil { (1..4).all { userFile(it).exists() } })
        val handler = SaxHandler(main).apply { parse(userFile(4).inputStream()) }
        assertEquals(120, handler.ACC_ECO_Auto.s1pos)
        assertEquals(330, handler.ACC_Racing_Lounch.s2pos)
        assertEquals(120, main.accEcoAuto!!.s1pos)
    }

    @Test
    fun uiModeButtonGivesFixedStatusAndEnabledControls() {
        start(pickDevice = false)
        val monitor = main.mMonitorFragment!!.view!!
        assertEquals(410, shown<Int>(monitor.findViewById<ProgressBar>(R.id.clutch_bar), "mProgress"))
        assertEquals("+270", shown<String>(monitor.findViewById<ProgressBar>(R.id.micro_adjustment_bar), "mResult"))
        assertTrue(main.mSettingFragment!!.view!!.findViewById<Button>(R.id.button_save).isEnabled)
        slideToRacing()
        assertTrue(main.mIsRacing)
    }

    @Test
    fun statusReplyShowsOnTheMonitorPageAndSelectsTheEditTarget() {
        val status = STATUS.copyOf().also {
            it[ControllerStandIn.CONTROL_MODE] = 1
            it[ControllerStandIn.SWITCHES] = 0x0082 // accel and neutral
        }
        connect(status)
        assertTrue(Host.runUntil { main.mEditTargetSelected == 1 })
        val monitor = main.mMonitorFragment!!.view!!
        assertEquals(410, shown<Int>(monitor.findViewById<ProgressBar>(R.id.clutch_bar), "mProgress"))
        // 300 engine pulses at "1/2" pulse per turn are 6000 rpm, shown in tens
        assertEquals(600, shown<Int>(monitor.findViewById<ProgressBar>(R.id.speed_bar), "mProgress"))
        assertEquals("+12", shown<String>(monitor.findViewById<ProgressBar>(R.id.micro_adjustment_bar), "mResult"))
        assertTrue(shown(monitor.findViewById<LampButton>(R.id.lampButton1), "isIgnited"))
        assertFalse(shown(monitor.findViewById<LampButton>(R.id.lampButton2), "isIgnited"))
        assertTrue(shown(monitor.findViewById<LampButton>(R.id.lampButton4), "isIgnited"))
        assertEquals("LAUNCH", shown<String>(monitor.findViewById<LampButton>(R.id.lampButton7), "text11"))
    }

    @Test
    fun defaultFromDeviceReadsBothAreasAndSavesTheDefault() {
        connect()
        assertTrue(Host.runUntil { (1..4).all { userFile(it).exists() } })
        controller!!.areas[0][3] = 5 // S1 becomes 0x0075 = 117
        main.mSettingFragment!!.view!!.findViewById<Button>(R.id.button_load).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.runUntil { main.accEcoAuto!!.s1pos == 117 })
        assertTrue(Host.runUntil {
            SaxHandler(main).apply { parse(main.openFileInput("DefaultSetting.xml")) }.ACC_ECO_Auto.s1pos == 117
        })
    }

    @Test
    fun failedConnectDisablesTheControlsAndTheTimerConnectsAgain() {
        standIn()
        HostShadows.ShadowFreshSocketDevice.reachable = false
        start()
        assertTrue(Host.runUntil { ShadowToast.showedToast("FAIL Connect to Controller") })
        assertTrue(logged(MainActivity.LOG_CONNECT_ERROR))
        assertFalse(main.mSettingFragment!!.view!!.findViewById<Button>(R.id.button_save).isEnabled)
        slideToRacing()
        assertFalse(main.mIsRacing)
        HostShadows.ShadowFreshSocketDevice.reachable = true
        // With no device known yet, the timer opens the device list again
        assertTrue(Host.runUntil(8000) { shadowOf(main).peekNextStartedActivityForResult() != null })
        Host.answerDeviceList(main)
        assertTrue(Host.runUntil { main.mIsEnable })
    }

    @Test
    fun lostConnectionDisablesTheControlsAndTheTimerReconnects() {
        connect()
        HostShadows.ShadowFreshSocketDevice.reachable = false
        assertTrue(Host.runUntil { ShadowToast.showedToast("LOST Connect to Controller") })
        assertTrue(logged(MainActivity.LOG_CONNECT_ERROR))
        assertFalse(main.mIsEnable)
        assertFalse(main.mSettingFragment!!.view!!.findViewById<Button>(R.id.button_save).isEnabled)
        HostShadows.ShadowFreshSocketDevice.reachable = true
        val before = main.mLogsDataList.count { it["ItemTitle"].toString().endsWith(MainActivity.LOG_CONNECTED) }
        assertTrue(Host.runUntil(25000) { main.mLogsDataList.count { it["ItemTitle"].toString().endsWith(MainActivity.LOG_CONNECTED) } > before })
        assertTrue(main.mIsEnable)
    }

    /** The frames that the service sends, and the replies that it takes or drops. */
    @Test
    fun framesOfEachCommandAndReplyChecks() {
        start(pickDevice = false)
        val messages = ArrayList<Message>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { messages.add(Message.obtain(msg)) }
        }
        val service = BluetoothConversationService(handler)
        service.connect(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.ADDRESS))
        assertTrue(Host.runUntil { service.state == BluetoothConversationService.STATE_CONNECTED })
        val socket = Shadow.extract<ShadowBluetoothSocket>(HostShadows.ShadowFreshSocketDevice.latestSocket)
        fun sent(): ByteArray = ByteArray(socket.outputStreamSink.available()).also { socket.outputStreamSink.read(it) }

        service.sendGetReadArea()
        assertArrayEquals(byteArrayOf(2, 1, 0, 3, 1), sent())
        service.sendGetWriteArea(1)
        assertArrayEquals(byteArrayOf(2, 0, 1, 3, 1), sent())
        service.sendPositionReset()
        assertArrayEquals(byteArrayOf(2, 1, 1, 3, 0), sent())
        service.sendWriteToFlash()
        assertArrayEquals(byteArrayOf(2, 1, 4, 3, 5), sent())
        service.sendSetPosition(byteArrayOf(3))
        assertArrayEquals(byteArrayOf(2, 0, 0, '3'.code.toByte(), 3, '3'.code.toByte()), sent())
        service.sendSetWriteArea(1, byteArrayOf(1, 10, 15) + ByteArray(89))
        val write = sent()
        assertEquals(3 + 92 + 2, write.size)
        assertEquals("1AF", String(write, 3, 3))
        // BCC: header 00 01 and '1' ^ 'A' ^ 'F', the 89 '0's cancelling but one
        assertEquals((1 xor '1'.code xor 'A'.code xor 'F'.code xor '0'.code).toByte(), write.last())

        // A status reply with a wrong BCC is dropped, the good one after it is taken
        val reply = ControllerStandIn.encode(values(STATUS).toList())
        socket.inputStreamFeeder.write(reply.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
        socket.inputStreamFeeder.write(reply)
        socket.inputStreamFeeder.write(byteArrayOf(6))
        assertTrue("messages ${messages.map { it.what }}", Host.runUntil { messages.any { it.what == MainActivity.RECEIVED_ACK } })
        val received = messages.filter { it.what == MainActivity.RECEIVED_MESSAGE }
        assertEquals(1, received.size)
        assertArrayEquals(values(STATUS).map { it.toByte() }.toByteArray(), received[0].data.getByteArray(MainActivity.DATA_NAME))
        service.stop()
    }
}
