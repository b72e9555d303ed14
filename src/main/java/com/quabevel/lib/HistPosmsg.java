/*
 * Turns a history reply into a list of HistPos points, then gives each point a compass-style
 * heading based on its move from the point before it. The constructor splits data on ';' into
 * records and '&' into fields, and keeps fields 1, 2, 3, 5 and 6. It then passes the list to
 * CalcHeadingForArray, which walks neighbouring pairs through CalcHead.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class HistPosmsg extends TCPmsg {

	public ArrayList<HistPos> PosList; 
	public int count;
	
	public HistPosmsg(TCPmsg msg)
	{
		super(msg);		
		count=0;
		PosList= new ArrayList<HistPos>();		
		// A malformed number ends the whole loop but keeps the points parsed before it, and
		// headings are still computed for those.
		try{
			String[] vehArray= data.split(";");
			for(int i=0; i<vehArray.length; i++)
			{				
				String[] posArray=vehArray[i].split("&");
				// Records without the seven fields read below (up to the address, field 6) are skipped.
				if(posArray.length<7)
					continue;				
				HistPos pos= new HistPos();
				pos.lat=Double.parseDouble(posArray[1]);
				pos.lng=Double.parseDouble(posArray[2]);
				pos.speed=Integer.parseInt(posArray[3]);
				pos.timeGMT =Long.parseLong(posArray[5]);
				pos.Address= posArray[6];
				PosList.add(pos);				
			}
		}
		catch(Exception e)
		{
			SM.Debug("Error on parse hisotry:" + e.toString());
		}
		
		CalcHeadingForArray(PosList);		
		count+=PosList.size();
		SM.Debug("duda", "HistList size:"+PosList.size() + " total:"+ count);
		
	}	
	
	
	public ArrayList<HistPos> CalcHeadingForArray(ArrayList<HistPos> histpos)
	{
		// Adopts the given list as PosList and writes headings into its elements in place; the
		// first point gets none here, and a point that did not move inherits the previous heading.
		PosList=histpos;
		if(PosList.size() >1)
		{
			int heading=0;			
			HistPos prev = PosList.get(0);
			for(int i=1; i<PosList.size(); i++)
			{
				HistPos curr = PosList.get(i);
				heading=CalcHead(curr.lng,curr.lat,prev.lng,prev.lat,heading);
				curr.heading=heading;
				prev=curr;
			}
		}
		
		return PosList;
	}
	
	/**
	 * Arguments are the longitude then latitude of the current point, then of the previous one.
	 * Example: a move of +0.001 on both axes gives 90 for the latitude rise, then 45 once the
	 * positive longitude change is folded in; a pure negative longitude change gives 180.
	 */
	private int CalcHead( double x0, double y0,
			double x1, double y1 ,int prev_head)
	{
		int head=prev_head;

		double dx=x0-x1;
		double dy=y0-y1;

		boolean ewDir = false; // set when only the longitude changed
		boolean nsDir = false; // set when the latitude changed

		// A change under 0.00001 degrees on an axis counts as no change on that axis.
		if ((-0.00001 < dx && dx < 0.00001) && (-0.00001 <  dy && dy< 0.00001))   	 
		{
			// no movement: the previous heading is kept
			return head;
		}
		else if ((-0.00001 < dy && dy < 0.00001) ) // only the longitude changed
		{
			if (dx<0 )   
				head=180;
			else
				head=0;

			ewDir=true;
		}
		else
			// the latitude changed
		{
			if (dy > 0)
			{
				head=90;
			}
			else 
				head=270;

			nsDir=true;
		}

		if ((-0.00001 < dx && dx< 0.00001)) // longitude did not change
		{
			if(nsDir)
			{
				return head;
			}
			else
			{
				if (dy > 0)
				{
					if(head==180) head=135;
					if(head==0) head=45;
					return head;
				}
				else 
				{
					if(head==180) head=225;
					if(head==0) head=315;
					return head;
				}
			}


		}
		else
			// longitude changed as well
		{
			if(ewDir)
			{
				return head;
			}
			else
			{
				if (dx < 0)
				{
					if(head==90) head=135;
					if(head==270) head=225;
					return head;
				}
				else 
				{
					if(head==90) head=45;
					if(head==270) head=315;
					return head;
				}
			}

		}
	}

}
