/*
 * Runs BluetoothProxy.main end to end against an emulated phone. It first sends main two bad
 * argument lists and compares what main writes to System.err. It then runs main on its own thread
 * with a free loopback port and a timeout of 1, and polls that port until a browser request gets
 * the wait page. Last, it checks that the link main opened to the phone is closed.
 */
package org.privedex.easysmsbt;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.StreamConnection;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.intel.bluetooth.EmulatorTestsHelper;

public class BluetoothProxyStartTest {
    @ClassRule
    public static final ExternalResource emulator = TestPhone.emulator();

    @Test(timeout = 60000)
    public void startChecksArgumentsThenServesWaitPageAndClosesIdleLink() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        // Autoflush puts each message into the buffer as soon as it is printed, so the comparison
        // below sees every message.
        System.setErr(new PrintStream(messages, true));
        try {
            // Two arguments instead of three produce the usage message; the next call passes three
            // arguments but an address of 11 characters, which produces the length message.
            BluetoothProxy.main(new String[] {"1", "2"});
            BluetoothProxy.main(new String[] {"0B100000000", "1", "2"});
        } finally {
            // Restoring System.err in finally keeps a failure here from leaving later tests
            // writing into the buffer.
            System.setErr(err);
        }
        assertEquals(String.format("3 parameters: [MAC address of the phone] [port] [timeout]%n"
                + "MAC address must contain 12 characters.%n"), messages.toString());

        TestPhone phone = TestPhone.start();
        int port;
        // Port 0 picks a free port, and the socket is closed at once so that main can bind that
        // port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread proxy = new Thread(() -> {
            try {
                // The proxy thread joins the emulator with a stack of its own, so its device is
                // separate from the phone's.
                EmulatorTestsHelper.useThreadLocalEmulator();
                BluetoothProxy.main(new String[] {phone.address, Integer.toString(port), "1"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if main never returns.
        proxy.setDaemon(true);
        proxy.start();

        String page = null;
        // This makes up to 300 tries 100 ms apart, about 30 seconds in all, while main starts
        // listening; ConnectException means the port is not bound yet.
        for (int i = 0; page == null && i < 300; i++) {
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.getOutputStream().write("GET /inbox HTTP/1.1\r\n\r\n".getBytes());
                page = new String(client.getInputStream().readAllBytes());
            } catch (ConnectException notYet) {
                Thread.sleep(100);
            }
        }
        assertEquals(BluetoothProxy.WAIT.replace("$$$", "/inbox"), page);
        StreamConnection link = phone.nextLink();
        // After 1 idle second the proxy closes the link, and the phone reads end of stream.
        assertEquals(-1, link.openInputStream().read());
    }
}
