/*
 * Runs an outgoing Bluetooth RFCOMM link to one device and frames the commands and replies
 * exchanged over it. connect() starts a ConnectivityThread that opens the socket away from the
 * caller's thread and hands it to connected(). connected() starts a CommunicationThread that polls
 * the input stream and posts decoded frames, ACKs and echoes of sent commands to the Handler.
 * State changes, failures and losses also reach the Handler as Messages, and state moves NONE →
 * CONNECTING → CONNECTED, returning to NONE through stop() or start(). The send* builders reach
 * the wire only while state is CONNECTED.
 */
package dfr.activeclutch.interfaces

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ActivityCompat
import dfr.activeclutch.MainActivity
import dfr.activeclutch.interfaces.CommandUnit.Companion.CMDTYPE_READ_SETTING_AREA_MAIN
import dfr.activeclutch.interfaces.CommandUnit.Companion.CMDTYPE_READ_SETTING_AREA_SUB
import dfr.activeclutch.interfaces.CommandUnit.Companion.CMDTYPE_READ_STATUS_AREA
import dfr.activeclutch.interfaces.CommandUnit.Companion.CMDTYPE_S_POS_ADJUST_RESET
import dfr.activeclutch.interfaces.CommandUnit.Companion.CMDTYPE_S_POS_ORDER
import dfr.activeclutch.interfaces.CommandUnit.Companion.CMDTYPE_WRITE_FLASH
import dfr.activeclutch.interfaces.CommandUnit.Companion.CMDTYPE_WRITE_SETTING_AREA_MAIN
import dfr.activeclutch.interfaces.CommandUnit.Companion.CMDTYPE_WRITE_SETTING_AREA_SUB
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * All results go out as Messages on mHandler, with MainActivity constants as their what codes and
 * bundle keys.
 */
class BluetoothConversationService(private val mHandler: Handler) {
    private var mCommunicationThread: CommunicationThread? = null
    private var mConnectivityThread: ConnectivityThread? = null
    /**
     * May be null on a device without Bluetooth; it is used only to cancel discovery before
     * connecting.
     */
    private val mAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Holds one of the STATE_* constants; only setState() changes it, and readyToSendCommand()
     * checks it before every send.
     */
    var state: Int = STATE_NONE
        private set

    /**
     * Records the new state and posts STATE_CHANGE with the state in arg1 and arg under DATA_NAME,
     * for example the device label while connecting.
     */
    private fun setState(state: Int, arg: String) {
        Log.d(TAG, "setState() ${this.state} -> $state")
        this.state = state
        // Give the new state to the Handler so the UI Activity can update
        val msg = mHandler.obtainMessage(MainActivity.STATE_CHANGE, state, -1).apply {
            setData(Bundle().apply { putString(MainActivity.DATA_NAME, arg) })
        }

        mHandler.sendMessage(msg)
    }

    /**
     * Stops both worker threads and returns to STATE_NONE; the failure paths in the threads call
     * it after reporting the error.
     */
    fun start() {
        Log.d(TAG, "start")
        // Cancel any thread attempting to make a connection
        mConnectivityThread?.cancel()
        mConnectivityThread = null
        // Cancel any thread currently running a connection
        mCommunicationThread?.cancel()
        mCommunicationThread = null
        setState(STATE_NONE,"")
    }

    fun connect(device: BluetoothDevice) {
        Log.d(TAG, "connect to: $device")

        // Cancel any thread attempting to make a connection
        if (this.state == STATE_CONNECTING) {
            mConnectivityThread?.cancel()
            mConnectivityThread = null
        }

        // Cancel any thread currently running a connection
        mCommunicationThread?.let {
            it.cancel()
            mCommunicationThread = null
        }
        // Connecting is set first: a connect that ends at once would otherwise be overwritten
        setState(STATE_CONNECTING, "${device.name}(${device.address})")
        // Start the thread to connect with the given device
        mConnectivityThread = ConnectivityThread(device).also {
            it.start()
        }
    }

