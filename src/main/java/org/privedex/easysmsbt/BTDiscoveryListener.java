/*
 * Holds the result of a Bluetooth service search that the proxy starts and then polls. The stack
 * calls back into it: serviceSearchCompleted prints the outcome and sets success and completed,
 * and openBluetooth waits on those two flags. The other callbacks only print or store the last
 * device seen.
 */
package org.privedex.easysmsbt;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class BTDiscoveryListener implements DiscoveryListener {
  RemoteDevice device = null;
  /**
   * Volatile so that the polling loop in openBluetooth, which runs on another thread, sees the
   * writes made in serviceSearchCompleted; completed is written last, so success is already set
   * when the loop stops.
   */
  volatile boolean completed = false;
  volatile boolean success = false;
  boolean inquiryFinished = false;
  public BTDiscoveryListener() {
  }
  public void deviceDiscovered(RemoteDevice remotedevice, DeviceClass deviceclass) {
    device = remotedevice;
  }
  public void inquiryCompleted(int discType) {
    System.out.println("\r\n    inquiry completed: "+discType);
    inquiryFinished = true;
  }
  public void serviceSearchCompleted(int transID, int respCode) {
    System.out.println("\r\n    finished discovering.");

    System.out.print("    State: ");
    switch (respCode) {
    case SERVICE_SEARCH_COMPLETED:
      System.out.println("successful");
      break;
    case SERVICE_SEARCH_ERROR:
      System.out.println("Error discovering the device");
      break;
    case SERVICE_SEARCH_NO_RECORDS:
      System.out.println("probably successful");
      break;
    case SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
      System.out.println("RemoteDevice not available");
      break;
    }
    // A search that finds no matching records still counts as success, because it shows the phone
    // answered; only error and not-reachable codes fail.
    success = (SERVICE_SEARCH_COMPLETED == respCode || SERVICE_SEARCH_NO_RECORDS == respCode);
    completed = true;
  }
  public void servicesDiscovered(int transID, ServiceRecord [] servRecord) {
    System.out.print("ok.");
  }
}
