/*
 * Splits data on ';' into records and '&' into fields, skips records with fewer than three fields,
 * and builds a User from fields 1 (parsed as int), 0 and 2.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class LoginMSG extends TCPmsg {
	
	public ArrayList<User> userList;
	
	public LoginMSG(TCPmsg msg)
	{
		super(msg);
		userList=new ArrayList<User>();	
		String[] usersArray= data.split(";");
		for(int i=0; i<usersArray.length; i++)
		{
			String[] userArray = usersArray[i].split("&");
			if(userArray.length < 3)
				continue;
			User user= new User(Integer.parseInt(userArray[1]), "","",userArray[0],userArray[2], 0,0);
			userList.add(user);
		}		
	}
}