    fun connected(socket: BluetoothSocket?, device: BluetoothDevice) {
        Log.d(TAG, "connected")

        mConnectivityThread?.let {
            it.cancel()
            mConnectivityThread = null
        }
        mCommunicationThread?.let {
            it.cancel()
            mCommunicationThread = null
        }
        // Start the thread to manage the connection and perform transmissions
        mCommunicationThread = CommunicationThread(socket).also {
            it.start()
        }
        // Send the name of the connected device back to the UI Activity
        val msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME).apply {
            val bundle = Bundle()
            // The return below is a non-local return out of connected(), so it also skips the
            // sendMessage and setState that follow.
            if (ActivityCompat.checkSelfPermission(
                    MainActivity.instance,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The name needs the connect permission; without it nothing is reported
                return
            }
            with(bundle) {
                putString(MainActivity.DEVICE_NAME, device.name)
                putString(MainActivity.DEVICE_ADDRESS, device.address)
            }
            setData(bundle)
        }
        mHandler.sendMessage(msg)
        setState(STATE_CONNECTED, "")
    }

    fun stop() {
        Log.d(TAG, "stop")
        mConnectivityThread?.let {
            it.cancel()
            mConnectivityThread = null
        }
        mCommunicationThread?.let {
            it.cancel()
            mCommunicationThread = null
        }
        setState(STATE_NONE,"")
    }

    /**
     * Fixed frame; its last byte is the XOR of the bytes between 0x02 and 0x03 (0x01 xor 0x00 =
     * 0x01), the same rule sendSetWriteArea computes.
     */
    fun sendGetReadArea() {
        readyToSendCommand(CommandUnit().apply {
            cmdType = CMDTYPE_READ_STATUS_AREA
            this.cmdContent = byteArrayOf(0x02, 0x01, 0x00, 0x03, 0x01)
        })
    }
    fun sendGetWriteArea(memorySide: Int) {
        val sendCommand =
            byteArrayOf(
                    0x02, 0x00, 0x00, 0x03, 0x00
                )
        // memorySide shifts both the area byte and the trailing check byte, so memorySide = 1
        // gives 02 00 01 03 01, where 0x00 xor 0x01 = 0x01.
        sendCommand[2] = (sendCommand[2] + memorySide).toByte()
        sendCommand[4] = (sendCommand[4] + memorySide).toByte()
        var cmd: CommandUnit = CommandUnit()
        // 0 tags the frame as a main-area read and 1 as a sub-area read; the bytes differ only by
        // memorySide.
        when (memorySide) {
            0 -> {
                cmd = CommandUnit(
                    CMDTYPE_READ_SETTING_AREA_MAIN,
                    sendCommand)
            }
            1 -> {
                cmd = CommandUnit(
                    CMDTYPE_READ_SETTING_AREA_SUB,
                    sendCommand)

            }
        }
        readyToSendCommand(cmd)
    }
    fun sendSetWriteArea(memorySide: Int, message: ByteArray) {
        var sendCommand1 =
            byteArrayOf(
                0x02,
                0x00,
                0x00
            )
        var sendCommand2 =
            byteArrayOf(
                0x03,
                0x00
            )
        sendCommand1[2] = (sendCommand1[2] + memorySide).toByte()
        // Each byte of message is overwritten in place by the ASCII code of its low four bits, so
        // the caller's array changes; the high four bits are dropped.
        var check_sum: Byte = 0x00
        for (cnt in message.indices) {
            val hexDigit = toHex(message[cnt])[0].code.toByte()
            check_sum = (check_sum.toInt() xor hexDigit.toInt()).toByte()
            message[cnt] = hexDigit
        }
        // The two header bytes after the start byte are folded in, so the check covers everything
        // between the start and end bytes, which the receive loop checks the same way.
        check_sum = (sendCommand1[1].toInt() xor check_sum.toInt()).toByte()
        check_sum = (sendCommand1[2].toInt() xor check_sum.toInt()).toByte()
        sendCommand2[1] = check_sum
        // Layout is 0x02, 0x00, memorySide, the digits, 0x03, check. Example: memorySide = 1 and
        // message = [0x0A] gives digit 'A' = 0x41, check 0x41 xor 0x00 xor 0x01 = 0x40, frame 02
        // 00 01 41 03 40.
        val sendCommand = ByteArray(
            sendCommand1.size
                    + message.size
                    + sendCommand2.size
        )
        System.arraycopy(sendCommand1, 0, sendCommand, 0, sendCommand1.size)
        System.arraycopy(message, 0, sendCommand, sendCommand1.size, message.size)
        System.arraycopy(sendCommand2, 0, sendCommand, sendCommand1.size + message.size, sendCommand2.size)

        var cmd: CommandUnit = CommandUnit()
        when (memorySide) {
            0 -> {
                cmd = CommandUnit(
                    CMDTYPE_WRITE_SETTING_AREA_MAIN,
                    sendCommand
                )
            }
            1 -> {
                cmd = CommandUnit(
                    CMDTYPE_WRITE_SETTING_AREA_SUB,
                    sendCommand)
            }
        }
        readyToSendCommand(cmd)

    }

