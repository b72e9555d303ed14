/*
 * Holds one tracked unit's identity and settings and maps its driver_id code to drawable resources
 * for map icons. Field initializers supply the defaults, and the eight-argument constructor then
 * overwrites all three settings. getSmallIcon and getLargeIcon delegate to private switches over
 * the codes 1 to 5 and 78 to 120, with any other code falling back to the blue person drawable.
 */
package com.quabevel.lib;

public class Vehicle {

  /**
   * Neither constructor assigns id, so it stays 0 unless a caller sets it.
   */
  public long id;
  public long sc_id ;
  public String imei;
  public long lp;
  public String name;
  public long driver_id;

  public int time_route = 0;
  /**
   * This default of 50 survives only with the no-argument constructor; the other constructor
   * replaces it, and VehMSG, for example, passes 0.
   */
  public int GPS_reporting_interval = 50;
  public int is_stolen = 0;

  /**
   * Neither constructor touches these two flags, so a new vehicle starts unchecked and on.
   */
  public boolean checked =false;
  public boolean status = true; //On Off



    /**
     * Sets sc_id and lp to -1 and leaves imei and name null; driver_id stays 0, so both icon
     * getters return the default blue person drawable.
     */
    public Vehicle() {
    	this.sc_id = -1;
        this.lp = -1;
    }


    /**
     * Stores every argument as given, with no range checks; driver_id later decides which icon is
     * shown.
     */
    public Vehicle(long _sc_id, String _imei, long _lp, String _name, long _driver_id,int _time_route,int _gpsInterval,int _is_stolen) {
        this.sc_id=_sc_id;
        this.imei=_imei;
        this.lp=_lp;
        this.name=_name;
        this.driver_id=_driver_id;
        this.time_route=_time_route;
        this.GPS_reporting_interval=_gpsInterval;
        this.is_stolen=_is_stolen;
    }

    /**
     * The first three pieces have no separator, so sc_id 7, imei "A" and name "B" print as "sc_id:
     * 7imei: Aname: B | driver_id: ..."; id, lp, time_route and is_stolen are left out.
     */
    public String toString() {
    	return ("sc_id: "  + sc_id) + ("imei: "  + imei) 
    					+ ("name: " + name)
    					+ " | driver_id: " + driver_id
    					+ " | GPS: " + GPS_reporting_interval
    					+ " | checked: " + checked
    					+ " | status: " + (status?"ON":"OFF");
    }
    
    /**
     * Returns a resource id from the generated R class, chosen by driver_id.
     */
    public int getSmallIcon(){
    	return getSmallIconPRV(this.driver_id);
    }

    private int getSmallIconPRV(long driver_id){
    	// The long is narrowed to int first, keeping only its low 32 bits: 4294967297 becomes 1
    	// and yields peopleblue, while 0 or 6 to 77 fall through to the default.
    	switch ((int)driver_id){
    			case 1: return R.drawable.peopleblue;
    			case 2: return R.drawable.peoplegreen;
    			case 3: return R.drawable.peoplegrey;
    			case 4: return R.drawable.peoplepink;
    			case 5: return R.drawable.peoplepurple;
    			case 78: return R.drawable.ambulance;
    			case 79: return R.drawable.army;
    			case 80: return R.drawable.bigcar0;
    			case 81: return R.drawable.bigcar1;
    			case 82: return R.drawable.bigcar2;
    			case 83: return R.drawable.bus;
    			case 84: return R.drawable.bus0;
    			case 85: return R.drawable.bus2;
    			case 86: return R.drawable.cabrioletred;
    			case 87: return R.drawable.car0;
    			case 88: return R.drawable.car1;
    			case 89: return R.drawable.car2;
    			case 90: return R.drawable.car3;
    			case 91: return R.drawable.cargrey;
    			case 92: return R.drawable.classiccar;
    			case 93: return R.drawable.classycar;
    			case 94: return R.drawable.dodge;
    			case 95: return R.drawable.fireescape;
    			case 96: return R.drawable.firefighters2;
    			case 97: return R.drawable.firetruck1;
    			case 98: return R.drawable.firetruck2;
    			case 99: return R.drawable.jeep;
    			case 100: return R.drawable.longhaul;
    			case 101: return R.drawable.lorrygreen;
    			case 102: return R.drawable.minibus;
    			case 103: return R.drawable.minicar;
    			case 104: return R.drawable.minicar2;
    			case 105: return R.drawable.police;
    			case 106: return R.drawable.police1;
    			case 107: return R.drawable.schoolbus;
    			case 108: return R.drawable.schoolbus2;
    			case 109: return R.drawable.taxi;
    			case 110: return R.drawable.towtruckyellow;
    			case 111: return R.drawable.tractorunitblack;
    			case 112: return R.drawable.truck0;
    			case 113: return R.drawable.truck1;
    			case 114: return R.drawable.truck2;
    			case 115: return R.drawable.truck3;
    			case 116: return R.drawable.truck4;
    			case 117: return R.drawable.truck5;
    			case 118: return R.drawable.truck6;
    			case 119: return R.drawable.truckyellow;
    			case 120: return R.drawable.wagon;
    			// Unknown codes get the same drawable as code 1, so the returned id cannot tell
    			// them apart.
    			default:
    				return R.drawable.peopleblue;
    	}
    }
    
