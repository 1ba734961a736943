/*
 * Shows the phone's paired Bluetooth devices in a list and returns the address of the device the
 * user taps to the caller as the activity result. onCreate first sets a cancelled result. It then
 * asks for the connect and scan permissions, one per request, and fills the list from the
 * adapter's bonded devices only once connect is granted. Granting connect recreates the screen, so
 * the list is read again and the scan request follows. Only entries whose name contains
 * ActiveClutch can be tapped, and onDestroy cancels discovery when allowed and unregisters the
 * broadcast receiver set up in onCreate.
 */
package dfr.activeclutch

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class DeviceListActivity : Activity() {


    /**
     * Null until onCreate reads it from the BluetoothManager, and null for good when the phone has
     * no Bluetooth adapter.
     */
    private var mBtAdapter: BluetoothAdapter? = null
    /**
     * lateinit, and assigned only on the path where bonded devices are read, so any other use must
     * come after that path has run.
     */
    private lateinit var mPairedDevicesArrayAdapter: DeviceListAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.device_list)

        // Cancelled is the default result, so every exit other than a list tap, including the mode
        // button, reports no device to the caller.
        setResult(Activity.RESULT_CANCELED)

        val uiButton = findViewById<Button>(R.id.button_ui_mode)
        uiButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED, null)
            finish()
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // The same receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroy removes both.
        registerReceiver(mReceiver, filter)

        val discoveryFinishedFilter = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        registerReceiver(mReceiver, discoveryFinishedFilter)

        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        mBtAdapter = bluetoothManager.adapter

        // One permission is asked for at a time, as a second request sent while the first is
        // pending would be refused; the scan permission is asked for once the connect permission
        // is granted.
        val connectGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        if(!connectGranted) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                REQUEST_CODE_BLUETOOTH_PERMISSION
            )
        } else if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_SCAN),
                REQUEST_CODE_BLUETOOTH_PERMISSION
            )
        }

        // bondedDevices needs the connect permission: without it the list stays unset until the
        // grant, when the screen is made again. If the adapter is null the list stays unset and
        // unwired.
        val pairedDevices = if (connectGranted) mBtAdapter?.bondedDevices else null
        if (pairedDevices != null) {
            mPairedDevicesArrayAdapter = DeviceListAdapter(this, pairedDevices.toList())

            val pairedListView = findViewById<ListView>(R.id.paired_devices)
            pairedListView.adapter = mPairedDevicesArrayAdapter
            // The click listener is attached only here, where pairedDevices is non-null and so
            // mBtAdapter is too, which is what the !! in the listener relies on.
            pairedListView.onItemClickListener = mDeviceClickListener
        }

        // Touches outside the window do not close the activity, so it is left through the mode
        // button or a list tap.
        setFinishOnTouchOutside(false)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_BLUETOOTH_PERMISSION) {
            // Each request carries one permission, so index 0 is that permission's outcome; an
            // empty result array counts as denied.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Bluetooth permission is required for this feature.", Toast.LENGTH_SHORT).show()
            }
            if (permissions.contains(Manifest.permission.BLUETOOTH_CONNECT) && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // The list is read again, and the scan permission asked for, now that connect is granted
                recreate()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    class DeviceListAdapter(context: Context, devices: List<BluetoothDevice>) :
        ArrayAdapter<BluetoothDevice>(context, 0, devices) {

        /**
         * A row is clickable only when the device name contains ActiveClutch; a null name or any
         * other name returns false.
         */
        override fun isEnabled(position: Int): Boolean {
            val device = getItem(position)
            val deviceName: String? = device?.name
            if (deviceName != null) {
                if (deviceName.contains("ActiveClutch")) {
                    return true
                }
            }
            return false
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // 項目ビューを取得
            val device = getItem(position)
            // Reuses a recycled row when the list passes one, else inflates device_name; colours
            // are set on every call because a reused row keeps the previous device's colours.
            val view = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.device_name, parent, false)

            val deviceNameTextView = view.findViewById<TextView>(R.id.device_name)
            val deviceAddressTextView = view.findViewById<TextView>(R.id.device_address)

            // データをセット
            deviceNameTextView.text = device?.name
            deviceAddressTextView.text = "[${device?.address}]"
            // ActiveClutch 機器は背景色を変えて表示する
            if (device?.name?.contains("ActiveClutch") == true) {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.mark_normal_dark))
                deviceNameTextView.setTextColor(Color.WHITE);
            } else {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.lightglay));
                deviceNameTextView.setTextColor(Color.WHITE);
            }
            return view
        }
    }

    private val mDeviceClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
        // Discovery runs only with the scan permission, and cancelling it needs that permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            mBtAdapter!!.cancelDiscovery()
        }
        // The tapped device's address goes back under EXTRA_DEVICE_ADDRESS with RESULT_OK.
        val info = (adapterView.getItemAtPosition(position) as BluetoothDevice)
        val intent = Intent()
        intent.putExtra(EXTRA_DEVICE_ADDRESS, info.address)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // ACTION_FOUND broadcasts also arrive here but are not acted on; only the end of
            // discovery sets the title.
            val action = intent.action
            // if discovery is finished, change the Activity title
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                setTitle(R.string.select_device)
            }
        }
    }

    // 戻るキーでは閉じない
    override fun onBackPressed() {

    }

    override fun onDestroy() {
        super.onDestroy()

        // The null check comes first because onCreate may leave the adapter null, and cancelling
        // discovery needs the scan permission.
        if (mBtAdapter != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            mBtAdapter!!.cancelDiscovery()
        }

        this.unregisterReceiver(mReceiver)
    }

    companion object {
        /**
         * Key under which the chosen device's address is put in the result intent.
         */
        var EXTRA_DEVICE_ADDRESS = "device_address"
        /**
         * Shared by both permission requests, so onRequestPermissionsResult tells them apart by
         * the permissions array, not the code.
         */
        private const val REQUEST_CODE_BLUETOOTH_PERMISSION = 1

    }
}
