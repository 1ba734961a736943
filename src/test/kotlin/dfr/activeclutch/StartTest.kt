/*
 * Starts MainActivity with deviceName null and checks what it shows at launch: the tab titles,
 * setting values taken from the bundled default or from a user file placed beforehand, and the
 * dialog raised by a saved default that has no patterns. Each test prepares the stored files
 * first, then calls start, then reads the activity's fields through main.
 */
package dfr.activeclutch

import android.app.AlertDialog
import android.content.Context
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 1: the start, its tabs, and the settings file that fills the pattern contexts. */
class StartTest : AppTest() {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun opensWithFourTabsAndTheBundledDefault() {
        start(deviceName = null)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        // Titles are compared in tab order, so reordering the tabs fails this check.
        assertEquals(listOf("Monitor", "Setting", "Makers", "Logs"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("250", main.mSettingFragment!!.motorSpeedPressText.text.toString())
        assertEquals(100, main.mACC!!.s1pos)
        assertEquals("Default", main.mUserFilesName[0])
        // With no stored read period, status is read every second
        assertEquals(1000L, main.mReadAreaPeriod)
    }

    @Test
    fun selectedUserFileFillsTheSettingPage() {
        // The placed file is the bundled default renamed Track with motor speed press 123, so
        // reading 123 shows that the user file, not the bundled one, was loaded.
        placeUserFile(1, bundledDefault().replace("value=\"Default\"", "value=\"Track\"").replace("MOTORSPEEDPRESS value=\"250\"", "MOTORSPEEDPRESS value=\"123\""))
        start(deviceName = null)
        assertEquals("123", main.mSettingFragment!!.motorSpeedPressText.text.toString())
        assertEquals("Track", main.mUserFilesName[0])
        assertEquals("Default", main.mUserFilesName[1])
    }

    @Test
    fun savedDefaultWithoutPatternsShowsTheMissingFileDialog() {
        // The file is written before start so that the app finds it at launch; it holds only a
        // FILENAME element.
        app.openFileOutput("DefaultSetting.xml", Context.MODE_PRIVATE).use { it.write("<Root><FILENAME value=\"Broken\" /></Root>".toByteArray()) }
        start(deviceName = null)
        // This is null when no dialog was shown, and assertNotNull then fails before shadowOf is
        // reached.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        assertNotNull(dialog)
        assertEquals("Default setting file missing", shadowOf(dialog).title.toString())
    }
}
