/*
 * Plain account record: id, names, login, password, user type, an ison flag and an optional linked
 * Vehicle. The no-argument constructor sets id -1 and type 1 and leaves the strings null; the
 * seven-argument form sets vehValue to null, and the eight-argument form links the given vehicle.
 */
package com.quabevel.lib;

public class User {
 public int id ;
 public String firstname;
 public String lastname;
 public int user_type;
 public String login;
 public String password;
 public Vehicle vehValue;
 public int ison;

    public User() {
    	this.id = -1;
        this.user_type = 1;
    }


    public User(int id, String firstname, String lastname ,String login, String password ,int user_type, int _ison) {
        this.id=id;
        this.firstname=firstname;
        this.lastname=lastname;
        this.login=login;
        this.password=password;
        this.user_type=user_type;
        this.ison=_ison;
        vehValue=null;
    }

    public User(int id, String firstname, String lastname ,String login, String password ,int user_type, int _ison, Vehicle _vehValue) {
        this.id=id;
        this.firstname=firstname;
        this.lastname=lastname;
        this.login=login;
        this.password=password;
        this.user_type=user_type;
        this.ison=_ison;
        vehValue= _vehValue;
    }

    /**
     * Leaves out the names, ison and the linked vehicle.
     */
    public String toString() {
        return "id: " + id + " | login: " + login + " | password: " + password + " | user_type: " + user_type;
    }


}
