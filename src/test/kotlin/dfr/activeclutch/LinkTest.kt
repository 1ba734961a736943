package dfr.activeclutch

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Button
import android.widget.ListView
import androidx.core.content.ContextCompat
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 3, 4, 11 and 14: the Bluetooth link to the controller and the monitoring over it. */
class LinkTest : AppTest() {
    /**
     * Matches on the end of ItemTitle, so whatever a row's title carries before the log constant
     * does not matter.
     */
    private fun logged(title: String) = main.mLogsDataList.any { it["ItemTitle"].toString().endsWith(title) }
    /**
     * The Monitor fragment's view must already exist, so this is only called after start or
     * connect.
     */
    private fun slipButton() = main.mMonitorFragment!!.view!!.findViewById<SlipButton>(R.id.slipButton)

    /** Slides the ECO/Racing switch to Racing, as a finger does. */
    private fun slideToRacing() {
        // Reads the switch each time, so the tap goes to the view that is on screen now.
        val slip = slipButton()
        // The point is 5 pixels inside the right edge and 5 pixels below the top, the Racing end.
        tap(slip, slip.width - 5f, 5f)
    }

    @Test
    fun pickingTheDeviceConnectsAndMakesTheMissingUserFiles() {
        // connect returns only once the first status reply has reached the log, so everything
        // below follows a completed exchange.
        connect()
        assertTrue(ShadowToast.showedToast("Connection is successful: ActiveClutch-01(${Host.ADDRESS})"))
        assertTrue(logged(MainActivity.LOG_CONNECTED))
        val properties = main.getSharedPreferences("ActiveClutchProperties", Context.MODE_PRIVATE)
        // The picked device's address is kept under lastDeviceAddress in the
        // ActiveClutchProperties preferences.
        assertEquals(Host.ADDRESS, properties.getString("lastDeviceAddress", null))
        // The missing user files are written after the connection, so the test waits for all four
        // instead of checking at once.
        assertTrue(Host.runUntil { (1..4).all { userFile(it).exists() } })
        val handler = SaxHandler(main).apply { parse(userFile(4).inputStream()) }
        assertEquals(120, handler.ACC_ECO_Auto.s1pos)
        assertEquals(330, handler.ACC_Racing_Launch.s2pos)
        assertEquals(120, main.accEcoAuto!!.s1pos)
    }

    @Test
    fun connectsWithoutTheScanPermission() {
        // denied is read by start, so it has to be set before connect runs.
        denied = arrayOf(Manifest.permission.BLUETOOTH_SCAN)
        connect()
        assertTrue(ShadowToast.showedToast("Connection is successful: ActiveClutch-01(${Host.ADDRESS})"))
    }

