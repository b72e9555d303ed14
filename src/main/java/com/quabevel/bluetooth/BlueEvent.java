/*
 * Immutable event holding two ints set once in the constructor; BluetoothTether sends PTTclicked 1
 * for a press and 0 for a release, with Connected always -1.
 */
package com.quabevel.bluetooth;

import java.util.EventObject;

public class BlueEvent extends EventObject
{

   private static final long serialVersionUID = -7646259130917916952L;
   
   private int PTTclicked;
   private int Connected;
   
   public BlueEvent(Object source, int _PTTclicked, int _Connected)
   {
      super(source);
      this.PTTclicked = _PTTclicked;     
      this.Connected  = _Connected;
   }
   
   public int PTTclicked() 
   {
      return PTTclicked;
   }   
   
   public int Connected() 
   {
      return Connected;
   }

}
