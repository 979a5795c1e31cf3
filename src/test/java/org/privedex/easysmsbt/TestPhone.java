package org.privedex.easysmsbt;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.rules.ExternalResource;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The phone's side for the tests: a device in an emulated stack and thread of its own that
 * accepts links on RFCOMM channel 25. The test itself reads and writes on each link.
 */
class TestPhone {
    private static Object proxyStack;
    String address;
    private final BlockingQueue<StreamConnection> links = new LinkedBlockingQueue<StreamConnection>();

    static TestPhone start() throws Exception {
        final TestPhone phone = new TestPhone();
        final CountDownLatch ready = new CountDownLatch(1);
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    LocalDevice localDevice = LocalDevice.getLocalDevice();
                    StreamConnectionNotifier notifier;
                    do {
                        notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101));
                    } while (!localDevice.getRecord(notifier).getConnectionURL(0, false).contains(":25;"));
                    phone.address = localDevice.getBluetoothAddress();
                    ready.countDown();
                    for (;;) {
                        phone.links.put(notifier.acceptAndOpen());
                    }
                } catch (Exception e) {
                    System.out.println("Phone stopped: " + e);
                }
            }
        });
        ready.await(30, TimeUnit.SECONDS);
        assertNotNull("phone started", phone.address);
        return phone;
    }

    StreamConnection nextLink() throws InterruptedException {
        StreamConnection link = links.poll(30, TimeUnit.SECONDS);
        assertNotNull("link to the phone opened", link);
        return link;
    }

    /**
     * Starts the emulator service in this JVM and the proxy's own stack before a test class, and
     * stops the service after it.
     */
    static ExternalResource emulator() {
        return new ExternalResource() {
            protected void before() throws Exception {
                System.setProperty("bluecove.stack", "emulator");
                EmulatorTestsHelper.startInProcessServer();
                EmulatorTestsHelper.useThreadLocalEmulator();
                proxyStack = BlueCoveImpl.getThreadBluetoothStackID();
            }

            protected void after() {
                EmulatorTestsHelper.stopInProcessServer();
            }
        };
    }

    /**
     * Gives the calling thread the proxy's stack, and resets the proxy's static state as main
     * would set it for the address, with the tray switched off.
     */
    static void resetProxy(String address) throws Exception {
        BlueCoveImpl.setThreadBluetoothStackID(proxyStack);
        BluetoothProxy.btConnection = null;
        BluetoothProxy.btIn = null;
        BluetoothProxy.btOut = null;
        BluetoothProxy.trayIconSupported = false;
        BluetoothProxy.localDevice = LocalDevice.getLocalDevice();
        BluetoothProxy.remoteDeviceBluetoothMac = address;
        Constructor<RemoteDevice> constr = RemoteDevice.class.getDeclaredConstructor(String.class);
        constr.setAccessible(true);
        BluetoothProxy.remoteDevice = constr.newInstance(address);
        BluetoothProxy.listener = new BTDiscoveryListener();
    }
}
