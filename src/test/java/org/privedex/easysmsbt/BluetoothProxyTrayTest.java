/*
 * Checks the proxy's system-tray menu against an emulated phone. setTray installs the icon, the
 * Start item opens a link that the phone accepts, and the Close item ends it, so the phone reads
 * end of stream. The test is skipped where no system tray is available.
 */
package org.privedex.easysmsbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.microedition.io.StreamConnection;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class BluetoothProxyTrayTest {
    @ClassRule
    public static final ExternalResource emulator = TestPhone.emulator();

    @Test(timeout = 60000)
    public void trayMenuStartsAndClosesTheLink() throws Exception {
        assumeTrue("a system tray is present", SystemTray.isSupported());
        TestPhone phone = TestPhone.start();
        TestPhone.resetProxy(phone.address);
        // resetProxy switches the tray flag off, so it is switched back on after that call.
        BluetoothProxy.trayIconSupported = true;

        BluetoothProxy.setTray();
        // If the flag is still true, setTray installed the icon and did not give up on the tray.
        assertTrue(BluetoothProxy.trayIconSupported);
        assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(BluetoothProxy.trayIcon));
        PopupMenu menu = BluetoothProxy.trayIcon.getPopupMenu();
        assertEquals(3, menu.getItemCount());
        assertEquals("Exit", menu.getItem(0).getLabel());
        assertEquals("Close bluetooth connection", menu.getItem(1).getLabel());
        assertEquals("Start Bluetooth connection", menu.getItem(2).getLabel());

        // The items are in the order Exit, Close, Start, so index 2 is Start.
        fire(menu.getItem(2));
        StreamConnection link = phone.nextLink();
        assertTrue(BluetoothProxy.checkBluetooth());
        fire(menu.getItem(1));
        assertFalse(BluetoothProxy.checkBluetooth());
        assertEquals(-1, link.openInputStream().read());
    }

    /**
     * Calls each of the item's listeners directly on the test thread, with the same kind of event
     * a click produces.
     */
    private static void fire(MenuItem item) {
        for (ActionListener action : item.getActionListeners()) {
            action.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
        }
    }
}
