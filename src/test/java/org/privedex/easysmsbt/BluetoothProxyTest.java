/*
 * Calls BluetoothProxy's handlers directly, with the static state that TestPhone.resetProxy sets
 * instead of main. exchange puts one browser request through a loopback socket pair into
 * handleClient, while the test writes the phone's framed replies on the link that TestPhone
 * accepted. The replies can be written before the requests because the proxy reads them off the
 * link in order. Each test opens a fresh link, and closeLink shuts it down afterwards.
 */
package org.privedex.easysmsbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.bluetooth.DiscoveryListener;
import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class BluetoothProxyTest {
    @ClassRule
    public static final ExternalResource emulator = TestPhone.emulator();

    @After
    public void closeLink() throws Exception {
        // Runs after every test so that the next test's resetProxy and openBluetooth start without
        // an open link.
        BluetoothProxy.closeBluetooth();
    }

    @Test
    public void waitPageReloadsTheEscapedUrl() throws Exception {
        // The client connects before accept is called; the backlog of 1 holds that connection
        // until accept takes it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            client.getOutputStream().write("GET /a?b=1&c=\"<x>\" HTTP/1.1\r\n\r\n".getBytes());
            BluetoothProxy.handleClientWait(server.accept());
            // In the expected URL, & becomes &amp;, the double quote becomes &quot;, and < and >
            // become &lt; and &gt;.
            assertEquals(BluetoothProxy.WAIT.replace("$$$", "/a?b=1&amp;c=&quot;&lt;x&gt;&quot;"),
                    new String(client.getInputStream().readAllBytes()));
        }
    }

    @Test(timeout = 60000)
    public void forwardsEachHeaderBlockAndItsReplyOverOneLink() throws Exception {
        StreamConnection link = openLinkToPhone();
        // The page is 307 bytes long, which is 0x133, so its length frame is 0x33, 0x01, 0, 0 and
        // needs more than one byte.
        String longPage = "<p>" + "x".repeat(300) + "</p>";
        OutputStream phoneOut = link.openOutputStream();
        // The second reply is sent before the second request arrives.
        phoneOut.write(reply(longPage));
        phoneOut.write(reply("second"));
        phoneOut.flush();

        // This request ends its lines with a bare \n; the check at the end shows the proxy
        // forwards them as \r\n.
        assertEquals(longPage, exchange("GET /a HTTP/1.1\nHost: x\n\n"));
        assertEquals("second", exchange("GET /b HTTP/1.1\r\n\r\n"));
        // The third reply's length arrives in two pieces.
        byte[] third = reply("third");
        // Only the first length byte is sent now, and the rest follows 500 ms later, so
        // handleClient must wait for the whole 4-byte length.
        phoneOut.write(third, 0, 1);
        phoneOut.flush();
        Thread phone = new Thread(() -> {
            try {
                Thread.sleep(500);
                phoneOut.write(third, 1, third.length - 1);
                phoneOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        phone.start();
        assertEquals("third", exchange("GET /c HTTP/1.1\r\n\r\n"));
        // Only the first two requests are read back; the third stays unread on the link.
        String sent = "GET /a HTTP/1.1\r\nHost: x\r\n\r\nGET /b HTTP/1.1\r\n\r\n";
        assertEquals(sent, new String(link.openInputStream().readNBytes(sent.length())));
    }

    @Test(timeout = 60000)
    public void negativeLengthGivesEmptyReplyAndCutReplyIsSentAsReceived() throws Exception {
        StreamConnection link = openLinkToPhone();
        OutputStream phoneOut = link.openOutputStream();
        // Read little-endian, these bytes give 0x80000001, a negative int, and the proxy answers
        // with an empty body.
        phoneOut.write(new byte[] {1, 0, 0, (byte) 0x80});
        phoneOut.flush();
        assertEquals("", exchange("GET /a HTTP/1.1\r\n\r\n"));

        // The frame announces 10 bytes but carries only 3, and then the phone closes the link.
        phoneOut.write(new byte[] {10, 0, 0, 0});
        phoneOut.write("abc".getBytes());
        phoneOut.flush();
        // The phone drops the link once the second request has arrived.
        InputStream phoneIn = link.openInputStream();
        Thread phone = new Thread(() -> {
            try {
                // Each request here is 19 bytes, so 38 bytes means both have arrived before the
                // phone closes.
                phoneIn.readNBytes(2 * "GET /a HTTP/1.1\r\n\r\n".length());
                phoneIn.close();
                phoneOut.close();
                link.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        phone.start();
        assertEquals("abc", exchange("GET /b HTTP/1.1\r\n\r\n"));
    }

    @Test(timeout = 60000)
    public void unreachablePhoneIsReported() throws Exception {
        // No device in the emulator has this address, so opening the link must fail.
        TestPhone.resetProxy("0B10000000FF");
        try {
            BluetoothProxy.openBluetooth();
            fail("opened a link to no device");
        } catch (RuntimeException e) {
            assertEquals("RemoteDevice not available.", e.getMessage());
        }
        assertFalse(BluetoothProxy.checkBluetooth());

        BTDiscoveryListener listener = new BTDiscoveryListener();
        // An error ends the search without success, while finding no records still counts as
        // success.
        listener.serviceSearchCompleted(1, DiscoveryListener.SERVICE_SEARCH_ERROR);
        assertTrue(listener.completed);
        assertFalse(listener.success);
        listener.serviceSearchCompleted(2, DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
        assertTrue(listener.success);
        // Searches that succeed while another thread polls completed, as openBluetooth does.
        for (int i = 0; i < 20; i++) {
            BTDiscoveryListener polled = new BTDiscoveryListener();
            new Thread(() -> polled.serviceSearchCompleted(3, DiscoveryListener.SERVICE_SEARCH_COMPLETED)).start();
            while (!polled.completed) {
            }
            assertTrue(polled.success);
        }
    }

    private static StreamConnection openLinkToPhone() throws Exception {
        TestPhone phone = TestPhone.start();
        TestPhone.resetProxy(phone.address);
        BluetoothProxy.openBluetooth();
        assertTrue(BluetoothProxy.checkBluetooth());
        return phone.nextLink();
    }

    /** The reply as the phone sends it: its length as 4 bytes little-endian, then its bytes. */
    private static byte[] reply(String page) {
        byte[] bytes = page.getBytes();
        byte[] framed = new byte[4 + bytes.length];
        // Only the two low bytes are set and bytes 2 and 3 stay 0, so this framing fits pages of
        // up to 65535 bytes.
        framed[0] = (byte) bytes.length;
        framed[1] = (byte) (bytes.length >> 8);
        System.arraycopy(bytes, 0, framed, 4, bytes.length);
        return framed;
    }

    /** One browser request through handleClient; returns what the browser receives. */
    private static String exchange(String request) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            client.getOutputStream().write(request.getBytes());
            BluetoothProxy.handleClient(server.accept());
            return new String(client.getInputStream().readAllBytes());
        }
    }
}
