/*
 * A zone that owns a list of channels, with two sorts that reorder that list in place.
 */
package com.quabevel.lib.radio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Zone {
	public int dbID;
	public int id;
	public String ZoneName="";

	public ArrayList<Channel> channelList=new ArrayList<Channel>();

	public Zone(){
		channelList=new ArrayList<Channel>();
	}

	public String toString(){
		return "zoneDbID: "+id+" |zoneID: "+dbID+" | ZoneName: "+ZoneName;
	}

	public void sortChannelListByName() {
		Collections.sort(channelList, new Comparator<Channel>() {
			@Override
			public int compare(Channel o1, Channel o2) {
				// If any channel's chName is null, this compare throws NullPointerException.
				return o1.chName.compareTo(o2.chName);
			}
		});
	}

	public void sortChannelListByChannelID() {
		Collections.sort(channelList, new Comparator<Channel>() {
			@Override
			public int compare(Channel o1, Channel o2) {
				// Orders by id descending, so ids 1, 3, 2 become 3, 2, 1; Collections.sort is
				// stable, so channels with equal ids keep their order.
				return o1.id < o2.id ? 1 : (o1.id > o2.id ? -1 : 0);
			}
		});
	}
}
