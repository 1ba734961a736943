// Host part: what Android does for the app around its own code, played on Robolectric. It does
// the system's and the user's part only: storage, Bluetooth, the permission dialog, starting the
// activities that the app asks for and handing their results back.
package dfr.activeclutch.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import dfr.activeclutch.DeviceListActivity
import dfr.activeclutch.MainActivity
import dfr.activeclutch.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

object Host {
    const val ADDRESS = "00:11:22:33:44:55"

    /**
     * External storage mounted with all-files access, Bluetooth on, a device of the given name
     * paired (none for null), and the Bluetooth permissions granted as the user's "Allow" does.
     */
    fun prepare(deviceName: String? = "ActiveClutch-01") {
        ShadowEnvironment.addExternalDir("sdcard")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        if (deviceName != null) {
            val device = adapter.getRemoteDevice(ADDRESS)
            shadowOf(device).setName(deviceName)
            shadowOf(adapter).setBondedDevices(setOf(device))
        }
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    /** Creates and resumes MainActivity, then answers the device list it opens. */
    fun start(pickDevice: Boolean = true): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        answerDeviceList(controller.get(), pickDevice)
        return controller
    }

    /**
     * Starts the device list that the app asked for, if it did, and hands its result back. The
     * user picks the first selectable device, or the UI-mode button when there is none or when
     * [pickDevice] is false.
     */
    fun answerDeviceList(main: MainActivity, pickDevice: Boolean = true) {
        idle()
        val request = shadowOf(main).nextStartedActivityForResult ?: return
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, request.intent).setup().get()
        val devices = list.findViewById<ListView>(R.id.paired_devices)
        val position = (0 until devices.count).firstOrNull { devices.adapter.isEnabled(it) }
        if (pickDevice && position != null) {
            devices.performItemClick(null, position, devices.adapter.getItemId(position))
        } else {
            list.findViewById<Button>(R.id.button_ui_mode).performClick()
        }
        shadowOf(main).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
    }

    /**
     * Runs the main looper for about [millis] ms of real time, as the app's threads run, moving
     * Robolectric's clock along so that frames are drawn.
     */
    fun run(millis: Long) {
        runUntil(millis) { false }
    }

    /** Runs the main looper until [done] holds, for at most [millis] ms; false if it never did. */
    fun runUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        val looper = shadowOf(Looper.getMainLooper())
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            if (looper.isIdle) {
                Thread.sleep(5)
                ShadowSystemClock.advanceBy(Duration.ofMillis(5))
            } else {
                looper.runOneTask()
            }
        }
        return true
    }

    /** Runs what the main looper has due now; messages that keep arriving are left to [run]. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) { if (!looper.isIdle) looper.runOneTask() }
    }
}
