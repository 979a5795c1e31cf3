/*
 * Bridges a local TCP port to a phone over a Bluetooth serial link and reports status through a
 * system tray icon. main checks the arguments, builds the remote device from the address and
 * enters startServer, which accepts one TCP client at a time. Each request header is forwarded
 * over the shared static Bluetooth streams, and the phone's length-prefixed reply is returned to
 * the client. If no link is open, the client gets a waiting page while openBluetooth connects. An
 * idle accept timeout closes the link, and tray menu items open or close it on demand.
 */
package org.privedex.easysmsbt;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.swing.UIManager;

public class BluetoothProxy {
    /**
     * openBluetooth can take many seconds, so handleClientWait sends this page instead, with $$$
     * replaced by the requested URL; its meta refresh reloads that URL after 5 seconds.
     */
    protected final static String WAIT = "<html><head><meta http-equiv=\"Refresh\" content=\"5; URL=$$$\"><style type=\"text/css\" title=\"text/css\">  body { color: red; font-family:\"Arial\", \"Sans serif\";font-size:120%; margin:0; padding:0; cursor:default; }</style><title>Bitte warten - Verbindungsaufbau...</title></head><body><center><b>Bitte bis zu 10 Sekunden warten - Bluetooth Verbindungsaufbau erfolgt...</b></center></body></html>";
    protected static String remoteDeviceBluetoothMac = null;

    /**
     * main always overwrites this with the argument in milliseconds before startServer uses it as
     * the accept timeout, so the default is never used.
     */
    protected static int timeOut = 60;
    protected static int port = 1234;
    
    protected static LocalDevice localDevice = null;
    protected static RemoteDevice remoteDevice = null;
    protected static BTDiscoveryListener listener = null;

    /**
     * Shared link state: openBluetooth sets all five fields, closeBluetooth nulls them,
     * checkBluetooth tests the first three, and handleClient reads and writes only the buffered
     * pair.
     */
    protected static StreamConnection btConnection = null;
    protected static InputStream btIn = null;
    protected static OutputStream btOut = null;
    protected static BufferedInputStream btBufferedIn = null;
    protected static BufferedOutputStream btBufferedOut = null;
    
