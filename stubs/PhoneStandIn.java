/*
 * Stand-in for the phone, for runs on machines without Bluetooth. It is one device on BlueCove's
 * emulated stack, and it starts the emulator service that the proxy joins with
 * -Dbluecove.emu.rmiRegistryHost=localhost. It serves RFCOMM channel 25, the channel the proxy
 * connects to, and answers each request header block with a small HTML page that names the
 * request line, prefixed by its length as 4 bytes little-endian.
 *
 * Run from the repository root after mvn -B package:
 *   java -cp target/bluetooth-proxy.jar stubs/PhoneStandIn.java 0B1000000001
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PhoneStandIn {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("1 parameter: [Bluetooth address of this phone, 12 characters]");
            return;
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.deviceAddress", args[0]);
        LocalDevice localDevice = LocalDevice.getLocalDevice();

        // Each new notifier takes the lowest free channel; the ones below 25 are left open so that
        // 25 stays this service's.
        StreamConnectionNotifier notifier;
        do {
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=SMS");
        } while (!localDevice.getRecord(notifier).getConnectionURL(0, false).contains(":25;"));
        System.out.println("Phone " + localDevice.getBluetoothAddress() + " serving on RFCOMM channel 25.");

        for (int link = 1;; link++) {
            StreamConnection connection = notifier.acceptAndOpen();
            System.out.println("Link " + link + " opened.");
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.openInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = connection.openOutputStream();
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                String line = requestLine;
                while (line != null && !line.isEmpty()) {
                    line = in.readLine();
                }
                System.out.println("  Request: " + requestLine);
                String page = "<html><body><h1>Phone stand-in</h1><p>Request: "
                        + requestLine.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        + "</p></body></html>";
                byte[] reply = ("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8);
                int len = reply.length;
                out.write(new byte[] {(byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24)});
                out.write(reply);
                out.flush();
            }
            // The link is released once its streams and the connection are all closed.
            in.close();
            out.close();
            connection.close();
            System.out.println("Link " + link + " closed.");
        }
    }
}
