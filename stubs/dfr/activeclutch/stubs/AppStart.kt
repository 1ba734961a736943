// The start: runs the app in its host here (Robolectric) with the controller stand-in paired,
// doing the host's part only, then saves a picture of each page to target/ and prints the log
// page's rows. Run it with the README's start command.
package dfr.activeclutch.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.viewpager2.widget.ViewPager2
import dfr.activeclutch.MainActivity
import dfr.activeclutch.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val controller = ControllerStandIn(arrayOf(ControllerStandIn.values(AUTO), ControllerStandIn.values(LAUNCH)), STATUS.copyOf()).start()
        Host.prepare()
        val activity = Host.start().get()
        Host.run(4000)

        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        val names = listOf("monitor", "setting", "makers", "logs")
        for (page in names.indices) {
            pager.currentItem = page
            Host.run(1500)
            val root = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/page-${page + 1}-${names[page]}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.path}")
        }
        val rows = MainActivity.instance.mLogsDataList
        println("Log page: ${rows.size} rows; the first 16 and the newest 6, oldest first:")
        val shown = if (rows.size > 22) rows.takeLast(16).reversed() + listOf(mapOf("ItemTitle" to "...", "ItemText" to "")) + rows.take(6).reversed() else rows.reversed()
        for (row in shown) println("${row["ItemTitle"]} | ${row["ItemText"]}")
        controller.stop()
    }

    companion object {
        // The controller's state when switched on. Setting area fields: S1..S6, reverse speed
        // pulse, rev B/L/H pulses, motor speed press and release, dead zone, gains 1..6, accel
        // raise rate, reference speed pulse, motor acceleration middle and low, then four fields
        // the app does not read. Status fields in ControllerStandIn's order.
        val AUTO = intArrayOf(120, 310, 460, 0, 610, 830, 0, 200, 300, 600, 260, 210, 6, 110, 210, 310, 0, 510, 610, 320, 280, 55, 35, 0, 0, 0, 0)
        val LAUNCH = AUTO.copyOf().also { it[1] = 330; it[2] = 480 }
        val STATUS = intArrayOf(0, 0, 3, 420, 410, 200, 300, 512, 0x0003, 0, 150, 35)
    }
}
