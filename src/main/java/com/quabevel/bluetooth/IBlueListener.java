/*
 * Callbacks for push-to-talk events and tether state changes from BluetoothTether.
 */
package com.quabevel.bluetooth;

public interface IBlueListener {
   
   public void dataRecv(BlueEvent dEvent);
   public void bluetoothTethered(boolean status);
   
}