    /**
     * Fixed frame; its check byte follows the same XOR rule, 0x01 xor 0x01 = 0x00.
     */
    fun sendPositionReset() {
        readyToSendCommand(
            CommandUnit(
                CMDTYPE_S_POS_ADJUST_RESET,
                byteArrayOf(0x02, 0x01, 0x01, 0x03, 0x00)
            )
        )
    }
    /**
     * Fixed frame; its check byte is 0x01 xor 0x04 = 0x05.
     */
    fun sendWriteToFlash() {
        readyToSendCommand(
            CommandUnit(
                CMDTYPE_WRITE_FLASH,
                byteArrayOf(0x02, 0x01, 0x04, 0x03, 0x05)
            )
        )
    }
    /**
     * Builds the frame as sendSetWriteArea does, with the area byte fixed at 0x00, so the check is
     * just the XOR of the digits. Example: message [1, 2] becomes 0x31, 0x32, check 0x03, frame 02
     * 00 00 31 32 03 03.
     */
    fun sendSetPosition(message: ByteArray) {
        var sendCommand1 =
            byteArrayOf(
                0x02,
                0x00,
                0x00
            )
        var sendCommand2 =
            byteArrayOf(
                0x03,
                0x00
            )
        var check_sum: Byte = 0x00
        for (cnt in message.indices) {
            val hexDigit = toHex(message[cnt])[0].code.toByte()
            check_sum = (check_sum.toInt() xor hexDigit.toInt()).toByte()
            message[cnt] = hexDigit
        }
        check_sum = (sendCommand1[1].toInt() xor check_sum.toInt()).toByte()
        check_sum = (sendCommand1[2].toInt() xor check_sum.toInt()).toByte()
        sendCommand2[1] = check_sum
        val sendCommand = ByteArray(
            sendCommand1.size
                    + message.size
                    + sendCommand2.size
        )
        System.arraycopy(sendCommand1, 0, sendCommand, 0, sendCommand1.size)
        System.arraycopy(message, 0, sendCommand, sendCommand1.size, message.size)
        System.arraycopy(sendCommand2, 0, sendCommand, sendCommand1.size + message.size, sendCommand2.size)
        readyToSendCommand(
            CommandUnit(
                CMDTYPE_S_POS_ORDER,
                sendCommand
            )
        )
    }
    /**
     * Commands are dropped without notice unless connected; the write then runs on the caller's
     * thread, not on CommunicationThread.
     */
    private fun readyToSendCommand(command: CommandUnit) {
        if (this.state != STATE_CONNECTED) return
        mCommunicationThread!!.sendCommand(command)
    }
    /**
     * stop() runs first, so the Handler gets STATE_CHANGE to NONE before CONNECTION_FAILED with
     * the exception text.
     */
    private fun connectionFailed(e:Exception) {
        stop()
        val msg = mHandler.obtainMessage(MainActivity.CONNECTION_FAILED).apply {
            val bundle = Bundle().apply {
                putString(MainActivity.DATA_NAME, e.message)
            }
            setData(bundle)
        }
        mHandler.sendMessage(msg)
    }