    /** The device list asks for one permission at a time, and lists the devices once connect is allowed. */
    @Test
    fun deviceListAsksForThePermissionsAndListsAfterTheGrant() {
        // No MainActivity is started here; the device list activity is built on its own.
        Host.prepare()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup()
        // lastRequestedPermission keeps only the latest request, which is how the test sees one
        // permission asked at a time.
        val asked = shadowOf(list.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions)
        // Until BLUETOOTH_CONNECT is granted, the list has no adapter at all.
        assertEquals(null, list.get().findViewById<ListView>(R.id.paired_devices).adapter)
        // Robolectric does not call back after a grant, so the grant goes into the shadow first
        // and the result is then handed to the activity by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        list.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Host.idle()
        // isEnabled(0) shows that the first row is a selectable device entry, not only a
        // placeholder.
        assertTrue(list.get().findViewById<ListView>(R.id.paired_devices).adapter.isEnabled(0))
        // BLUETOOTH_SCAN is asked for only after the connect grant has filled the list.
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN), shadowOf(list.get()).lastRequestedPermission.requestedPermissions)
        // AppTest's tearDown closes only its own activity, so this one is closed here.
        list.pause().stop().destroy()
    }

    @Test
    fun bluetoothOffIsAskedToBeOnWithoutTheScanPermission() {
        Host.prepare()
        // With the adapter off, MainActivity asks for it to be turned on as soon as it is set up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // The activity is built directly, with no device pick; keeping it in activity lets
        // tearDown close it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivityForResult?.intent?.action)
    }

    /**
     * NATIVE graphics give real pixels in the bitmap, which the tuning-bar check reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun uiModeButtonGivesFixedStatusAndEnabledControls() {
        // With the UI-mode button there is no link, yet the status shown and the controls enabled
        // are fixed ones.
        start(pickDevice = false)
        val monitor = main.mMonitorFragment!!.view!!
        assertEquals(410, shown<Int>(monitor.findViewById<ProgressBar>(R.id.clutch_bar), "mProgress"))
        assertEquals("+270", shown<String>(monitor.findViewById<ProgressBar>(R.id.micro_adjustment_bar), "mResult"))
        assertTrue(main.mSettingFragment!!.view!!.findViewById<Button>(R.id.button_save).isEnabled)
        // The mode lamp shows the Auto mode's colour from the start
        assertEquals(ContextCompat.getColor(main, R.color.color_bar_auto_4), shown<Int>(monitor.findViewById<LampButton>(R.id.lampButton7), "lampColor"))
        // The tuning bar reaches as far above its zero line for +25 as below it for -25
        val tuning = monitor.findViewById<ProgressBar>(R.id.micro_adjustment_bar)
        // Sets both adjust values, draws the bar into a fresh bitmap and returns the colours of
        // its middle pixel column from top to bottom.
        fun column(adjust: Int): IntArray {
            tuning.setProgressAdjust(adjust, adjust, "")
            val picture = Bitmap.createBitmap(tuning.width, tuning.height, Bitmap.Config.ARGB_8888)
            tuning.draw(Canvas(picture))
            return IntArray(picture.height) { picture.getPixel(picture.width / 2, it) }
        }
        // The picture at 0 is the baseline; rows that differ from it are the ones the bar paints
        // for a given adjust.
        val zero = column(0)
        // The span from the first changed row to the last; changed rows 40 to 60 would give a
        // reach of 20.
        fun reach(adjust: Int) = column(adjust).let { c -> c.indices.filter { c[it] != zero[it] } }.let { it.last() - it.first() }
        // Up to 2 pixels of difference between the two directions is allowed.
        assertEquals(reach(25).toDouble(), reach(-25).toDouble(), 2.0)
        slideToRacing()
        // Unlike the failed-connect case, the switch moves because UI mode leaves the controls
        // enabled.
        assertTrue(main.mIsRacing)
    }

    @Test
    fun statusReplyShowsOnTheMonitorPageAndSelectsTheEditTarget() {
        val status = STATUS.copyOf().also {
            // Control mode 1 leads the app to edit target 1, ECO-Launch, which the wait below
            // checks.
            it[ControllerStandIn.CONTROL_MODE] = 1
            it[ControllerStandIn.SWITCHES] = 0x0082 // accel and neutral
        }
        connect(status)
        // The target is chosen once the reply is handled, so it is waited for rather than read at
        // once.
        assertTrue(Host.runUntil { main.mEditTargetSelected == 1 })
        val monitor = main.mMonitorFragment!!.view!!
        assertEquals(410, shown<Int>(monitor.findViewById<ProgressBar>(R.id.clutch_bar), "mProgress"))
        // 300 engine pulses at "1/2" pulse per turn are 6000 rpm, shown in tens
        assertEquals(600, shown<Int>(monitor.findViewById<ProgressBar>(R.id.speed_bar), "mProgress"))
        assertEquals("+12", shown<String>(monitor.findViewById<ProgressBar>(R.id.micro_adjustment_bar), "mResult"))
        // Lamps 1 and 4 lit and lamp 2 dark follow from the two bits set in SWITCHES.
        assertTrue(shown(monitor.findViewById<LampButton>(R.id.lampButton1), "isIgnited"))
        assertFalse(shown(monitor.findViewById<LampButton>(R.id.lampButton2), "isIgnited"))
        assertTrue(shown(monitor.findViewById<LampButton>(R.id.lampButton4), "isIgnited"))
        // LAUNCH on the mode lamp matches the Launch target picked from control mode 1.
        assertEquals("LAUNCH", shown<String>(monitor.findViewById<LampButton>(R.id.lampButton7), "text1"))
    }

    @Test
    fun defaultFromDeviceReadsBothAreasAndSavesTheDefault() {
        connect()
        assertTrue(Host.runUntil { (1..4).all { userFile(it).exists() } })
        // 120 is 0x0078; the lowest digit of field 0 goes from 8 to 5.
        controller!!.areas[0][3] = 5 // S1 becomes 0x0075 = 117
        main.mSettingFragment!!.view!!.findViewById<Button>(R.id.button_load).performClick()
        // The Load button asks for confirmation; OK in that dialog starts the reads.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.runUntil { main.accEcoAuto!!.s1pos == 117 })
        // The loaded value also has to reach the app's private DefaultSetting.xml, which is parsed
        // again until it shows 117.
        assertTrue(Host.runUntil {
            SaxHandler(main).apply { parse(main.openFileInput("DefaultSetting.xml")) }.ACC_ECO_Auto.s1pos == 117
        })
    }

    @Test
    fun failedConnectDisablesTheControlsAndTheTimerConnectsAgain() {
        standIn()
        // Cleared before start, so the very first socket connect fails.
        HostShadows.ShadowFreshSocketDevice.reachable = false
        start()
        assertTrue(Host.runUntil { ShadowToast.showedToast("FAIL Connect to Controller") })
        assertTrue(logged(MainActivity.LOG_CONNECT_ERROR))
        // After a failed connect the Save button is disabled and the switch below ignores the tap.
        assertFalse(main.mSettingFragment!!.view!!.findViewById<Button>(R.id.button_save).isEnabled)
        slideToRacing()
        assertFalse(main.mIsRacing)
        // Made reachable again before the timer fires, so its retry can succeed.
        HostShadows.ShadowFreshSocketDevice.reachable = true
        // With no device known yet, the timer opens the device list again
        assertTrue(Host.runUntil(8000) { shadowOf(main).peekNextStartedActivityForResult() != null })
        // The device list is answered as the user's pick, which leads to a new connect.
        Host.answerDeviceList(main)
        assertTrue(Host.runUntil { main.mIsEnable })
    }

    @Test
    fun lostConnectionDisablesTheControlsAndTheTimerReconnects() {
        connect()
        // Making the device unreachable after the link is up is what ends the link here.
        HostShadows.ShadowFreshSocketDevice.reachable = false
        assertTrue(Host.runUntil { ShadowToast.showedToast("LOST Connect to Controller") })
        assertTrue(logged(MainActivity.LOG_CONNECT_ERROR))
        assertFalse(main.mIsEnable)
        assertFalse(main.mSettingFragment!!.view!!.findViewById<Button>(R.id.button_save).isEnabled)
        HostShadows.ShadowFreshSocketDevice.reachable = true
        // A connected row already exists from the first connect, so only a larger count proves a
        // new one.
        val before = main.mLogsDataList.count { it["ItemTitle"].toString().endsWith(MainActivity.LOG_CONNECTED) }
        // The timer's reconnect can take a while, hence the 25 second limit.
        assertTrue(Host.runUntil(25000) { main.mLogsDataList.count { it["ItemTitle"].toString().endsWith(MainActivity.LOG_CONNECTED) } > before })
        assertTrue(main.mIsEnable)
    }

    /** The frames that the service sends, and the replies that it takes or drops. */
    @Test
    fun framesOfEachCommandAndReplyChecks() {
        // UI mode gives the app a running main thread and Bluetooth host without a link of its
        // own.
        start(pickDevice = false)
        val messages = ArrayList<Message>()
        val handler = object : Handler(Looper.getMainLooper()) {
            // The looper recycles a message once handleMessage returns, so a copy is kept.
            override fun handleMessage(msg: Message) { messages.add(Message.obtain(msg)) }
        }
        // A service of the test's own, separate from the one MainActivity uses, whose messages go
        // only to the list above.
        val service = BluetoothConversationService(handler)
        // Only reading threads loaded by this test's class loader are counted, not ones left from
        // other sandboxes.
        fun readers() = Thread.getAllStackTraces().keys.filter { it.javaClass.name.endsWith("\$CommunicationThread") && it.javaClass.classLoader == service.javaClass.classLoader }
        // Taken before connecting, so the difference later is the thread this service starts.
        val earlier = readers()
        service.connect(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.ADDRESS))
        assertTrue(Host.runUntil { service.state == BluetoothConversationService.STATE_CONNECTED })
        val socket = Shadow.extract<ShadowBluetoothSocket>(HostShadows.ShadowFreshSocketDevice.latestSocket)
        // Drains everything written since the last call, so each assertion sees exactly one frame.
        fun sent(): ByteArray = ByteArray(socket.outputStreamSink.available()).also { socket.outputStreamSink.read(it) }

        service.sendGetReadArea()
        // The last byte is the XOR of the bytes between the start byte and the end byte 3: 1 xor 0
        // = 1.
        assertArrayEquals(byteArrayOf(2, 1, 0, 3, 1), sent())
        service.sendGetWriteArea(1)
        assertArrayEquals(byteArrayOf(2, 0, 1, 3, 1), sent())
        service.sendPositionReset()
        // 1 xor 1 = 0, so the check byte here is 0.
        assertArrayEquals(byteArrayOf(2, 1, 1, 3, 0), sent())
        service.sendWriteToFlash()
        // 1 xor 4 = 5.
        assertArrayEquals(byteArrayOf(2, 1, 4, 3, 5), sent())
        service.sendSetPosition(byteArrayOf(3))
        // Position 3 goes out as the character '3', and 0 xor 0 xor '3' = '3'.
        assertArrayEquals(byteArrayOf(2, 0, 0, '3'.code.toByte(), 3, '3'.code.toByte()), sent())
        service.sendSetWriteArea(1, byteArrayOf(1, 10, 15) + ByteArray(89))
        val write = sent()
        // Three leading bytes, 92 payload bytes, then the end byte and the check byte.
        assertEquals(3 + 92 + 2, write.size)
        // The values 1, 10 and 15 travel as the hex digits "1AF".
        assertEquals("1AF", String(write, 3, 3))
        // BCC: header 00 01 and '1' ^ 'A' ^ 'F', the 89 '0's cancelling but one
        assertEquals((1 xor '1'.code xor 'A'.code xor 'F'.code xor '0'.code).toByte(), write.last())

        // An end byte with no start, and a status reply with a wrong BCC, are dropped; the good one after them is taken
        val reply = ControllerStandIn.encode(values(STATUS).toList())
        socket.inputStreamFeeder.write(byteArrayOf(3, 0))
        // A copy whose check byte is off by one.
        socket.inputStreamFeeder.write(reply.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
        socket.inputStreamFeeder.write(reply)
        // The ACK comes after the three frames and the bytes are read in order, so waiting for it
        // means the frames before it have all been handled.
        socket.inputStreamFeeder.write(byteArrayOf(6))
        assertTrue("messages ${messages.map { it.what }}", Host.runUntil { messages.any { it.what == MainActivity.RECEIVED_ACK } })
        val received = messages.filter { it.what == MainActivity.RECEIVED_MESSAGE }
        // Only one RECEIVED_MESSAGE shows that both the stray end byte and the frame with the bad
        // check byte were dropped.
        assertEquals(1, received.size)
        assertArrayEquals(values(STATUS).map { it.toByte() }.toByteArray(), received[0].data.getByteArray(MainActivity.DATA_NAME))
        // Stopping closes the socket, which ends the read that the reading thread waits in, and then that thread
        val reader = readers() - earlier.toSet()
        // Exactly one reading thread started for this connection.
        assertEquals(1, reader.size)
        service.stop()
        // The feeder side of the shadow socket's input is closed as well.
        socket.inputStreamFeeder.close()
        assertTrue(Host.runUntil { !reader[0].isAlive })
    }
}
