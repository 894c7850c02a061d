package k2m.koli.support;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.UUID;

/**
 * The host's Bluetooth device (src/test/resources/robolectric.properties names it): as a phone
 * does, it gives each RFCOMM connect a socket of its own, so a printer connected, closed after a
 * print and connected again takes the next print (Robolectric's own device hands out one socket,
 * which stays closed once closed). A device made a printer with {@link #ready} takes what the app
 * writes to any of its sockets, and answers a status query (DLE EOT n) "online, no error".
 */
@Implements(BluetoothDevice.class)
public class BondedPrinter extends ShadowBluetoothDevice {

    private ByteArrayOutputStream printed;

    /** Makes the device a printer ready with paper; returns what the app sends it. */
    public static ByteArrayOutputStream ready(BluetoothDevice device) {
        BondedPrinter printer = Shadow.extract(device);
        printer.printed = new ByteArrayOutputStream();
        return printer.printed;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (printed != null) {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.setOutputStream(new PipedOutputStream() {
                private int last = -1;

                @Override
                public void write(int b) throws IOException {
                    synchronized (printed) {
                        printed.write(b);
                    }
                    if (last == 0x10 && b == 0x04) {
                        shadow.getInputStreamFeeder().write(0x12);
                        shadow.getInputStreamFeeder().flush();
                    }
                    last = b & 0xFF;
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    for (int i = off; i < off + len; i++) {
                        write(b[i] & 0xFF);
                    }
                }

                @Override
                public void flush() {
                }
            });
        }
        return socket;
    }
}
