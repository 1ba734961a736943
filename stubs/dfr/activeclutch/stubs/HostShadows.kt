// Host part: what Robolectric, the app's host here, needs beyond its own Bluetooth shadows so
// that the app's connection works as on a phone. Named in src/test/resources/robolectric.properties.
package dfr.activeclutch.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

object HostShadows {
    /**
     * Robolectric hands out one shared socket, which stays closed after the app closes it: this
     * gives a fresh one for every connect, as a phone does, and keeps the newest for the
     * controller stand-in. While [reachable] is false, connecting fails as with a device that is
     * switched off or out of range.
     */
    @Implements(BluetoothDevice::class)
    class ShadowFreshSocketDevice : ShadowBluetoothDevice() {
        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
            val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
            if (!reachable) {
                Shadow.extract<ShadowBluetoothSocket>(socket).setConnectException(IOException("read failed, socket might closed or timeout"))
                socket.close()
            }
            latestSocket = socket
            return socket
        }

        companion object {
            @Volatile var latestSocket: BluetoothSocket? = null
            @Volatile var reachable = true
        }
    }

    /** A socket whose open link breaks, as on a phone, when the device is no longer [ShadowFreshSocketDevice.reachable]. */
    @Implements(BluetoothSocket::class)
    class ShadowLinkSocket : ShadowBluetoothSocket() {
        @Implementation
        override fun getInputStream(): InputStream = object : FilterInputStream(super.getInputStream()) {
            override fun available(): Int {
                if (!ShadowFreshSocketDevice.reachable) throw IOException("bt socket closed, read return: -1")
                return super.available()
            }
        }
    }
}
