package dfr.activeclutch

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import dfr.activeclutch.controls.ItemSelector
import dfr.activeclutch.stubs.AppStart
import dfr.activeclutch.stubs.ControllerStandIn
import dfr.activeclutch.stubs.HostShadows
import dfr.activeclutch.stubs.Host
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Runs the app in its host with the controller stand-in as the peer, as the start does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    var controller: ControllerStandIn? = null
    var activity: ActivityController<MainActivity>? = null
    /** Permissions that the user has denied. */
    var denied = arrayOf<String>()
    val main: MainActivity get() = MainActivity.instance

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        controller?.stop()
        HostShadows.ShadowFreshSocketDevice.reachable = true
        HostShadows.ShadowFreshSocketDevice.latestSocket = null
    }

    fun standIn(status: IntArray = STATUS.copyOf(), auto: IntArray = AUTO, launch: IntArray = LAUNCH) =
        ControllerStandIn(arrayOf(values(auto), values(launch)), status).start().also { controller = it }

    /** Starts the app; the user picks the first ActiveClutch device, or the UI-mode button. */
    fun start(pickDevice: Boolean = true, deviceName: String? = "ActiveClutch-01"): MainActivity {
        Host.prepare(deviceName)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*denied)
        activity = Host.start(pickDevice)
        return main
    }

    /** Starts the app connected to the stand-in, once the first status reply has shown. */
    fun connect(status: IntArray = STATUS.copyOf()): MainActivity {
        standIn(status)
        start()
        check(Host.runUntil(10000) { main.mIsEnable && main.mLogsDataList.any { it["ItemText"].toString().startsWith(" 0 0") } }) {
            "not connected: enabled ${main.mIsEnable}, log ${main.mLogsDataList.map { it["ItemTitle"] }}, stand-in got ${controller!!.received}"
        }
        return main
    }

    fun bundledDefault() = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.defaultsetting).reader().readText()

    /** Puts a user settings file (UserSetting1.xml for index 1) in Documents/ActiveClutch. */
    fun placeUserFile(index: Int, text: String = bundledDefault()) {
        userFile(index).parentFile!!.mkdirs()
        userFile(index).writeText(text)
    }

    fun userFile(index: Int) = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ActiveClutch"), "UserSetting$index.xml")

    /** Field [k] of a setting area that the stand-in holds. */
    fun held(area: Int, k: Int) = field(controller!!.areas[area], k)

    /** Typing into a field: it has the focus, as the user's own edits do. */
    fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
        Host.idle()
    }

    /** Opens an ItemSelector's list, as a tap on its drop-down button does. */
    fun openSelector(selector: ItemSelector) = tap(selector, selector.width - 5f, selector.height / 2f)

    /** A tap, as a finger's down and up at one point of the view. */
    fun tap(view: View, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        Host.idle()
    }

    /** Draws the view as the screen would, which places the parts that it hit-tests. */
    fun draw(view: View) = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    /** The latest dialog; its button is pressed as a finger does. */
    fun press(button: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
        Host.idle()
    }

    /** A private field of a view that draws itself, as the picture shows it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> shown(view: Any, field: String): T =
        view.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(view) as T

    companion object {
        val AUTO = AppStart.AUTO
        val LAUNCH = AppStart.LAUNCH
        val STATUS = AppStart.STATUS

        fun values(fields: IntArray) = ControllerStandIn.values(fields)

        /** Field [k] of setting-area values: four values, most significant first. */
        fun field(values: IntArray, k: Int) = values[4 * k] * 0x1000 + values[4 * k + 1] * 0x100 + values[4 * k + 2] * 0x10 + values[4 * k + 3]
    }
}
