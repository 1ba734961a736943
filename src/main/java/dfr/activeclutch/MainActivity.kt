package dfr.activeclutch

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import dfr.activeclutch.controls.SpecialAdapter
import dfr.activeclutch.fragments.LogsFragment
import dfr.activeclutch.fragments.MakersFragment
import dfr.activeclutch.fragments.MonitorFragment
import dfr.activeclutch.fragments.SettingFragment
import dfr.activeclutch.fragments.ViewPagesAdapter
import dfr.activeclutch.interfaces.ACContext
import dfr.activeclutch.interfaces.BluetoothConversationService
import dfr.activeclutch.interfaces.SaxHandler

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity() {
    // Whether Bluetooth is available
    private var mIsBTAvailable = false
    /**
     * Main view controller for the screen
     */
    var mMonitorFragment             // Monitor Fragment
            : MonitorFragment? = null
    var mSettingFragment             // Setting Fragment
            : SettingFragment? = null
    var mMakersFragment             // For makers Fragment
            : MakersFragment? = null
    var mLogsFragment               // Communication Logs Fragment
            : LogsFragment? = null
    private lateinit var mViewPager  // View pager
            : ViewPager2
    private lateinit var mTabLayout  // Tablayout
            : TabLayout
    private var mProgressDialog: ProgressDialog? = null
    private var mDialogLost: Dialog? = null
    private var mDialogFailed: Dialog? = null
    private var mDialogBTisNotAvailable: Dialog? = null
    private var mDialogDefaultFileMissed: Dialog? = null
    private var mSDCardIsNotReady: Dialog? = null
    private val mIsStart = true // Whether the APP is started
    private var mIsCommitted // Flag for save (Write) the setting to Active Clutch or not
            = false
    // Screen scale ratio relative to the standard screen size
    var mProportion = 0f
    var mIsRacing // Racing mode Flag val:true:Racing mode Flag
            = false
    var mIsTopBottomFree // Flag to lift the upper and lower limit of the setting
            = false
    var mIsFileLoaded // True while all screens are being reset from mACC
            = false
    var mACC // Parameter set currently in use (one of the 4 below)
            : ACContext? = ACContext()
    var accEcoAuto // ECO mode / Auto pattern
            : ACContext? = ACContext()
    var accEcoLaunch // ECO mode / Launch pattern
            : ACContext? = ACContext()
    var accRacingAuto // Racing mode / Auto pattern
            : ACContext? = ACContext()
    var accRacingLaunch // Racing mode / Launch pattern
            : ACContext? = ACContext()
    /**
     * Holds the pattern names for indexes 0..3, in the same order as the user files. An entry
     * stays null until readUserSetting has run for it.
     */
    val mUserFilesName = arrayOfNulls<String>(4) // Pattern names of the user files
    val mEnginePulse        // Rotary sensor (engine side) number of pulses
            = arrayOf("1/2", "1", "2", "4", "6", "8")
    val mVehiclePulse       // Rotary sensor (vehicle side) number of pulses
            = arrayOf("1", "2", "4", "8", "16", "20", "25")
    var mEngineSpeedRateSelected      // Rotary sensor (engine side) number of pulses(spinner selected)
            = 0
    var mVehicleSpeedRateSelected     // Rotary sensor (vehicle side) number of pulses(spinner selected)
            = 0
    var mReadAreaPeriod                 // Get the interval time of Active Clutch information [milliseconds] (default：1 sec)
            : Long = 1000
    private var mIsGetMain              // Whether the Main setting area is being read while getting the default setting from Active Clutch
            = true
    var mIsAutoReset                    // Auto reset flag
            = true
    var mIsEnable                       // Is Active Clutch enable(control parts)
            = false
    var mEditTargetSelected           // Edit target mode (0: ECO Auto, 1: ECO Launch, 2: Racing Auto, 3: Racing Launch)
            = 0
    var mUserFileSelected             // Setting pattern selected spinner
            = 0
    private var mIsClosed               // Process flag(BT close process normally ends)
            = false
    private var mDeviceListIntent: Intent? = null
    private lateinit var mBluetoothAdapter: BluetoothAdapter
    private var mConversationService // Conversation service
            : BluetoothConversationService? = null
    private var mConnectedDeviceName    // Name of last connected device
            : String? = null
    private var mConnectedDeviceAddress // Address of last connected device
            : String? = null
    private var mTimer: Timer? = null
    private var mTimerTask: TimerTask? = null
    private var mUserFileFolder: String? = null
    private val mFileExistMap = HashMap<Int, Boolean>() // File exists or not
    /**
     * Becomes true once the selected user file or the default setting has been parsed. Until then
     * applyACCIfReady does nothing.
     */
    private var accReady = false

    /**
     * This keeps mACC and the screens untouched until a settings file has filled the pattern
     * contexts.
     */
    private fun applyACCIfReady(alsoReset: Boolean = false) {
        if (!accReady) return
        setACC()
        if (alsoReset) resetBaseParamAll()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        instance = this

        // MANAGE_EXTERNAL_STORAGEプリミッションのチェック
        if (!Environment.isExternalStorageManager()) {
            // プリミッション非許可の場合、設定画面に遷移
            val uri = Uri.parse("package:" + packageName)
            // This starts the settings screen and returns at once. The file reads below run
            // whether or not access has been granted yet.
            val i = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
            startActivity(i)
        }

        // Initialize the view
        mMonitorFragment = MonitorFragment()
        mSettingFragment = SettingFragment()
        mMakersFragment = MakersFragment()
        mLogsFragment = LogsFragment()
        mViewPager = findViewById(R.id.viewPager)
        mTabLayout = findViewById(R.id.tabLayout)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        // Is Bluetooth available?
        mIsBTAvailable = java.lang.Boolean.parseBoolean(resources.getText(R.string.isBTAvailable).toString())

        // checkSDCardState
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            Toast.makeText(applicationContext, "SDCard is not ready, Leaving Active Clutch.", Toast.LENGTH_LONG).show()
            // finish() does not end onCreate, so the rest of this method still runs.
            finish()
        }




        // Notify when the SD card is unmounted or removed
        registerReceiver(SDCardReceiver(), IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED).apply {
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addDataScheme("file")
        })

        // Get the setting file storage folder name
        mUserFileFolder = resources.getText(R.string.user_file_folder).toString()

        // Decide Ratio by the current screen size of the device
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val nowHeight = dm.heightPixels // Device screen height（px）
        val nowWidth = dm.widthPixels // Device screen width（px）
        // The scale is the smaller of width/480 and height/800. For example, 1080x2340 gives
        // min(2.25, 2.925) = 2.25.
        mProportion = nowWidth.toFloat() / STANDARD_WIDTH // Aspect ratio based on screen width
        if (nowHeight / STANDARD_HEIGHT.toFloat() < mProportion) {
            mProportion = nowHeight / STANDARD_HEIGHT.toFloat() // Ratio calculation based on screen height
        }

        // Get each value from the stored properties and user setting files
        mACC = ACContext()
        // This must run before readUserSetting, because mUserFileSelected decides which file fills
        // the four pattern contexts.
        readProperties() // Get value(mUserFileSelected/mIsCommitted/last device/mReadAreaPeriod) from the properties
        for (i in 0..3) {
            readUserSetting(i) // Get value from the user setting file of each index
        }
        // If neither the selected file nor the default could be loaded, accReady stays false and
        // mACC stays the fresh ACContext made above.
        applyACCIfReady()

        // Set up for Bluetooth connection
        mProgressDialog = ProgressDialog(applicationContext)
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()


        // Preparing View Pager
        mViewPager.adapter = ViewPagesAdapter(supportFragmentManager, lifecycle)
        // All four pages are made with the first layout, so that the post below and every page
        // change find their views to fill.
        mViewPager.offscreenPageLimit = 3
        // Create Mediator by viewpager and tabLayout
        val tabConfigurationStrategy =
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                when (position) {
                    MONITOR_FRAGMENT -> tab.setText(getString(R.string.title_section1))
                    SETTING_FRAGMENT -> tab.setText(getString(R.string.title_section2))
                    MAKERS_FRAGMENT -> tab.setText(getString(R.string.title_section3))
                    LOGS_FRAGMENT -> tab.setText(getString(R.string.title_section4))
                }
            }
        TabLayoutMediator(mTabLayout, mViewPager, tabConfigurationStrategy).attach()

        // Add callback when switching pages
        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)


                // Close Soft Keyboard
                closeSoftKeyboard()
                // Re-select mACC from mEditTargetSelected and push it to every page before the new
                // page shows.
                applyACCIfReady(true)
                resetBaseParamAll()
                if (position == MONITOR_FRAGMENT) {
                    // Polling resumes only while connected.
                    if (mConversationService != null && mConversationService!!.state == BluetoothConversationService.STATE_CONNECTED) {
                        stopTimer()
                        startMonitoring()
                    }

                    // Release focus of EditText
                    mSettingFragment?.clearFocus()
                    mMakersFragment?.clearFocus()
                } else {
                    // Leaving the monitor page stops status polling.
                    stopTimer()

                    // Turn off the lighting of the lighting button
                    mSettingFragment?.lightDown()
                    if (position == MAKERS_FRAGMENT) {
                        // Reset the makers screen
                        mMakersFragment?.resetBaseParam()
                    }
                }
            }
        })


        // Fall back to UI-only mode when Bluetooth is not available
        if (!mIsBTAvailable) {
            setUiMode() // Set UI modes for when BT is not available
        }

        // Apply the ACC once more after the first layout
        mViewPager.post {
            // The post runs after the first layout, when the fragment views exist for
            // resetBaseParam to fill.
            applyACCIfReady(true)
        }
    }

    /** Set up UI for when Bluetooth is not available */
    private fun setUiMode() {

        // With no mACC, this returns before switching off Bluetooth or enabling the controls.
        val acc = mACC ?: return
        mIsBTAvailable = false
        mConversationService = null

        // No status frame will arrive in this mode, so fixed status values are written into mACC.
        acc.nowPositionCode = 3
        acc.nowPositionValue = 410
        acc.enginePulse = 200
        acc.sPosAdjust = 770
        acc.revX = 150
        // This uses the engine pulse factor, so the pulse selection must already be loaded.
        acc.resetEngineRPM(getEnginePulseCalParam())
        mMonitorFragment?.setStatus()
        mMonitorFragment?.setSlipButtonEnable(true)

        // Since there is no way to know the acknowledgment response, set up in here
        mIsEnable = true
        mSettingFragment?.setSaveBtnEnable(mIsEnable)
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "++ ON START ++")
        if(mIsBTAvailable) {
            // Configured Bluetooth
            if (!mBluetoothAdapter.isEnabled) {
                // Bluetooth is disabled, request enabling
                val enableIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // The request needs BLUETOOTH_CONNECT; without it this returns before asking to
                // enable Bluetooth, and also skips the monitoring start below.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                // The answer is handled in onActivityResult under REQUEST_ENABLE_BT.
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT)
            } else {
                // Otherwise initialize the session with Bluetooth
                if (mConversationService == null) {
                    setupConversation()
                }
            }
            // Status ticks before connection do nothing, because sendCommand sends only when
            // connected.
            if (mViewPager.currentItem == MONITOR_FRAGMENT) {
                startMonitoring()
                resetBaseParamAll()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (DBG) Log.e(TAG, "+ ON RESUME +")


        // Resume the connection to the communication controller
        autoConnect()
        mIsClosed = false
    }

    /**
     * Automatic recovery from communication errors
     */
    private fun autoConnect() {
        // This acts only when the service is idle. With no remembered address it opens
        // the device list; otherwise it reconnects to that address. It is called from onResume and,
        // through the UI thread, from the reconnect timer.
        if (mConversationService != null && mConversationService!!.state == BluetoothConversationService.STATE_NONE) {
            mConversationService?.start()
            if (mConnectedDeviceAddress == null || mConnectedDeviceAddress!!.length == 0) {
                // It was not previously connected
                showDevicesList()
            } else {
                val device = mBluetoothAdapter.getRemoteDevice(
                    mConnectedDeviceAddress
                )
                mConversationService?.connect(device)
            }
        }
    }

    override fun onPause() {
        stopTimer() // Cancel timer
        super.onPause()
    }

    override fun onStop() {
        super.onStop()

        // Shut down dialog
        if (mProgressDialog != null) {
            if (mProgressDialog!!.isShowing) mProgressDialog!!.cancel()
        }
        if (mDialogLost != null) {
            if (mDialogLost!!.isShowing) mDialogLost!!.cancel()
        }
        if (mDialogFailed != null) {
            if (mDialogFailed!!.isShowing) mDialogFailed!!.cancel()
        }
        if (mDialogBTisNotAvailable != null) {
            if (mDialogBTisNotAvailable!!.isShowing) mDialogBTisNotAvailable!!.cancel()
        }
        if (mDialogDefaultFileMissed != null) {
            if (mDialogDefaultFileMissed!!.isShowing) mDialogDefaultFileMissed!!.cancel()
        }
        if (mSDCardIsNotReady != null) {
            if (mSDCardIsNotReady!!.isShowing) mSDCardIsNotReady!!.cancel()
        }
        if (mConversationService != null) {
            mConversationService!!.stop() // Suspend
            mConversationService = null
            stopTimer() // Timer down
        }


        // Closing has been completed normally
        mIsClosed = true
    }

    /**
     * Launch the DeviceListActivity to see devices and do scan
     */
    private fun showDevicesList() {
        // A non-null mDeviceListIntent means the list is open, which prevents a second launch.
        // onActivityResult clears it.
        if (mDeviceListIntent == null) {
            mDeviceListIntent = Intent(this, DeviceListActivity::class.java)
            startActivityForResult(mDeviceListIntent!!, REQUEST_CONNECT_DEVICE)
        }
    }

    /**
     * Read the properties (shared preferences)
     */
    private fun readProperties() {
        val prop = getSharedPreferences(
            resources.getText(R.string.user_properties).toString(), MODE_PRIVATE
        )
        mUserFileSelected = prop.getInt(
            resources.getText(R.string.properties_item_selected).toString(), 0
        )
        mIsCommitted = prop.getBoolean(
            resources.getText(R.string.properties_item_isCommitted).toString(), false
        )
        // The last device, which autoConnect connects to again
        mConnectedDeviceName = prop.getString(resources.getText(R.string.properties_item_last_device_name).toString(), null)
        mConnectedDeviceAddress = prop.getString(resources.getText(R.string.properties_item_last_device_address).toString(), null)
        // When the key is absent this yields 1000 (1 sec), as in the field initializer.
        mReadAreaPeriod = prop.getLong(
            resources.getText(R.string.properties_item_read_area_period).toString(), 1000
        )
    }

    /**
     * Save the properties (shared preferences)
     */
    fun saveProperties() {
        try {
            val prop = getSharedPreferences(
                resources.getText(R.string.user_properties).toString(), MODE_PRIVATE
            )
            val editor = prop.edit()
            editor.putInt(
                resources.getText(R.string.properties_item_selected).toString(), mUserFileSelected
            )
            editor.putBoolean(
                resources.getText(R.string.properties_item_isCommitted).toString(), mIsCommitted
            )
            editor.putString(
                resources.getText(R.string.properties_item_last_device_name).toString(), mConnectedDeviceName
            )
            editor.putString(
                resources.getText(R.string.properties_item_last_device_address).toString(), mConnectedDeviceAddress
            )
            editor.putLong(
                resources.getText(R.string.properties_item_read_area_period).toString(), mReadAreaPeriod
            )
            // apply() writes in the background, so a failure there does not reach the catch below.
            editor.apply()
        } catch (ex: java.lang.Exception) {
            // Log titles start with the time. hh is a 12-hour clock and SS the milliseconds, e.g.
            // 03:07:09.123. TYPE_ERROR marks an error.
            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_PROP_SAVE_ERROR, "", SpecialAdapter.TYPE_ERROR)
        }
    }

    /**
     * Read the user setting file
     *
     * @param index（0：UserFile1,1：UserFile2,2：UserFile3,3：UserFile4）
     */
    fun readUserSetting(index: Int) {
        try {
            val `is` = getInputStream(index) // Get InputStream
            if (`is` != null) {
                // Parse setting file
                val handler =
                    SaxHandler(this)
                handler.parse(`is`)
                val patternName = handler.patternName

                // Store the pattern name
                mUserFilesName[index] = patternName
                // Only the selected file fills the pattern contexts and pulse selections; the
                // other files contribute only their names.
                if (mUserFileSelected == index) {
                    // Save parsed parameters(if current setting pattern is selected)
                    accEcoAuto = handler.ACC_ECO_Auto
                    accEcoLaunch = handler.ACC_ECO_Launch
                    accRacingAuto = handler.ACC_Racing_Auto
                    accRacingLaunch = handler.ACC_Racing_Launch
                    accReady = true

                    // Rotary sensor (engine side) Pulse number of pulses setting
                    val enginePulse = handler.engineSpeedRate
                    if (enginePulse != null) {
                        // A pulse label that matches no entry leaves the previous selection
                        // unchanged.
                        for (i in mEnginePulse.indices) {
                            if (enginePulse == mEnginePulse[i]) {
                                mEngineSpeedRateSelected = i
                            }
                        }
                    }

                    // Rotary sensor (vehicle side) Pulse number of pulses setting
                    val vehiclePulse = handler.vehicleSpeedRate
                    if (vehiclePulse != null) {
                        for (i in mVehiclePulse.indices) {
                            if (vehiclePulse == mVehiclePulse[i]) {
                                mVehicleSpeedRateSelected = i
                            }
                        }
                    }
                }
            } else {
                // A missing file is listed under the default name. If it is the selected one, the
                // default setting fills the contexts instead.
                mUserFilesName[index] = resources.getText(R.string.default_pattern_Name).toString()
                if (mUserFileSelected == index) {
                    // If the file to be read is not made yet, read the Default setting
                    readDefaultSetting(index)
                    // readDefaultSetting handles its own errors, so accReady is set either way.
                    accReady = true
                }
            }
        } catch (ex: java.lang.Exception) {
            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_READ_USER_SETTING_ERROR, "", SpecialAdapter.TYPE_ERROR)
        }
    }

    // Public (shared) folder under Documents
    private fun getXmlFolder(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ActiveClutch")

    /**
     * Open the user setting file
     *
     * @param index User File[0,1,2,3]
     * @return InputStream of the file, or null if it cannot be opened
     */
    private fun getInputStream(index: Int): InputStream? {
        // Return the file name corresponding to get with index given.
        val fileName = getFileName(index) ?: return null
        var fis: InputStream? = null

        // Open the file if it exists
        val file = File(getXmlFolder(), fileName)
        // The map records whether the file exists, not whether it opened. An existing file that
        // fails to open gives null here.
        if (file.exists()) {
            mFileExistMap[index] = true
            try {
                fis = FileInputStream(file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            mFileExistMap[index] = false
        }
        return fis
    }

    fun setACC() {
        // Only accEcoAuto is tested. A target outside 0..3 leaves mACC unchanged.
        if (accEcoAuto == null) { //for when here is called before initialized
            return
        }
        when (mEditTargetSelected) {
            MODE_ECO_AUTO -> mACC = accEcoAuto
            MODE_ECO_LAUNCH -> mACC = accEcoLaunch
            MODE_RACING_AUTO -> mACC = accRacingAuto
            MODE_RACING_LAUNCH -> mACC = accRacingLaunch
        }
    }

    private fun saveXmlToFile(fileName: String, xml: String) {
        val folder = getXmlFolder()
        if (!folder.exists()) {
            folder.mkdirs()
        }

        // Any existing file of that name is overwritten.
        FileOutputStream(File(folder, fileName)).use { fos ->
            fos.write(xml.toByteArray())
        }
    }

    /**
     * Write the user setting file of the given index
     *
     */
    fun saveUserSetting(index: Int) {
        val fileName = getFileName(index) ?: return
        try {
            saveXmlToFile(fileName, getXML(index, false))
            Log.d("saveUserSetting", "Saved: $fileName")
        } catch (e: Exception) {
            Log.e("saveUserSetting", "Error saving: $fileName", e)
        }
    }

    private fun saveDefaultSettingToFile(index: Int) {
        // Main / sub ACC of the current mode
        val accFront = if (mIsRacing) Pair(accRacingAuto, accRacingLaunch) else Pair(accEcoAuto, accEcoLaunch)
        val accMain = accFront.first
        val accSub = accFront.second

        // Filename for given index.
        val fileName = getFileName(index) ?: return

        try {
            saveXmlToFile(fileName, getDefXML(accMain, accSub))
            mFileExistMap[index] = true
            Log.i("saveDefaultSettingToFile", "Saved: $fileName")
        } catch (e: Exception) {
            Log.e("saveDefaultSettingToFile", "Error saving: $fileName", e)
        }
    }

    /**
     * Write text to a file
     *
     * @param filename File path
     * @param txt      Text
     */
    private fun writeFile(filename: String, txt: String) {
        try {
            val fw = FileWriter(filename)
            fw.write(txt)
            fw.close()
        } catch (ex: java.lang.Exception) {
            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_WRITE_USER_SETTING_ERROR, "", SpecialAdapter.TYPE_ERROR)
        }
    }

    /**
     * Creating XML of user setting
     *
     * @param index            File to be created
     * @param isDefaultSetting Is it default setting
     * @return xml of the specified index
     */
    private fun getXML(index: Int, isDefaultSetting: Boolean): String {
        val handler = SaxHandler(this)
        val patternName: String
        var accEcoAuto: ACContext? = accEcoAuto
        var accEcoLaunch: ACContext? = accEcoLaunch
        var accRacingAuto: ACContext? = accRacingAuto
        var accRacingLaunch: ACContext? = accRacingLaunch
        // The selected index uses the in-memory contexts, which may hold unsaved edits. Other
        // indexes are re-read from disk; if that file is missing, the handler's contexts are used
        // unparsed.
        if (index == mUserFileSelected) {
            // If the current mark file, use variable accXXX
        } else {
            val `is` = getInputStream(index)
            if (`is` != null) {
                handler.parse(`is`)
            }
            accEcoAuto = handler.ACC_ECO_Auto
            accEcoLaunch = handler.ACC_ECO_Launch
            accRacingAuto = handler.ACC_Racing_Auto
            accRacingLaunch = handler.ACC_Racing_Launch
        }
        val accs = ArrayList<ACContext?>()
        accs.add(accEcoAuto)
        accs.add(accEcoLaunch)
        accs.add(accRacingAuto)
        accs.add(accRacingLaunch)
        if (isDefaultSetting) {
            // Use default setting name
            patternName = resources.getText(R.string.default_pattern_Name).toString()
        } else {
            // Use the name of the selected user file
            patternName = mUserFilesName[index]!!
        }
        // The current pulse selections are written into whichever file index is built.
        val engS = mEnginePulse[mEngineSpeedRateSelected]
        val vehS = mVehiclePulse[mVehicleSpeedRateSelected]

        // Create XML
        return handler.getACC2XML(patternName, accs, engS, vehS)
    }

    /**
     * Creating XML of default setting
     *
     * @param accMain ACC of mode1/mode3
     * @param accSub  ACC of mode2/mode4
     * @return XML of the variable specified by the parameter
     */
    private fun getDefXML(accMain: ACContext?, accSub: ACContext?): String {
        val handler = SaxHandler(this)
        val accEcoAuto = ACContext()
        accEcoAuto.group = resources.getText(R.string.group_ECO).toString()
        accEcoAuto.pattern = resources.getText(R.string.pattern_Auto).toString()
        // Group and pattern labels are set first, then the values are copied from the given
        // context. Main fills both Auto slots and sub fills both Launch slots.
        accEcoAuto.getValueFromACContext(accMain)
        val accEcoLaunch = ACContext()
        accEcoLaunch.group = resources.getText(R.string.group_ECO).toString()
        accEcoLaunch.pattern = resources.getText(R.string.pattern_Launch).toString()
        accEcoLaunch.getValueFromACContext(accSub)
        val accRacingAuto = ACContext()
        accRacingAuto.group = resources.getText(R.string.group_Racing).toString()
        accRacingAuto.pattern = resources.getText(R.string.pattern_Auto).toString()
        accRacingAuto.getValueFromACContext(accMain)
        val accRacingLaunch = ACContext()
        accRacingLaunch.group = resources.getText(R.string.group_Racing).toString()
        accRacingLaunch.pattern = resources.getText(R.string.pattern_Launch).toString()
        accRacingLaunch.getValueFromACContext(accSub)
        val list = ArrayList<ACContext?>()
        list.add(accEcoAuto)
        list.add(accEcoLaunch)
        list.add(accRacingAuto)
        list.add(accRacingLaunch)
        val patternName = resources.getText(R.string.default_pattern_Name).toString()
        // Index 0 is always used, giving "1/2" and "1".
        val engS = mEnginePulse[0]
        val vehS = mVehiclePulse[0]

        // Create XML
        return handler.getACC2XML(patternName, list, engS, vehS)
    }

    /**
     * Get file name from specification index
     *
     * @param index Setting pattern index(0～3)
     * @return File name of the specified index
     */
    private fun getFileName(index: Int): String? {
        var filename: String? = null
        when (index) {
            0 -> filename = resources.getText(R.string.user_file_name_1).toString()
            1 -> filename = resources.getText(R.string.user_file_name_2).toString()
            2 -> filename = resources.getText(R.string.user_file_name_3).toString()
            3 -> filename = resources.getText(R.string.user_file_name_4).toString()
        }
        return filename
    }

    /**
     * Open the default setting file
     *
     * @return InputStream of the saved default setting, or of the bundled raw resource if it cannot be opened
     */
    private fun getDefaultInputStream(): InputStream {
        var s: InputStream
        try {
            val fileName = resources.getString(R.string.default_setting_FileName)
            // The saved app-private default is preferred. If it cannot be opened, the bundled raw
            // resource is used.
            s = openFileInput(fileName)
        } catch (ex: Exception) {
            s = resources.openRawResource(R.raw.defaultsetting)
        }
        return s
    }

    /**
     * Read the default setting file
     *
     * @param index 取り込み先のユーザファイル[0,1,2,3]
     */
    fun readDefaultSetting(index: Int) {
        val handler = SaxHandler(this)
        val defPatternName = resources.getText(R.string.default_pattern_Name).toString()
        try {
            handler.parse(getDefaultInputStream())
            accEcoAuto = handler.ACC_ECO_Auto
            accEcoLaunch = handler.ACC_ECO_Launch
            accRacingAuto = handler.ACC_Racing_Auto
            accRacingLaunch = handler.ACC_Racing_Launch
            val patternName = handler.patternName
            // A file without a pattern name is listed under the default name.
            mUserFilesName[index] = if (patternName != null) {
                patternName
            } else {
                defPatternName
            }
        } catch (e: Exception) {
            // Error parsing the default setting file
            if (mDialogDefaultFileMissed != null) {
                // Show the dialog only if it is not already showing
                if (!mDialogDefaultFileMissed!!.isShowing) {
                    showDialogDefaultFileMissed()
                }
            } else {
                // Error dialog initial display
                showDialogDefaultFileMissed()
            }
            mUserFilesName[index] = defPatternName
        }
    }

    /**
     * Writing default setting file
     *
     * @param accs ACC List of modes 1 to 4
     */
    private fun writeUserSettingAndDefaultFile(accs: ArrayList<ACContext?>) {
        val handler = SaxHandler(this)

        // Default setting file
        val defPatternName = resources.getText(R.string.default_pattern_Name).toString()
        // Pulses are written at index 0, not the current selection.
        val xmlDef = handler.getACC2XML(defPatternName, accs, mEnginePulse[0], mVehiclePulse[0])
        saveDefaultSetting(xmlDef)
    }

    /**
     * Saving default setting file
     *
     * @param xml XML data
     */
    private fun saveDefaultSetting(xml: String) {
        // Get file name
        val path = resources.getText(R.string.default_setting_FileName).toString()
        val bytes = xml.toByteArray(Charsets.UTF_8)
        try {
            // MODE_PRIVATE replaces any previous default file. getDefaultInputStream reads this
            // file first.
            openFileOutput(path, MODE_PRIVATE).use { it.write(bytes) }
        } catch (ex: java.lang.Exception) {
            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_SAVE_DEFAULT_SETTING_ERROR, "", SpecialAdapter.TYPE_ERROR)
        }
    }

    fun getDefaultSetting() {
        // Request the Main and Sub setting areas from Active Clutch
        mIsGetMain = true
        sendCommand(CMD_READ_SETTING_AREA_MAIN)
        sendCommand(CMD_READ_SETTING_AREA_SUB)
    }

    /**
     * Display SD card disable dialog
     */
    private fun showSDCardIsNotReady() {
        if (mSDCardIsNotReady != null && mSDCardIsNotReady!!.isShowing) {
            return
        }

        // Create AlertDialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getText(R.string.sdcard_not_available_title).toString())
        builder.setMessage(resources.getText(R.string.sdcard_not_available_text).toString())
        mSDCardIsNotReady = builder.create()
        mSDCardIsNotReady!!.setCanceledOnTouchOutside(false)
        mSDCardIsNotReady!!.show()
    }

    /**
     * Display default setting file deficiency dialog
     */
    private fun showDialogDefaultFileMissed() {
        val factory = LayoutInflater.from(this)

        // Create Alert Dialog
        val builder = AlertDialog.Builder(this)
        val v1 = factory.inflate(R.layout.defult_file_missing_view, null)
        builder.setTitle(resources.getText(R.string.default_file_missing_title).toString())
        builder.setView(v1)
        builder.setPositiveButton("OK") { _, _ ->
            // Final confirmation so nothing to do
        }
        mDialogDefaultFileMissed = builder.create()
        mDialogDefaultFileMissed!!.setCanceledOnTouchOutside(false)
        mDialogDefaultFileMissed!!.show()
    }

    /**
     * Start monitoring (start process to set the timer)
     */
    private fun startMonitoring() {
        try {
            if (mTimer == null) {
                mTimer = Timer()
            }
            if (mTimerTask == null) {
                mTimerTask = object : TimerTask() {
                    override fun run() {
                        // Sent on the UI thread, which alone touches the log list and the pages
                        runOnUiThread { sendCommand(
                            CMD_READ_STATUS_AREA
                        ) }
                    }
                }
            }
            if (mTimer != null) {
                // The first read goes out at 0 ms, then one every mReadAreaPeriod ms.
                mTimer!!.schedule(mTimerTask, 0, mReadAreaPeriod)
            }
        } catch (ex: java.lang.Exception) {
            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_START_TIMER_ERROR, ex.message, SpecialAdapter.TYPE_ERROR)
        }
    }

    /**
     * Stop monitoring (stop processing to set timer)
     */
    private fun stopTimer() {
        try {
            if (mTimerTask != null) {
                // A cancelled TimerTask cannot be scheduled again, so both task and timer are
                // dropped and made anew on the next start.
                mTimerTask!!.cancel()
                mTimerTask = null
            }
            if (mTimer != null) {
                mTimer!!.purge()
                mTimer!!.cancel()
                mTimer = null
            }
        } catch (ex: java.lang.Exception) {
            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_STOP_TIMER_ERROR, ex.message, SpecialAdapter.TYPE_ERROR)
        }
    }

    /**
     * Connection recovery after communication is cut off
     */
    private fun startReconnect() {
        try {
            if (mTimer == null) {
                mTimer = Timer()
            }
            if (mTimerTask == null) {
                mTimerTask = object : TimerTask() {
                    override fun run() {
                        runOnUiThread { autoConnect() }
                    }
                }
            }
            // The first try waits 10 s when an address is known. With none it runs at once, so the
            // device list opens immediately. It then repeats every 5 s. Callers stop the
            // monitoring timer first, so a fresh reconnect task is created here.
            var delay: Long = RECONNECT_DELAY.toLong()
            if (mConnectedDeviceAddress != null) {
                if (mConnectedDeviceAddress!!.length == 0) {
                    delay = 0
                }
            } else {
                delay = 0
            }
            if (mTimer != null) {
                mTimer!!.schedule(mTimerTask, delay, RECONNECT_PERIOD)
            }
        } catch (ex: java.lang.Exception) {
            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_RECONNECT_ERROR, ex.message, SpecialAdapter.TYPE_ERROR)
        }
    }

    /**
     * 画面値でのmACの各値を書き換え
     *
     * @return Whether values were changed or not (true if changed)
     */
    fun setACContext(): Boolean {
        // Returns true when at least one field of mACC differed from the screen and was
        // overwritten.
        var isSendReadRequired = false
        if (mACC == null) {
            return false
        }
        val acc = mACC!!
        // Only pages whose view exists are read, so a page that has not been created leaves its
        // fields untouched.
        if (mSettingFragment?.view != null) {
            // Set from setting screen
            var points = mSettingFragment!!.posSettingBar.getPoints()
            // Bar points 0..4 map to s1, s2, s3, s5 and s6 in that order; there is no s4 point.
            var workSrc = points[0].value
            if (acc.s1pos != workSrc) {
                acc.s1pos = workSrc
                isSendReadRequired = true
            }
            workSrc = points[1].value
            if (acc.s2pos != workSrc) {
                acc.s2pos = workSrc
                isSendReadRequired = true
            }
            workSrc = points[2].value
            if (acc.s3pos != workSrc) {
                acc.s3pos = workSrc
                isSendReadRequired = true
            }
            workSrc = points[3].value
            if (acc.s5pos != workSrc) {
                acc.s5pos = workSrc
                isSendReadRequired = true
            }
            workSrc = points[4].value
            if (acc.s6pos != workSrc) {
                acc.s6pos = workSrc
                isSendReadRequired = true
            }
            points = mSettingFragment!!.spdSettingBar.getPoints()
            // Speed point 0 is not read. Points 1..3 are stored times 10, so a point value of 350
            // becomes 3500.
            workSrc = points[1].value * 10
            if (acc.revL != workSrc) {
                acc.revL = workSrc
                isSendReadRequired = true
            }
            workSrc = points[2].value * 10
            if (acc.revH != workSrc) {
                acc.revH = workSrc
                isSendReadRequired = true
            }
            workSrc = points[3].value * 10 // Point value converted to setting value (x10)
            if (acc.revB != workSrc) {
                acc.revB = workSrc
                isSendReadRequired = true
            }
            // toInt throws NumberFormatException on empty or non-numeric text, and it is not
            // caught here.
            workSrc = mSettingFragment!!.motorSpeedPressText.text.toString().toInt()
            if (acc.motorSpeedPress != workSrc) {
                acc.motorSpeedPress = workSrc
                isSendReadRequired = true
            }
            workSrc = mSettingFragment!!.motorSpeedReleaseText.text.toString().toInt()
            if (acc.motorSpeedRelease != workSrc) {
                acc.motorSpeedRelease = workSrc
                isSendReadRequired = true
            }
            workSrc = mSettingFragment!!.refVehicleSpeedText.text.toString().toInt()
            if (acc.refVehicleSpeed != workSrc) {
                acc.refVehicleSpeed = workSrc
                isSendReadRequired = true
            }
            workSrc = mSettingFragment!!.accelRaiseRateText.text.toString().toInt()
            if (acc.accelRaiseRate != workSrc) {
                acc.accelRaiseRate = workSrc
                isSendReadRequired = true
            }
            workSrc = mSettingFragment!!.motorAccMiddleText.text.toString().toInt()
            if (acc.motorAccMiddle != workSrc) {
                acc.motorAccMiddle = workSrc
                isSendReadRequired = true
            }
            workSrc = mSettingFragment!!.motorAccLowText.text.toString().toInt()
            if (acc.motorAccLow != workSrc) {
                acc.motorAccLow = workSrc
                isSendReadRequired = true
            }
        }
        if (mMakersFragment?.view != null) {
            // For communication maker constants
            var workSrc = mMakersFragment!!.motorGain1Text.text.toString().toInt()
            if (acc.motorGain1 != workSrc) {
                acc.motorGain1 = workSrc
                isSendReadRequired = true
            }
            workSrc = mMakersFragment!!.motorGain2Text.text.toString().toInt()
            if (acc.motorGain2 != workSrc) {
                acc.motorGain2 = workSrc
                isSendReadRequired = true
            }
            workSrc = mMakersFragment!!.motorGain3Text.text.toString().toInt()
            if (acc.motorGain3 != workSrc) {
                acc.motorGain3 = workSrc
                isSendReadRequired = true
            }
            workSrc = mMakersFragment!!.motorGain5Text.text.toString().toInt()
            if (acc.motorGain5 != workSrc) {
                acc.motorGain5 = workSrc
                isSendReadRequired = true
            }
            workSrc = mMakersFragment!!.motorGain6Text.text.toString().toInt()
            if (acc.motorGain6 != workSrc) {
                acc.motorGain6 = workSrc
                isSendReadRequired = true
            }
            workSrc = mMakersFragment!!.deadZoneText.text.toString().toInt()
            if (acc.motorDeadZone != workSrc) {
                acc.motorDeadZone = workSrc
                isSendReadRequired = true
            }
        }
        return isSendReadRequired
    }

    /**
     * Reflecting the value of mACC in all the screen information
     */
    fun resetBaseParamAll() {
        // Reset all screen values from mACC by resetBaseParam() of each Fragment class
        mIsFileLoaded = true
        // mIsFileLoaded is true only while the three resets run. An exception in one of them
        // leaves it true.
        mMonitorFragment?.resetBaseParam()
        mSettingFragment?.resetBaseParam()
        mMakersFragment?.resetBaseParam()
        mIsFileLoaded = false
    }

    /**
     * Hide the soft keyboard
     */
    fun closeSoftKeyboard() {
        val view = currentFocus

        // Only when a view has focus
        if (view != null) {
            val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     *  Send the setting area of the edit target mode to Active Clutch
     */
    fun writeAreaCMD() {
        // Only an edit target that belongs to the current mode is sent. For example, Racing mode
        // with an ECO target sends nothing.
        if (mIsRacing) {
            if (mEditTargetSelected == MODE_RACING_AUTO) {
                sendCommand(
                    CMD_WRITE_SETTING_AREA_MAIN
                )
            } else if (mEditTargetSelected == MODE_RACING_LAUNCH) {
                sendCommand(
                    CMD_WRITE_SETTING_AREA_SUB
                )
            }
        } else {
            if (mEditTargetSelected == MODE_ECO_AUTO) {
                sendCommand(
                    CMD_WRITE_SETTING_AREA_MAIN
                )
            } else if (mEditTargetSelected == MODE_ECO_LAUNCH) {
                sendCommand(
                    CMD_WRITE_SETTING_AREA_SUB
                )
            }
        }
    }

    /**
     * "1/2" cannot go through toFloat, so index 0 maps to 0.5f. Other entries parse directly, e.g.
     * index 3 gives 4.0f.
     */
    fun getEnginePulseCalParam(): Float {
        // Calculate pulse number
        return if (mEngineSpeedRateSelected == 0) {
            0.5f
        } else {
            mEnginePulse[mEngineSpeedRateSelected].toFloat()
        }
    }

    /**
     * Every entry is a plain number, e.g. index 5 gives 20.0f.
     */
    private fun getVehiclePulseCalParam(): Float {
        // Calculate pulse number
        return mVehiclePulse[mVehicleSpeedRateSelected].toFloat()
    }

    private fun setupConversation() {
        if(mIsBTAvailable) {
            mConversationService = BluetoothConversationService(mHandler)
        }
    }

    /**
     * Handle results of the device list and the Bluetooth enable request
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (DBG) Log.d(TAG, "onActivityResult $resultCode")
        when (requestCode) {
            REQUEST_CONNECT_DEVICE -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // A successful result must carry the device address extra, and the service
                    // must already exist.
                    val address = data!!.extras!!
                        .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS)!!
                    // Get the BluetoothDevice object
                    val device = mBluetoothAdapter.getRemoteDevice(address)
                    // Start a connection
                    mConversationService!!.connect(device)
                }
                // Closing the device list without a choice falls back to UI-only mode.
                Activity.RESULT_CANCELED ->
                    setUiMode()
            }
            REQUEST_ENABLE_BT ->                 // Whether Bluetooth was enabled
                if (resultCode == Activity.RESULT_OK) {
                    // Initialization environment
                    setupConversation()
                } else {
                    // Release because it is not possible to connect to BT
                    Log.d(TAG, "BT not enabled")
                    Toast.makeText(this, "Bluetooth was not enabled. Leaving Active Clutch.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            else -> {
            }
        }
        if (requestCode == REQUEST_CONNECT_DEVICE) {
            // Device list has been closed
            mDeviceListIntent = null
        }
    }

    /**
     * Log data for log view storage
     */
    val mLogsDataList: MutableList<Map<String, *>> = ArrayList()

    /**
     * Save communication log (addLog method)
     *
     * @param strTitle Log title
     * @param strText  Log text
     * @param type     Log category, one of SpecialAdapter's TYPE_ codes
     */
    private fun addLog(strTitle: String, strText: String?, type: Int) {
        val item: MutableMap<String, Any?> = HashMap() // Map to map
        item["ItemTitle"] = strTitle
        item["ItemText"] = strText
        item["ItemType"] = type // SpecialAdapter compares it with its Int codes

        // The newest entry is kept at index 0, and the log page is refreshed on every add.
        mLogsDataList.add(0, item) // Newest log first
        mLogsFragment?.resetBaseParam()
    }

    /**
     * Output that byte representation in ASCII from bytes data
     *
     * @param byteArray byte data
     * @return text
     */
    fun makeProtocolChars2String(byteArray: ByteArray?): String {
        var retVal = ""
        for (bVal in byteArray!!) {
            // Byte is signed, so values of 0x80 and up are negative and take the else branch. For
            // example, 0x41 is appended as "A", and 0x02 as a space followed by its toHex text.
            if (0x20 <= bVal && bVal < 0x7f) {
                // Printable ASCII characters
                retVal += bVal.toInt().toChar()
            } else {
                retVal += when (bVal) {
                    0x20.toByte() -> {
                        "STX"
                    }
                    0x30.toByte() -> {
                        " ETX"
                    }
                    else -> {
                        " " + BluetoothConversationService.toHex(bVal)
                    }
                }
            }
        }
        return retVal
    }

    /**
     * Handler for messages from the Bluetooth conversation service
     */
    private val mHandler: Handler = object : Handler() {

        // Handler() takes the looper of the thread that creates it. This property is built with
        // the activity on the UI thread.
        override fun handleMessage(msg: Message) {
            // After onStop nulls the service, and in UI-only mode, every message is dropped. That
            // includes failures, so no reconnect timer is started then.
            if (mConversationService == null) return
            when (msg.what) {
                STATE_CHANGE -> {
                    if (DBG) Log.i(TAG, "MESSAGE_STATE_CHANGE: ${msg.arg1}")

                    // Any state other than these three changes nothing.
                    when (msg.arg1) {
                        BluetoothConversationService.STATE_NONE -> {
                            if (mProgressDialog != null && mProgressDialog!!.isShowing) {
                                mProgressDialog!!.cancel()
                            }

                            mMonitorFragment?.setSlipButtonEnable(false)
                            mSettingFragment?.setSaveBtnEnable(false)
                        }

                        // Each connecting state makes a new non-cancelable dialog and replaces the
                        // reference. It is closed again when idle or connected.
                        BluetoothConversationService.STATE_CONNECTING -> {
                            // Connecting
                            mProgressDialog = ProgressDialog.show(
                                this@MainActivity, "",
                                this@MainActivity.resources
                                    .getText(R.string.connecting).toString(),
                                false
                            )

                            // Log save
                            val msgDevicename = msg.data.getString(DATA_NAME)
                            addLog(
                                SimpleDateFormat(
                                    "hh:mm:ss.SS", Locale.JAPAN
                                ).format(Date()) + LOG_CONNECTING, "Device Name : " + msgDevicename + " version : 1.3.11.1", SpecialAdapter.TYPE_COMMUNICATE
                            )
                        }

                        BluetoothConversationService.STATE_CONNECTED -> {
                            // Connected
                            if (mProgressDialog != null && mProgressDialog!!.isShowing) {
                                mProgressDialog!!.cancel()
                            }

                            // The name and address come from MESSAGE_DEVICE_NAME. If that message
                            // arrives after this state, the toast, the log and the saved
                            // properties carry the previous device.
                            Toast.makeText(applicationContext, "Connection is successful: $mConnectedDeviceName($mConnectedDeviceAddress)", Toast.LENGTH_LONG).show()

                            // Log save
                            addLog(
                                SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CONNECTED,
                                "Device Name : " + mConnectedDeviceName + "(" + mConnectedDeviceAddress + ")",
                                SpecialAdapter.TYPE_COMMUNICATE
                            )

                            // Save properties (last connected device)
                            saveProperties()
                            // The 500 ms sleep below blocks the thread this Handler runs on, which
                            // is the UI thread. Any read commands go out after it.
                            mIsEnable = true // Enable control unit

                            // Allow monitoring activation control / reading
                            mMonitorFragment?.setSlipButtonEnable(mIsEnable)

                            // Allow default setting button / write button
                            mSettingFragment?.setSaveBtnEnable(mIsEnable)

                            // Wait 500 ms
                            SystemClock.sleep(500)

                            // Get the default setting if the selected user file does not exist
                            if (mIsStart) {
                                // This needs mUserFileSelected in 0..3, since only those indexes
                                // have a map entry. mIsStart is a constant true.
                                if (!mFileExistMap[mUserFileSelected]!!) {
                                    getDefaultSetting()
                                }
                            }

                            if (mViewPager.currentItem == MONITOR_FRAGMENT) {
                                // Start monitoring if monitoring screen
                                stopTimer()
                                startMonitoring()
                                resetBaseParamAll()
                                setACC()
                            }
                        }
                    }
                }


                MESSAGE_DEVICE_NAME -> {
                    // Save the connected device name
                    mConnectedDeviceName = msg.data.getString(DEVICE_NAME)
                    // This must arrive before the connected state for the toast and the saved
                    // properties to show this device.
                    mConnectedDeviceAddress = msg.data.getString(DEVICE_ADDRESS)
                }

                RECEIVED_MESSAGE -> {
                    val buffer = msg.data.getByteArray(DATA_NAME)
                    // Frame length decides the meaning. 48 bytes is a status area and 108 bytes is
                    // a setting area. Any other length is only written to the log below.
                    if (buffer!!.size == 48) {
                        // 48 bytes: status area (monitor information)
                        val controlMode = buffer[36] * 0x1000 + buffer[37] * 0x100 + buffer[38] * 0x10 + buffer[39] // buffer[36 ~ 39]: control mode
                        // Only the Auto/Launch half comes from the frame; the ECO/Racing half
                        // comes from mIsRacing. 0 or 4 selects Auto, 1 selects Launch, and any
                        // other value falls to ECO Auto even in Racing mode.
                        val tMode = when (controlMode) {
                            0, 4 -> if (!mIsRacing) MODE_ECO_AUTO else MODE_RACING_AUTO
                            1 -> if (mIsRacing) MODE_RACING_LAUNCH else MODE_ECO_LAUNCH
                            else -> MODE_ECO_AUTO
                        }
                        // mACC is re-pointed before setReadArea, so the status is stored on the
                        // context of the mode the device reports.
                        if (mEditTargetSelected != tMode) {
                            mEditTargetSelected = tMode
                            setACC()
                            resetBaseParamAll()
                        }
                        // Once setACC has run, mACC refers to one of the four pattern contexts, so
                        // setReadArea writes the status into that pattern's object.
                        val acc = mACC ?: return

                        // Store the received status
                        acc.setReadArea(
                            buffer,
                            getEnginePulseCalParam(),
                            getVehiclePulseCalParam()
                        )

                        // Reflect on the monitor screen
                        mMonitorFragment?.setStatus()

                        // Monitoring if monitoring screen
                        if (mViewPager.currentItem == MONITOR_FRAGMENT) {
                            // The restart schedules with zero delay, so on the monitor page each
                            // status reply sends the next read at once. Reads then follow the
                            // replies rather than waiting a full mReadAreaPeriod.
                            stopTimer()
                            startMonitoring()
                        }

                        // Every status frame re-selects mACC and refreshes all pages. This only
                        // happens once a settings file or the default has been loaded.
                        applyACCIfReady(true)
                    } else if (buffer.size == 108) {
                        // 108 bytes: setting area
                        if (mIsGetMain) {
                            // Main (Auto)
                            if (mIsRacing) {
                                accRacingAuto?.setWriteArea(
                                    buffer,
                                    getEnginePulseCalParam(),
                                    getVehiclePulseCalParam()
                                )
                            } else {
                                accEcoAuto?.setWriteArea(
                                    buffer,
                                    getEnginePulseCalParam(),
                                    getVehiclePulseCalParam()
                                )
                            }
                            // The next 108-byte frame will be stored as Sub. This relies on
                            // replies arriving in the order getDefaultSetting sends the requests,
                            // Main first.
                            mIsGetMain = false
                        } else {
                            // Sub (Launch)
                            if (mIsRacing) {
                                accRacingLaunch?.setWriteArea(
                                    buffer,
                                    getEnginePulseCalParam(),
                                    getVehiclePulseCalParam()
                                )
                            } else {
                                accEcoLaunch?.setWriteArea(
                                    buffer,
                                    getEnginePulseCalParam(),
                                    getVehiclePulseCalParam()
                                )
                            }
                            // Returning to true marks the Main/Sub pair as complete, so the block
                            // below runs.
                            mIsGetMain = true
                        }
                        // This is true here only right after a Sub frame, that is, once both
                        // setting areas of the pair are in.
                        if (mIsGetMain) {
                            // Both Main and Sub have been received
                            for (i in 0..3) {
                                // Every index 0..3 must have an entry; getInputStream fills them
                                // during the reads in onCreate. A missing user file is created
                                // from the current mode's Auto/Launch contexts, which are copied
                                // into both the ECO and the Racing slots.
                                if (!mFileExistMap[i]!!) {
                                    // User file does not exist
                                    saveDefaultSettingToFile(i)
                                    if (mUserFileSelected == i) {
                                        // Read the created file
                                        readUserSetting(mUserFileSelected)
                                    }

                                    // The entry is set to true even when the save above failed, so
                                    // the same file is not regenerated on the next pair.
                                    mFileExistMap.remove(i)
                                    mFileExistMap[i] = true
                                }
                            }

                            applyACCIfReady(true)

                            resetBaseParamAll()

                            // Write default setting
                            val xml = getXML(mUserFileSelected, true)
                            // For the selected index, getXML uses the in-memory contexts with the
                            // default pattern name. The result goes to the app-private default
                            // file, which getDefaultInputStream reads first.
                            saveDefaultSetting(xml)

                            if (mIsGetMain) {
                                Toast.makeText(
                                    applicationContext,
                                    "Successful get Default Setting ",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    // Log save
                    addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_RECEIVE, makeProtocolChars2String(buffer), SpecialAdapter.TYPE_RECEIVE)
                }

                RECEIVED_ACK -> {
                    Toast.makeText(applicationContext, "正常応答がありました", Toast.LENGTH_SHORT).show()

                    // Log save
                    addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_RECEIVE, LOG_CMD_ACK, SpecialAdapter.TYPE_RECEIVE)
                }

                SEND_MESSAGE -> {
                    // Log save
                    when (msg.data.getInt(CMD_TYPE)) {
                        CMD_READ_STATUS_AREA -> addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_SEND, LOG_CMD_READ_STATUS_AREA, SpecialAdapter.TYPE_SEND)

                        CMD_READ_SETTING_AREA_MAIN -> {
                            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_SEND, LOG_CMD_READ_SETTING_AREA_MAIN, SpecialAdapter.TYPE_SEND)
                        }

                        CMD_READ_SETTING_AREA_SUB -> {
                            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_SEND, LOG_CMD_READ_SETTING_AREA_SUB, SpecialAdapter.TYPE_SEND)
                        }

                        CMD_WRITE_SETTING_AREA_MAIN ->
                            addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_SEND, LOG_CMD_WRITE_SETTING_AREA_MAIN, SpecialAdapter.TYPE_SEND)

                        CMD_WRITE_SETTING_AREA_SUB -> addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_SEND, LOG_CMD_WRITE_SETTING_AREA_SUB, SpecialAdapter.TYPE_SEND)

                        CMD_POSITION_RESET -> addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_SEND, LOG_CMD_S_POS_ADJUST_RESET, SpecialAdapter.TYPE_SEND)
                        CMD_WRITE_TO_FLASH -> addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_SEND, LOG_CMD_WRITE_FLASH, SpecialAdapter.TYPE_SEND)
                        CMD_S_POS_ORDER -> addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_SEND, LOG_CMD_S_POS_ORDER, SpecialAdapter.TYPE_SEND)
                    }
                }

                // mIsClosed is set in onStop and cleared in onResume, so a failure reported while
                // stopped neither toasts nor retries.
                CONNECTION_FAILED ->                     // If failure of connection
                    if (!mIsClosed) {
                        Toast.makeText(applicationContext, "FAIL Connect to Controller", Toast.LENGTH_SHORT).show()

                        // Log save
                        val msgFailInfo = msg.data.getString(
                            DATA_NAME
                        )
                        addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CONNECT_ERROR, msgFailInfo, SpecialAdapter.TYPE_ERROR)
                        mIsEnable = false // Disable control unit

                        // Prohibition of monitoring activation / reading control
                        mMonitorFragment?.setSlipButtonEnable(mIsEnable)

                        // Prohibition of saving default settings / write button
                        mSettingFragment?.setSaveBtnEnable(mIsEnable)

                        // Timer Down
                        stopTimer()

                        // Start retry timer
                        startReconnect()
                    }

                CONNECTION_LOST ->                     // Communication lost
                    if (!mIsClosed) {
                        Toast.makeText(applicationContext, "LOST Connect to Controller", Toast.LENGTH_SHORT).show()

                        // Log save
                        val msgLostInfo = msg.data.getString(DATA_NAME)
                        addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CONNECT_ERROR, msgLostInfo, SpecialAdapter.TYPE_ERROR)
                        mIsEnable = false // Disable control unit

                        // Prohibition of monitoring activation / reading control
                        mMonitorFragment?.setSlipButtonEnable(mIsEnable)

                        // Prohibition of saving default settings / write button
                        mSettingFragment?.setSaveBtnEnable(mIsEnable)

                        // Timer Down
                        stopTimer()

                        // Start retry timer
                        startReconnect()
                    }

                BT_DISCONNECT -> {
                    // Disconnected (timeout)
                    Toast.makeText(applicationContext, "DIS Connect to Controller", Toast.LENGTH_SHORT).show()

                    // Log save
                    addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_CMD_TIMEOUT, "", SpecialAdapter.TYPE_ERROR)
                    mIsEnable = false // Disable control unit

                    // Prohibition of monitoring activation / reading control
                    mMonitorFragment?.setSlipButtonEnable(mIsEnable)

                    // Prohibition of saving default settings / write button
                    mSettingFragment?.setSaveBtnEnable(mIsEnable)

                    // Timer Down
                    stopTimer()

                    // Start retry timer
                    startReconnect()
                }
            }
        }
    }

    /**
     * Send a command to Active Clutch
     */

    fun sendCommand(cmdCode: Int) {
        // Only when Bluetooth is available
        if (mIsBTAvailable) {
            // Service is not set
            if (mConversationService == null) return
            // The empty branch means nothing is sent and nothing is logged unless the service is
            // connected.
            if (mConversationService == null // Service is null or state is not connected
                || mConversationService!!.state != BluetoothConversationService.STATE_CONNECTED
            ) {
            } else {
                // Each branch returns after a successful send. Control leaves the when only after
                // a caught exception and then reaches the error log. Unknown codes return
                // silently.
                when (cmdCode) {
                    CMD_READ_STATUS_AREA ->  // Command code for reading status area information
                        try {
                            mConversationService?.sendGetReadArea()
                            return
                        } catch (ignore: Exception) {
                        }
                    CMD_READ_SETTING_AREA_MAIN ->                         // CMD_READ_SETTING_AREA_MAIN Command code of setting area information
                        try {
                            mConversationService?.sendGetWriteArea(0)
                            return
                        } catch (ignore: Exception) {
                        }
                    CMD_READ_SETTING_AREA_SUB ->                         // CMD_READ_SETTING_AREA_SUB Command code of setting area information
                        try {
                            mConversationService?.sendGetWriteArea(1)
                            return
                        } catch (ignore: Exception) {
                        }
                    CMD_WRITE_SETTING_AREA_MAIN ->                         // Command code and data for writing setting area information
                        try {
                            if (accRacingAuto == null) {
                                return
                            }
                            if (mIsRacing) {
                                // Area 0 (Main) carries the Auto context of the current mode, and
                                // area 1 carries the Launch context. mIsRacing picks Racing or
                                // ECO.
                                if (mConversationService != null) mConversationService!!.sendSetWriteArea(
                                    0,
                                    accRacingAuto!!.getWriteArea(
                                        getEnginePulseCalParam(),
                                        getVehiclePulseCalParam()
                                    )
                                )
                            } else {
                                if (mConversationService != null) mConversationService!!.sendSetWriteArea(
                                    0,
                                    accEcoAuto!!.getWriteArea(
                                        getEnginePulseCalParam(),
                                        getVehiclePulseCalParam()
                                    )
                                )
                            }
                            return
                        } catch (ignore: Exception) {
                        }
                    CMD_WRITE_SETTING_AREA_SUB ->                         // Command code and data for writing setting area information
                        try {
                            if (accRacingLaunch == null) {
                                return
                            }
                            if (mIsRacing) {
                                if (mConversationService != null) mConversationService!!.sendSetWriteArea(
                                    1,
                                    accRacingLaunch!!.getWriteArea(
                                        getEnginePulseCalParam(),
                                        getVehiclePulseCalParam()
                                    )
                                )
                            } else {
                                if (mConversationService != null) mConversationService!!.sendSetWriteArea(
                                    1,
                                    accEcoLaunch!!.getWriteArea(
                                        getEnginePulseCalParam(),
                                        getVehiclePulseCalParam()
                                    )
                                )
                            }
                            return
                        } catch (ignore: Exception) {
                        }
                    CMD_POSITION_RESET          // Position reset command code
                    -> try {
                        mConversationService?.sendPositionReset()
                        return
                    } catch (ignore: Exception) {
                    }
                    CMD_WRITE_TO_FLASH          // Write to flash command code
                    -> try {
                        mConversationService?.sendWriteToFlash()
                        return
                    } catch (ignore: Exception) {
                    }
                    CMD_S_POS_ORDER -> try {
                        // A null mACC throws here, is caught and is logged as a send error.
                        mConversationService?.sendSetPosition(mACC!!.setPosition)
                        return
                    } catch (ignore: Exception) {
                    }
                    else -> return
                }

                // Reached only when sending failed
                // Log save
                addLog(SimpleDateFormat("hh:mm:ss.SS", Locale.JAPAN).format(Date()) + LOG_SEND_CMD_ERROR, "CMD Code: $cmdCode", SpecialAdapter.TYPE_ERROR)
            }
        }
    }

    // Notify that the SD card is not ready
    inner class SDCardReceiver : BroadcastReceiver() {
        /**
         * This only shows a toast; it does not stop any work.
         */
        override fun onReceive(context: Context, intent: Intent) {
            Toast.makeText(applicationContext, "SDCard is not ready", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "Active Clutch"
        private const val DBG = true

        // Standard screen resolution [px]
        private const val STANDARD_WIDTH = 480
        private const val STANDARD_HEIGHT = 800

        /**
         * Page indices
         */
        private const val MONITOR_FRAGMENT = 0
        private const val SETTING_FRAGMENT = 1
        private const val MAKERS_FRAGMENT = 2
        private const val LOGS_FRAGMENT = 3
        private const val REQUEST_CONNECT_DEVICE = 1 // Request from BT-related activities
        private const val REQUEST_ENABLE_BT = 2 // Request from BT-related activities
        const val STATE_CHANGE = 1 // Internal message
        const val MESSAGE_DEVICE_NAME = 2 // Internal message
        const val DEVICE_NAME = "device_name" // Internal message data label
        const val DEVICE_ADDRESS = "device_address" // Internal message data label
        const val CONNECTION_FAILED = -1 // Internal message
        const val CONNECTION_LOST = -2 // Internal message
        const val RECEIVED_MESSAGE = 4 // Internal message
        const val RECEIVED_ACK = 5 // Internal message
        const val SEND_MESSAGE = 8 // Internal message
        const val BT_DISCONNECT = -7 // Internal message
        const val DATA_NAME = "data_name" // Internal message data label
        const val CMD_TYPE = "cmd_type" // Order data label
        const val CMD_Content = "cmd_content" // Order data label

        // Command codes
        const val CMD_READ_STATUS_AREA = 0 // Command code for reading status area information
        const val CMD_READ_SETTING_AREA_MAIN = 1 // Command code of setting area information
        const val CMD_READ_SETTING_AREA_SUB = 2 // Command code of setting area information
        const val CMD_WRITE_SETTING_AREA_MAIN = 3 // Command code and data for writing setting area information(auto)
        const val CMD_WRITE_SETTING_AREA_SUB = 4 // Command code and data for writing setting area information(Launch)
        const val CMD_POSITION_RESET = 5    // Position reset command code
        const val CMD_WRITE_TO_FLASH = 6    // Flash command code
        const val CMD_S_POS_ORDER = 7       // Reference position order command code

        // Reconnect timer timing [ms]
        private const val RECONNECT_DELAY = 10000 // 10 seconds
        /**
         * After the first try, reconnect attempts repeat at this period until the timer is
         * stopped.
         */
        private const val RECONNECT_PERIOD: Long = 5000 // 5 seconds
        const val LOG_CMD_READ_STATUS_AREA = " Read Status Area info CMD"
        const val LOG_CMD_READ_SETTING_AREA_MAIN = " Read Setting Area info CMD(Main)"
        const val LOG_CMD_READ_SETTING_AREA_SUB = " Read Setting Area info CMD(Sub)"
        private const val LOG_CMD_ACK = " ACK"
        private const val LOG_CMD_VEHICLE_SPEED = " Ref Vehicle Speed Special LOG"
        const val LOG_CMD_WRITE_SETTING_AREA_MAIN = " Write Setting Area info CMD(Main)"
        const val LOG_CMD_WRITE_SETTING_AREA_SUB = " Write Setting Area info CMD(Sub)"
        const val LOG_CMD_S_POS_ADJUST_RESET = " S Pos Adjust Reset CMD"
        const val LOG_CMD_WRITE_FLASH = " Write Flash CMD"
        const val LOG_CMD_S_POS_ORDER = " S Pos Order CMD"
        private const val LOG_CMD_SEND = " CMD SEND"
        private const val LOG_CMD_TIMEOUT = " TimeOut"
        private const val LOG_CMD_RECEIVE = " CMD Received"
        const val LOG_CONNECTED = " Connect Success"

        const val LOG_CONNECTING = " Connecting"
        const val LOG_SEND_CMD_ERROR = " Send CMD Error"
        const val LOG_CONNECT_ERROR = " Connect Error"
        const val LOG_START_TIMER_ERROR = " Start Timer Error"
        const val LOG_VIEW_ERROR = "View model failed"
        const val LOG_STOP_TIMER_ERROR = " Stop Timer Error"
        const val LOG_RECONNECT_ERROR = " Reconnect Error"
        const val LOG_PROP_SAVE_ERROR = " Properties Save Error"
        const val LOG_READ_USER_SETTING_ERROR = " Read User Setting Error"
        const val LOG_WRITE_USER_SETTING_ERROR = " Write User Setting Error"
        const val LOG_SAVE_DEFAULT_SETTING_ERROR = " Save Default Setting Error"

        // Edit target modes
        private const val MODE_ECO_AUTO = 0 // ECO mode: Auto pattern
        private const val MODE_ECO_LAUNCH = 1 // ECO mode: Launch pattern
        private const val MODE_RACING_AUTO = 2 // Racing mode: Auto pattern
        private const val MODE_RACING_LAUNCH = 3 // Racing mode: Launch pattern

        private const val REQUEST_CODE_STORAGE_PERMISSION = 1
        /**
         * Set in onCreate, so it refers to the most recently created activity.
         */
        lateinit var instance: MainActivity
            private set
    }
}