    /**
     * Looks up the larger drawable for the same driver_id through the second switch.
     */
    public int getLargeIcon(){
    	return getLargeIconPRV(this.driver_id);
    }
    
	private int getLargeIconPRV(long driver_id) {
		// Narrowed to int the same way as the small-icon switch, with the same codes and the same
		// fallback.
		switch ((int)driver_id){
			case 1: return R.drawable.peopleblue_large;
			case 2: return R.drawable.peoplegreen_large;
			case 3: return R.drawable.peoplegrey_large;
			case 4: return R.drawable.peoplepink_large;
			case 5: return R.drawable.peoplepurple_large;
			case 78: return R.drawable.ambulance_large;
			case 79: return R.drawable.army_large;
			case 80: return R.drawable.bigcar0_large;
			case 81: return R.drawable.bigcar1_large;
			case 82: return R.drawable.bigcar2_large;
			case 83: return R.drawable.bus_large;
			case 84: return R.drawable.bus0_large;
			case 85: return R.drawable.bus2_large;
			case 86: return R.drawable.cabrioletred_large;
			case 87: return R.drawable.car0_large;
			case 88: return R.drawable.car1_large;
			case 89: return R.drawable.car2_large;
			case 90: return R.drawable.car3_large;
			case 91: return R.drawable.cargrey_large;
			case 92: return R.drawable.classiccar_large;
			case 93: return R.drawable.classycar_large;
			case 94: return R.drawable.dodge_large;
			case 95: return R.drawable.fireescape_large;
			case 96: return R.drawable.firefighters2_large;
			case 97: return R.drawable.firetruck1_large;
			case 98: return R.drawable.firetruck2_large;
			case 99: return R.drawable.jeep_large;
			case 100: return R.drawable.longhaul_large;
			case 101: return R.drawable.lorrygreen_large;
			case 102: return R.drawable.minibus_large;
			case 103: return R.drawable.minicar_large;
			case 104: return R.drawable.minicar2_large;
			case 105: return R.drawable.police_large;
			case 106: return R.drawable.police1_large;
			case 107: return R.drawable.schoolbus_large;
			case 108: return R.drawable.schoolbus2_large;
			case 109: return R.drawable.taxi_large;
			case 110: return R.drawable.towtruckyellow_large;
			case 111: return R.drawable.tractorunitblack_large;
			case 112: return R.drawable.truck0_large;
			case 113: return R.drawable.truck1_large;
			case 114: return R.drawable.truck2_large;
			case 115: return R.drawable.truck3_large;
			case 116: return R.drawable.truck4_large;
			case 117: return R.drawable.truck5_large;
			case 118: return R.drawable.truck6_large;
			case 119: return R.drawable.truckyellow;
			case 120: return R.drawable.wagon;
			default:
				return R.drawable.peopleblue;
		}
	}
}