    protected static TrayIcon trayIcon;
    /**
     * Cleared by setTray when the platform has no system tray; displayTray and
     * removeDisplayedMessage then do nothing.
     */
    protected static boolean trayIconSupported = true;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("3 parameters: [MAC address of the phone] [port] [timeout]");
            return;
        }
        // Only the length is checked here; a malformed address fails later, when the remote device
        // is built or the connection is opened.
        if (args[0].length() != 12) {
            System.err.println("MAC address must contain 12 characters.");
            return;
        }
        // The tray is set up before anything can fail, so the error path below can already show a
        // tray message.
        setTray();

        remoteDeviceBluetoothMac = args[0];
        port = Integer.parseInt(args[1]);
        // The argument is in seconds; for example "60" gives 60000 ms, so one idle minute with no
        // client closes the Bluetooth link.
        timeOut = Integer.parseInt(args[2]) * 1000;
        
        System.out.println("EasySMS Bluetooth Client V 1.6");
        System.out.println("Loading Bluetooth stack...");
        
        try {
            localDevice = LocalDevice.getLocalDevice();
            localDevice.getDiscoveryAgent();
            // The address is turned into a RemoteDevice without running an inquiry. Reflection
            // makes the first declared constructor accessible and passes it the address string, so
            // this relies on that constructor taking a single String.
            Constructor<?> constr = RemoteDevice.class.getDeclaredConstructors()[0];
            constr.setAccessible(true);
            remoteDevice = (RemoteDevice) constr.newInstance(remoteDeviceBluetoothMac);
            System.out.println("Remote device created: " + remoteDevice.getBluetoothAddress());
            System.out.println("initialized.");

        } catch (Exception e) {
            System.err.println("Error while initializing: " + e);
            displayTray("Bluetooth EasySMS", "Error while initializing: " + e, MessageType.ERROR);
            e.printStackTrace();
            Thread.sleep(1000);
            System.exit(0);
        }
        // The listener must exist before startServer, because every openBluetooth call reuses it
        // for its service searches.
        listener = new BTDiscoveryListener();
        startServer();
    }
    
    /**
     * Loops forever, serving one client per iteration; the finally closes that client's socket. A
     * failure in one iteration closes Bluetooth and the loop goes on. Only failures outside it,
     * such as the port already being bound, end the method.
     */
    static void startServer() {
        ServerSocket tcpServerSocket = null;
        try {
            tcpServerSocket = new ServerSocket(port);
            // When no client arrives within timeOut, accept throws SocketTimeoutException, and the
            // inner catch turns that into closing the idle link.
            tcpServerSocket.setSoTimeout(timeOut);
            Socket tcpClientSocket = null;
            int counter = 1;
            
            displayTray("Bluetooth EasySMS", "Server ready", MessageType.INFO);
            removeDisplayedMessage();            

            for (;;) {
                try {
                    try {
                        tcpClientSocket = tcpServerSocket.accept();
                        System.out.println("Proxy connection started. Start Bluetooth connection if necessary.");
                        // With no open link, the client gets the waiting page first, so it is not
                        // left hanging through the connection attempts. Its reload waits in the
                        // socket backlog and is accepted once openBluetooth returns.
                        if (checkBluetooth()) {
                            openBluetooth();
                            System.out.println("Client session " + counter + " started.");
                            handleClient(tcpClientSocket);
                            System.out.println("Client session " + counter + " finished.");
                            counter++;
                        } else {
                            handleClientWait(tcpClientSocket);
                            openBluetooth();
                        }
                    } catch (SocketTimeoutException e) {
                        System.out.println("Proxy connection idle. Closing Bluetooth connection if available.");
                        closeBluetooth();
                    }
                } catch (Exception e) {
                    System.err.println("Error: " + e);
                    displayTray("Bluetooth EasySMS", "Error: " + e, MessageType.ERROR);
                    e.printStackTrace();
                    try {
                        closeBluetooth();
                    } catch (Exception e2) {
                        System.out.println("Caught and ignored error: " + e2);
                    }
                } finally {
                    if (tcpClientSocket != null) {
                        try {
                            tcpClientSocket.close();
                        } catch (Exception e) {
                            System.out.println("Caught and ignored error: " + e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error: " + e);
            displayTray("Bluetooth EasySMS", "Error! " + e, MessageType.ERROR);
            e.printStackTrace();
        } finally {
            if (tcpServerSocket != null) {
                try {
                    tcpServerSocket.close();
                } catch (Exception e) {
                    System.out.println("Caught and ignored error: " + e);
                }
            }
        }
    }

    /**
     * Reads only the request line. For "GET /inbox HTTP/1.1" the text between the first and last
     * space gives "/inbox". A line with a single space, or a closed stream (null), throws, and
     * startServer's catch handles it.
     */
    static void handleClientWait(Socket tcpClientSocket) throws Exception {
        BufferedReader tcpClientIn = new BufferedReader(new InputStreamReader(tcpClientSocket.getInputStream()));
        BufferedOutputStream tcpClientOut = new BufferedOutputStream(tcpClientSocket.getOutputStream());

        String request = tcpClientIn.readLine();
        String requestedURL = request.substring(request.indexOf(' ') + 1, request.lastIndexOf( ' ' ));
        // escape the URL before placing it into the HTML attribute
        requestedURL = requestedURL.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");

        tcpClientOut.write(WAIT.replace("$$$", requestedURL).getBytes());
        tcpClientOut.flush();
        tcpClientSocket.close();
    }
    
    /**
     * Forwards the header lines, up to and including the blank line, to the phone; no request body
     * is read. The reply is expected as a 4-byte little-endian length followed by that many bytes,
     * which are relayed unchanged.
     */
    static void handleClient(Socket tcpClientSocket) throws Exception {
        BufferedReader tcpClientIn = new BufferedReader(new InputStreamReader(tcpClientSocket.getInputStream()));
        BufferedOutputStream tcpClientOut = new BufferedOutputStream(tcpClientSocket.getOutputStream());

        // Header reading begin
        String line = null;
        StringBuffer request = new StringBuffer();
        // readLine strips the line ending, so each line is given CRLF again whatever the client
        // sent; end of stream also stops the loop.
        while ((line = tcpClientIn.readLine()) != null) {
            request.append(line);
            request.append("\r\n");
            if (line.equals("")) {
                break;
            }
        }
        // Header reading end

        System.out.println("  Client Request received. Sending to RemoteDevice.");
        // Header send start
        try {
            btBufferedOut.write(request.toString().getBytes());
            btBufferedOut.flush();
        } catch (Exception e) {
            System.out.println("  Connection reset from outside.\r\n  Closing and restarting the current connection.");
            closeBluetooth();
            openBluetooth();
            btBufferedOut.write(request.toString().getBytes());
            btBufferedOut.flush();
        }

        // Header send end

        System.out.println("  Request send. Waiting for response...");


        // received data reading length
        byte[] length = new byte[4];
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        // The 4 bytes may arrive in pieces, so they are read until complete or the stream ends.
        int read = 0;
        int n = 0;
        // read may return fewer bytes than asked for; for example 3 and then 1 make read reach 4.
        // If the stream ends first, read stays below 4 and the else branch reports it.
        while (read < length.length && (n = btBufferedIn.read(length, read, length.length - read)) != -1) {
            read += n;
        }
        readResponse:
        if (read == length.length) {
          // The bytes are little-endian; for example 00 20 00 00 gives 0x2000 = 8192.
          int len = ((length[3] & 0xff) << 24) | ((length[2] & 0xff) << 16) | ((length[1] & 0xff) << 8) | (length[0] & 0xff);
          System.out.println("  Response available, " + len + " bytes.");
          // A top byte of 0x80 or more makes len negative. The labeled break skips reading, and an
          // empty reply is sent.
          if (len < 0) {
            System.out.println("  Error: invalid response length " + len);
            break readResponse;
          }

          // received data reading data
          byte[] data = new byte[Math.min(len, 8192)];
          int total = 0;
          int l = 0;

          System.out.print("  Reading... ");
          while (total != len) {
            // At end of stream read returns -1. The write below then rejects the negative length,
            // the catch breaks out, and the bytes gathered so far are still sent.
            l = btBufferedIn.read(data, 0, Math.min(data.length, len - total));
            System.out.print("*");

            try {
              bOut.write(data,0,l);
            } catch (Exception e) {
              System.out.println("Caught and ignored error: " + e);
              break readResponse;
            }            

            total += l;
          }
          System.out.println();

          System.out.println("  Received response 100%.");
        } else {
          System.out.println("  Error: could not read 4 bytes header");
        }
        // received data reading end

        // received reply send start
        try {
            // Whatever bOut holds is sent, even if it is empty; errors writing to the client are
            // swallowed.
            tcpClientOut.write(bOut.toByteArray());
            tcpClientOut.flush();
            tcpClientOut.close();
            tcpClientSocket.close();
        } catch (Exception e) {
            System.out.println("Caught and ignored error: " + e);
        }
    }    
    /**
     * Only checks that the fields are set, not that the link still works; a dead link shows up as
     * a write failure in handleClient.
     */
    static boolean checkBluetooth() {
        return (btConnection != null && btIn != null && btOut != null);
    }

    /**
     * Does nothing when a connection exists. Otherwise it runs up to two service searches, then up
     * to ten Connector.open attempts 2 seconds apart, and throws RuntimeException if either stage
     * fails.
     */
    static void openBluetooth() throws Exception {
        if (btConnection == null) {
            displayTray("Bluetooth EasySMS", "Establishing Bluetooth connection...", MessageType.INFO);
            System.out.println("  Connecting.");

            // Reset before the loop because the loop condition reads success before the first
            // search starts.
            listener.success = false;
            // Each try starts an asynchronous search and then polls the listener every 100 ms
            // until serviceSearchCompleted marks it completed; a second try runs only if the first
            // did not succeed.
            for (int tryCount = 0; tryCount < 2 && !listener.success; tryCount++) {
                listener.completed = false;
                listener.success = false;
                UUID uuids[] = {new UUID("0003", true)};
                localDevice.getDiscoveryAgent().searchServices(null, uuids, remoteDevice, listener);
                System.out.print("    Discovering: ");
                while (!listener.completed) {
                    Thread.sleep(100);
                }
            }
            if (!listener.success) {
                throw new RuntimeException("RemoteDevice not available.");
            }
            System.out.println("    Creating connection...");
            Thread.sleep(500);
            int maxRetries = 10;
            for (int i = 1; i <= maxRetries; i++) {
                try {
                    displayTray("Bluetooth EasySMS", "Connection try " + i + "/" + maxRetries, MessageType.INFO);
                    System.out.println("    Connection try " + i + "/" + maxRetries);
                    btConnection = (StreamConnection) Connector.open(
                            "btspp://" + remoteDeviceBluetoothMac + ":25");
                    System.out.println("    Connection successfully established in try " + i);
                    btIn = btConnection.openInputStream();
                    btOut = btConnection.openOutputStream();
                    btBufferedIn = new BufferedInputStream(btIn);
                    btBufferedOut = new BufferedOutputStream(btOut);
                    Thread.sleep(1000);
                    System.out.println("  Connected.");
                    displayTray("Bluetooth EasySMS", "Connected.", MessageType.INFO);
                    removeDisplayedMessage();
                    return;
                } catch (Exception e) {
                    displayTray("Bluetooth EasySMS", "Connection try " + i + "/" + maxRetries + " failed. Will try again.", MessageType.INFO);
                    System.out.println("    Connection try " + i + "/" + maxRetries + " failed.");
                    // Every failed attempt costs at least 2 seconds, so giving up takes at least
                    // 20 seconds plus the time spent in Connector.open.
                    Thread.sleep(2000);
                }
            }
            throw new RuntimeException("Connection to RemoteDevice failed.");
        } else {
            System.out.println("  Already connected.");
        }
    }
    /**
     * Does nothing when there is no connection. The buffered wrappers are dropped without being
     * closed, and the raw streams and connection are closed instead. The fields are then nulled so
     * checkBluetooth returns false and the next openBluetooth reconnects. If a close throws, the
     * fields after it stay set and the exception reaches the caller.
     */
    static void closeBluetooth() throws Exception {
        if (btConnection != null) {
            System.out.println("  Disconnecting.");
            displayTray("Bluetooth EasySMS", "Disconnecting.", MessageType.INFO);
            btBufferedIn = null;
            btBufferedOut = null;
            btIn.close();
            btOut.close();
            btConnection.close();
            btConnection.close();
            btConnection = null;
            btIn = null;
            btOut = null;
            System.gc();
            Thread.sleep(1000);
            System.out.println("  Disconnected.");
            displayTray("Bluetooth EasySMS", "Disconnected.", MessageType.INFO);
            removeDisplayedMessage();
        } else {
            System.out.println("  Already disconnected.");
        }
    }
    
    /**
     * On a separate thread, so the caller is not blocked, it waits one second and then removes and
     * re-adds the icon, so a message shown just before does not stay up.
     */
    static void removeDisplayedMessage() {
        if (trayIconSupported) {
            new Thread(new Runnable() {
                public void run() {
                    try {                
                        Thread.sleep(1000);                    
                        SystemTray.getSystemTray().remove(trayIcon);
                        SystemTray.getSystemTray().add(trayIcon);
                    } catch (Exception e) {
                        System.out.println("Caught and ignored error: " + e);
                    }                
                }
            }).start();
        }
    }
    
    static void displayTray(String title, String message, MessageType messageType) {
        if (trayIconSupported) {
            trayIcon.displayMessage(title, message, messageType);
        }
    }

    /**
     * Loads sms.png from the working directory and builds a three-item popup menu. Only
     * UnsupportedOperationException disables the tray; other errors, such as a missing image,
     * propagate out of main.
     */
    static void setTray() throws Exception {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            BufferedImage image = ImageIO.read(new File("sms.png"));
            trayIcon = new TrayIcon(image);
            trayIcon.setImageAutoSize(true);
            SystemTray.getSystemTray().add(trayIcon);
            displayTray("Bluetooth EasySMS", "Initializing Application", MessageType.INFO);
            PopupMenu menu = new PopupMenu();
            MenuItem item;
            item = new MenuItem();
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        closeBluetooth();
                        Thread.sleep(1000);
                        displayTray("Bluetooth EasySMS", "Closed", MessageType.WARNING);
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        displayTray("Bluetooth EasySMS", "Error closing: " + e, MessageType.WARNING);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            System.out.println("Caught and ignored error: " + e1);
                        }
                    }
                    // Exit happens even when closing the link failed.
                    System.exit(0);
                }
            });
            item.setLabel("Exit");
            menu.add(item);
            item = new MenuItem();
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        closeBluetooth();
                    } catch (Exception e) {
                        displayTray("Bluetooth EasySMS", "Error while closing: " + e, MessageType.WARNING);
                        System.out.println("Caught and ignored error: " + e);
                    }
                }
            });
            item.setLabel("Close bluetooth connection");
            menu.add(item);
            item = new MenuItem();
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        // Runs on the AWT event thread, so the tray menu stays blocked until the
                        // connection attempts finish or give up.
                        openBluetooth();
                    } catch (Exception e) {
                        displayTray("Bluetooth EasySMS", "Error while connecting: " + e, MessageType.ERROR);
                        System.out.println("Caught and ignored error: " + e);
                    }
                }
            });
            item.setLabel("Start Bluetooth connection");
            menu.add(item);
            trayIcon.setPopupMenu(menu);
        } catch (UnsupportedOperationException e) {
            trayIconSupported = false;
        }
    }
}