    /**
     * Same order as connectionFailed, ending with CONNECTION_LOST instead.
     */
    private fun connectionLost(e:Exception) {
        stop()
        val msg = mHandler.obtainMessage(MainActivity.CONNECTION_LOST).apply {
            val bundle = Bundle().apply {
                putString(MainActivity.DATA_NAME, e.message)
            }
            setData(bundle)
        }
        mHandler.sendMessage(msg)
    }

    /**
     * The socket is created in the constructor, on the thread that calls connect(); if creation
     * throws, the failure is reported at once and mmSocket stays null.
     */
    private inner class ConnectivityThread(mmDevice: BluetoothDevice) : Thread() {
        private val mmDevice = mmDevice
        private val mmSocket: BluetoothSocket? = try {
            mmDevice.createRfcommSocketToServiceRecord(MY_UUID)
        } catch (e: Exception) {
            connectionFailed(e)
            Log.e(TAG, "create() failed", e)
            null
        }

        override fun run() {
            Log.i(TAG, "BEGIN ConnectivityThread")
            setName("CommunicationThread")
            // A discovery still running would compete with the connect attempt.
            mAdapter?.cancelDiscovery()
            try {
                // A null socket makes the !! throw, which lands in the catch below and takes the
                // same failure path.
                if(!this.mmSocket!!.isConnected) {
                    this.mmSocket!!.connect()
                }
            } catch (e: Exception) {
                connectionFailed(e)
                // Close the socket, which a failed attempt leaves unconnected
                try {
                    if(this.mmSocket != null) {
                        this.mmSocket!!.close()
                    }
                } catch (e2: Exception) {
                    connectionFailed(e2)
                    Log.e(
                        TAG,
                        "unable to close() socket during connection failure",
                        e2
                    )
                }
                // Start the service over to restart listening mode
                this@BluetoothConversationService.start()
                return
            }
            // Cleared before connected() so that it does not cancel this thread, which would close
            // the socket just handed over.
            mConnectivityThread = null
            connected(mmSocket, mmDevice)
        }
        fun cancel() {
            // A pending attempt is aborted too: closing its socket makes connect() throw
            try {
                if(this.mmSocket != null) {
                    this.mmSocket!!.close()
                }
            } catch (e: Exception) {
                connectionFailed(e)
                Log.e(TAG, "close() of connect socket failed", e)
            }
        }
    }
    /**
     * Owns the connected socket: run() polls and parses incoming bytes, while sendCommand() writes
     * on whichever thread calls it.
     */
    private inner class CommunicationThread(socket: BluetoothSocket?) : Thread() {
        private val mmSocket: BluetoothSocket? = socket
        private val mmInStream: InputStream?
        private val mmOutStream: OutputStream?

        init {
            Log.d(TAG, "create CommunicationThread")
            var tmpIn: InputStream? = null
            var tmpOut: OutputStream? = null
            // On failure both streams stay null; the !! in run() then throws and the thread ends
            // through connectionLost.
            try {
                tmpIn = socket!!.getInputStream()
                tmpOut = socket!!.getOutputStream()
            } catch (e: Exception) {
                connectionFailed(e)
                Log.e(TAG, "temp sockets not created", e)
            }
            mmInStream = tmpIn
            mmOutStream = tmpOut
        }

        /**
         * Parses frames of STX, ASCII hex digits, ETX and a check byte that must equal the XOR of
         * every byte between STX and ETX.
         */
        override fun run() {
            Log.i(TAG, "BEGIN CommunicationThread")
            var mCountSize: Int
            // Index 0 holds STX and the payload digits follow, so a frame may carry at most 1023
            // bytes after STX.
            val _readBuf = ByteArray(1024)
            val _readBCC = ByteArray(1)
            var receiveCount: Int
            // The running XOR, reset by every STX, so it covers only the bytes after it.
            var checkBCC: Int = 0x00
            l1@ while (true) {
                // Polls every 5 ms instead of blocking on read, so the loop can notice a closed
                // socket.
                SystemClock.sleep(5)
                try {
                    if(this.mmSocket!!.isConnected) {
                        receiveCount = mmInStream!!.available()
                        var rnt = 0
                        while (receiveCount > 0) {
                            // A frame that would overflow the buffer is discarded and collection
                            // restarts at index 0.
                            if (rnt >= _readBuf.size) {
                                Log.i(TAG, "receive buffer full, frame discarded")
                                checkBCC = 0x00
                                rnt = 0
                            }
                            // Reads exactly one byte into the next slot, so each byte can be
                            // classed on its own.
                            receiveCount = mmInStream!!.read(
                                _readBuf,
                                rnt,
                                1
                            )
                            if (receiveCount > 0) {
                                // STX restarts the frame and is stored without being XORed, since
                                // continue skips the update below.
                                if (_readBuf[rnt] == STX) {
                                    Log.i(TAG, "received STX")
                                    checkBCC = 0x00
                                    rnt = 0
                                    _readBuf[rnt] = STX
                                    rnt++
                                    continue
                                } else if (_readBuf[rnt] == ETX) {
                                    Log.i(TAG, "received ETX")
                                    // Gives the check byte up to 50 × 1 ms to arrive; the read
                                    // below then takes it whether or not it has.
                                    mCountSize = 50
                                    for (cnt in 0 until mCountSize) {
                                        if (mmInStream!!.available() != 0) {
                                            break
                                        }
                                        SystemClock.sleep(1)
                                    }
                                    mmInStream!!.read(_readBCC, 0, 1)
                                    // An end byte with no start byte before it ends no frame
                                    if (rnt == 0 || _readBCC[0].toInt() != checkBCC) {
                                        Log.i(TAG,"Differrent BCC")
                                        continue
                                    }
                                    // Payload is _readBuf[1] to _readBuf[rnt - 1], each one ASCII
                                    // hex digit. Example: 02 31 41 03 70 has check 0x31 xor 0x41 =
                                    // 0x70 and yields [0x01, 0x0A].
                                    val recvMes = ByteArray(rnt - 1)
                                    for (cnt2 in 0 until rnt - 1) {
                                        try {
                                            // The digit parses to 0..15, and index 3 of intToByte
                                            // is its low byte.
                                            recvMes[cnt2] = intToByte(
                                                String(
                                                    byteArrayOf(
                                                        _readBuf[cnt2 + 1]
                                                    )
                                                ).toInt(16)
                                            )[3]
                                        } catch (e: Exception) {
                                            Log.i(TAG, "")
                                            // A byte that is not a hex digit drops the whole frame
                                            // and restarts the poll loop.
                                            continue@l1
                                        }
                                    }
                                    /* Complete Receving */
                                    val msg = mHandler.obtainMessage(
                                        MainActivity.RECEIVED_MESSAGE
                                    ).apply {
                                        val bundle = Bundle().apply {
                                            putByteArray(MainActivity.DATA_NAME, recvMes)
                                        }
                                        setData(bundle)
                                    }
                                    mHandler.sendMessage(msg)
                                } else if (_readBuf[rnt] == ACK) {
                                    // ACK is reported on its own, but is still stored and XORed
                                    // like a payload byte.
                                    mHandler.obtainMessage(
                                        MainActivity.RECEIVED_ACK,
                                        -1,
                                        -1,
                                        null
                                    )
                                        .sendToTarget()
                                }
                                // Bytes other than STX, and ETX on a frame that was rejected,
                                // enter the check; ETX after an accepted frame is XORed too, and
                                // the next STX clears it.
                                checkBCC = checkBCC xor _readBuf[rnt].toInt()
                                rnt++
                            }
                        }
                    } else {
                        // The socket was closed by cancel(): the thread ends
                        break
                    }
                } catch (e: Exception) {
                    /* Unexpected Error */
                    Log.e(TAG, "disconnected", e)
                    // stop() inside connectionLost cancels this thread, so the break below ends
                    // the loop.
                    connectionLost(e)
                    break
                }
            }
            Log.i(TAG, "QUIT CommunicationThread")
        }

        /**
         * Returns quietly when there is no socket or it has closed.
         */
        fun sendCommand(unit: CommandUnit) {
            if(this.mmSocket == null || !this.mmSocket.isConnected) return
            try {
                val command = unit.cmdContent
                try {
                    Log.i(TAG, "sendcommand")
                    mmOutStream!!.write(
                        command,
                        0,
                        command.size
                    )
                } catch (e: IOException) {
                    // A write IOException reports a failure, closes the socket and resets the
                    // service; any other exception falls to the outer catch and reports a loss.
                    connectionFailed(e)
                    try {
                        this.mmSocket!!.close()
                    } catch (e2: Exception) {
                        connectionFailed(e2)
                        Log.e(
                            TAG,
                            "unable to close() socket during connection failure",
                            e2
                        )
                    }
                    // Start the service over to restart listening mode
                    this@BluetoothConversationService.start()
                    return
                }
                // Echoes each command that was written, with its type and bytes, so the UI can
                // track what went out.
                val msg = mHandler.obtainMessage(MainActivity.SEND_MESSAGE).apply {
                    val bundle = Bundle()
                    with(bundle) {
                        putInt(MainActivity.CMD_TYPE, unit.cmdType)
                        putByteArray(MainActivity.CMD_Content, unit.cmdContent)
                    }
                    setData(bundle)
                }
                mHandler.sendMessage(msg)
            }
            catch (e: Exception) {
                Log.e(TAG, "Exception during write", e)
                connectionLost(e)
            }
        }

        /**
         * Closing only a connected socket; run() then sees isConnected false and leaves its loop.
         */
        fun cancel() {
            try {
                if(this.mmSocket!!.isConnected) {
                    mmSocket!!.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "close() of connect socket failed", e)
            }
        }
    }
    companion object {
        // Debugging
        private const val TAG = "BluetoothConversationService"
        private const val D = true

        // Code for sending message
        private const val STX: Byte = 0x02
        private const val ETX: Byte = 0x03
        private const val ACK: Byte = 0x06

        // Unique UUID for this application
        private val MY_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        // Constants that indicate the current connection state
        const val STATE_NONE = 0       // we're doing nothing
        /**
         * No state uses the value 1.
         */
        const val STATE_CONNECTING = 2 // now initiating an outgoing connection
        const val STATE_CONNECTED = 3  // now connected to a remote device

        /**
         * Splits an Int into four bytes, most significant first: 0x1A2B becomes [0x00, 0x00, 0x1A,
         * 0x2B].
         */
        fun intToByte(intValue: Int): ByteArray {
            return byteArrayOf(
                (intValue shr 24).toByte(), (intValue shr 16).toByte(),
                (intValue shr 8).toByte(), intValue.toByte()
            )
        }

        /**
         * Uses only the low four bits, so 0x3C gives "C" and 0x0A gives "A".
         */
        fun toHex(b: Byte): String {
            val c = "0123456789ABCDEF"
            return "" + c[b.toInt() and 0xf]
        }
    }
}
