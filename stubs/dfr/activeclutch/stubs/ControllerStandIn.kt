// Stand-in for the ActiveClutch controller, a device that is not rebuilt here. It plays the remote
// end of the Bluetooth sockets that BluetoothConversationService opens (HostShadows gives them),
// on one thread that lives as long as the stand-in, as the sockets' pipes need.
package dfr.activeclutch.stubs

import android.bluetooth.BluetoothSocket
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream

/**
 * Holds the two setting areas (108 values each, 0..15) and the status fields that it is given,
 * answers reads of them, and stores what the app writes.
 *
 * Frames from the app: STX, two header bytes, data as ASCII hex characters, ETX, BCC (XOR of the
 * bytes between STX and ETX); a frame with a wrong BCC is dropped. Header 00 nn reads setting area
 * nn, or writes it when 92 characters follow; 00 00 with one character is the position order;
 * 01 00 reads the status, 01 01 resets the S-position adjustment and 01 04 writes the flash.
 * Replies: STX, ASCII hex characters, ETX, BCC (XOR of the characters); a write is answered by ACK.
 */
class ControllerStandIn(val areas: Array<IntArray>, val status: IntArray) {
    /** The position order last received, -1 before any. */
    @Volatile var positionOrder = -1
    /** The setting areas as they were at the last flash write, null before any. */
    @Volatile var flashed: List<IntArray>? = null
    /** The header bytes of every well-formed frame, in the order received. */
    val received: MutableList<Int> = java.util.Collections.synchronizedList(ArrayList())
    @Volatile private var running = true

    private val thread = Thread({ serve() }, "ActiveClutch stand-in").apply { isDaemon = true }

    fun start(): ControllerStandIn = apply { thread.start() }

    fun stop() {
        running = false
        thread.join()
    }

    private fun serve() {
        var socket: BluetoothSocket? = null
        val frame = ByteArrayOutputStream()
        var ended = false
        while (running) {
            val latest = HostShadows.ShadowFreshSocketDevice.latestSocket
            if (latest !== socket) {
                socket = latest
                frame.reset()
                ended = false
            }
            val sink = socket?.let { Shadow.extract<ShadowBluetoothSocket>(it).outputStreamSink }
            if (sink == null || sink.available() == 0) {
                Thread.sleep(2)
                continue
            }
            val b = sink.read()
            if (frame.size() == 0 && b != STX) continue
            frame.write(b)
            if (ended) {
                // The byte after ETX is the BCC
                ended = false
                handle(socket!!, frame.toByteArray())
                frame.reset()
            } else if (frame.size() > 3 && b == ETX) {
                ended = true
            }
        }
    }

    private fun handle(socket: BluetoothSocket, frame: ByteArray) {
        val body = frame.copyOfRange(1, frame.size - 2)
        if (body.fold(0) { bcc, b -> bcc xor b.toInt() } != frame.last().toInt()) return
        val header = body[0] * 0x100 + body[1]
        val data = body.copyOfRange(2, body.size).map { Character.digit(it.toInt(), 16) }
        received.add(header)
        val reply = when {
            header == READ_STATUS -> encode(status.flatMap { nibbles(it) })
            header == RESET_POSITION -> { status[S_POS_ADJUST] = 500; ack() }
            header == WRITE_FLASH -> { flashed = areas.map { it.copyOf() }; ack() }
            header == 0 && data.size == 1 -> { positionOrder = data[0]; ack() }
            body[0].toInt() == 0 && body[1] in 0..1 && data.isEmpty() -> encode(areas[body[1].toInt()].toList())
            body[0].toInt() == 0 && body[1] in 0..1 && data.size == WRITE_SIZE -> {
                data.forEachIndexed { i, v -> areas[body[1].toInt()][i] = v }
                ack()
            }
            else -> return
        }
        Shadow.extract<ShadowBluetoothSocket>(socket).inputStreamFeeder.apply {
            write(reply)
            flush()
        }
    }

    private fun ack() = byteArrayOf(ACK.toByte())

    companion object {
        private const val STX = 0x02
        private const val ETX = 0x03
        private const val ACK = 0x06
        private const val READ_STATUS = 0x0100
        private const val RESET_POSITION = 0x0101
        private const val WRITE_FLASH = 0x0104
        private const val WRITE_SIZE = 92

        /** Indexes of the status fields, in the order of the status reply. */
        const val ERROR_STATE = 0
        const val NOT_POSITIONED = 1
        const val POSITION_CODE = 2
        const val TARGET_POSITION = 3
        const val POSITION = 4
        const val SPEED_PULSE = 5
        const val ENGINE_PULSE = 6
        const val S_POS_ADJUST = 7
        const val SWITCHES = 8
        const val CONTROL_MODE = 9
        const val REV_X = 10
        const val GAIN = 11

        /** Fields as they travel, four values each. */
        fun values(fields: IntArray) = fields.flatMap { nibbles(it) }.toIntArray()

        /** One field as four values, most significant first. */
        fun nibbles(field: Int) = listOf(field shr 12 and 0xF, field shr 8 and 0xF, field shr 4 and 0xF, field and 0xF)

        /** A frame from the device: STX, the values as ASCII hex characters, ETX, BCC. */
        fun encode(values: List<Int>): ByteArray {
            val chars = values.map { "0123456789ABCDEF"[it].code.toByte() }
            val bcc = chars.fold(0) { x, c -> x xor c.toInt() }
            return (listOf(STX.toByte()) + chars + listOf(ETX.toByte(), bcc.toByte())).toByteArray()
        }
    }
}
