/*
 * Wraps one SQLiteDatabase, opened through DataBaseHelper, and copies rows of its vehicle, SMS,
 * Recordings, contacts and zonechannel tables to and from lib objects. Call openConnection first.
 * The read, insert and remove methods check the shared database field for null and then return an
 * empty list, null or a failure value, but closeConnection and the write, create and populate
 * methods use it unchecked. Each read walks a Cursor from moveToFirst until isAfterLast and copies
 * columns by index, so each SELECT's column order must match its getters. getAllContacts and
 * getAllZones create and fill their table when the read throws.
 */
package com.quabevel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quabevel.lib.Contact;
import com.quabevel.lib.Recording;
import com.quabevel.lib.SM;
import com.quabevel.lib.SMS;
import com.quabevel.lib.Vehicle;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DatabaseCommunication
{
	private Context context ;
	/**
	 * Stays null until openConnection succeeds, and every query goes through this one handle.
	 */
	private SQLiteDatabase database ;
	private DataBaseHelper myDbHelper;
	/**
	 * Set when the first open throws SQLException, which triggers one more open attempt. Only a
	 * failed retry clears it, so after a successful retry later openConnection calls also run the
	 * second open.
	 */
	private boolean first = false ;
	private boolean READONLY = false;  // used to open the db database
	
	public DatabaseCommunication(Context _context) 
	{
		context = _context ;
	}
	
	/**
	 * Builds a helper and calls createDataBase, turning an IOException into an Error. It then
	 * opens the database with a fresh helper and tries once more if that open throws SQLException.
	 * If both attempts fail, database keeps whatever value it had before, which may be a closed
	 * handle.
	 */
	public void openConnection()
	{
		myDbHelper = new DataBaseHelper(context);
		
		try 
		{
			myDbHelper.createDataBase();
			Log.d("CONNECT","Succes connection");
		} 
		catch (IOException ioe) 
		{
			throw new Error("Unable to create database");
		}
		
		myDbHelper = new DataBaseHelper(context);
		
		try
		{
			// Closes any earlier handle so reopening does not leave a connection open.
			if (database != null)
				database.close();
			
			database = myDbHelper.openDataBase(READONLY);
			Log.d("CONNECT","Opened Connection");
		}
		catch(SQLException sqle)
		{
			first = true ;
		}
		
		if (first)
		{
			try
			{
				if (database != null)
					database.close();
				
				database = myDbHelper.openDataBase(READONLY);
				Log.d("CONNECT","Opened Connection");
			}
			catch(SQLException sqle)
			{
				first = false ;
			}
		}
	}
	
	/**
	 * Throws NullPointerException if openConnection never set database.
	 */
	public void closeConnection()
	{
		database.close() ;
	}
	
	public boolean isOpen()
	{
		if (database != null)
			return database.isOpen() ;
		else
			return false ;
	}
	
	/**
	 * Reads columns 1 to 6 of vehicle by position, skips column 0, and always passes 0 and "imei"
	 * as the first two constructor arguments. The five fixed entries below are appended in every
	 * case, even when database is null, so the list never has fewer than five items.
	 */
	public ArrayList<Vehicle> getAllVehicle()
	{
		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>() ;
		
		if (database == null)
			Log.d("NULL","Database is null") ;
		else
		{
			Cursor csr = database.rawQuery("SELECT * from vehicle",new String[]{}) ;
			Log.d("CURSOR","cursor created") ;
			
			csr.moveToFirst() ;
			
			while (!csr.isAfterLast())
			{
				Vehicle vehicle = new Vehicle(0, "imei", csr.getInt(1), csr.getString(2), csr.getInt(3),csr.getInt(4), csr.getInt(5), csr.getInt(6)) ;
				vehicles.add(vehicle) ;
				csr.moveToNext() ;
			}
			
			csr.close() ;
		}
		
		vehicles.add(new Vehicle(0, "imei", 1, "Demo103", 89,0,0,0)) ;
		vehicles.add(new Vehicle(0, "imei", 1, "Demo104", 101,0,0,0)) ;
		vehicles.add(new Vehicle(0, "imei", 1, "Demo105", 95,0,0,0)) ;
		vehicles.add(new Vehicle(0, "imei", 1, "Demo106", 118,0,0,0)) ;
		vehicles.add(new Vehicle(0, "imei", 1, "Demo107", 111,0,0,0)) ;
		
		return vehicles ;
	}
	
	/**
	 * Reads no ORDER BY, so rows come in whatever order SQLite returns.
	 */
	public ArrayList<SMS> getAllSMS()
	{
		ArrayList<SMS> smses = new ArrayList<SMS>() ;
		
		if (database == null)
			SM.Debug("DBQuery","Database is null") ;
		else
		{
			Cursor csr = database.rawQuery("SELECT _id, timeGMT, imei_sour, imei_dest, mess, status from SMS",new String[]{}) ;
			
			csr.moveToFirst() ;
			
			while (!csr.isAfterLast())
			{
				SMS sms = new SMS() ;
				sms.idx = csr.getInt(0) ;
				sms.timeGMT = csr.getInt(1) ;
				sms.sc_id_sour = csr.getInt(2) ;
				sms.sc_id_dest = csr.getInt(3) ;
				sms.mess = csr.getString(4) ;
				sms.status = csr.getInt(5) ;
				sms.seq_idx = "" ;
				smses.add(sms) ;
				csr.moveToNext() ;
			}
			
			csr.close() ;
		}
		
		return smses ;
	}
	
	/**
	 * Returns every SMS where the id is either sender or receiver, oldest first. The id is
	 * concatenated into the SQL as a number, and getAllLastSMS relies on the ascending order.
	 */
	public ArrayList<SMS> getSMS_4Imei(long imei)
	{
		ArrayList<SMS> smses = new ArrayList<SMS>() ;
		
		if (database == null)
			SM.Debug("DBQuery","Database is null") ;
		else
		{
			Cursor csr = database.rawQuery("SELECT _id, timeGMT, imei_sour, imei_dest, mess, status from SMS where imei_sour ="+imei+" OR imei_dest ="+imei+" ORDER BY timeGMT ASC",new String[]{}) ;
			
			csr.moveToFirst() ;
			
			while (!csr.isAfterLast())
			{
				SMS sms = new SMS() ;
				sms.idx = csr.getInt(0) ;
				sms.timeGMT = csr.getInt(1) ;
				sms.sc_id_sour = csr.getInt(2) ;
				sms.sc_id_dest = csr.getInt(3) ;
				sms.mess = csr.getString(4) ;
				sms.status = csr.getInt(5) ;
				sms.seq_idx = "" ;
				smses.add(sms) ;
				csr.moveToNext() ;
			}
			
			csr.close() ;
		}
		
		return smses ;
	}
	
	/**
	 * Builds one entry per distinct nonzero id in imei_sour or imei_dest, holding the newest
	 * message involving that id, then sorts the entries oldest first. A message can appear twice.
	 * With ids {5,7} and a single message 5->7 at timeGMT 100, both lookups return that message.
	 */
	public ArrayList<SMS> getAllLastSMS()
	{
		ArrayList<SMS> smses = new ArrayList<SMS>() ;
		
		if (database == null)
			SM.Debug("DBQuery","Database is null") ;
		else
		{
			ArrayList<Integer> imeis = new ArrayList<Integer>() ;
			
			// UNION removes ids that occur as both source and destination, and the >0 filters drop
			// zero and negative ids.
			Cursor imeiCursor = database.rawQuery("SELECT B.imei FROM (SELECT DISTINCT imei_sour AS imei FROM SMS WHERE imei_sour>0 UNION SELECT DISTINCT imei_dest AS imei FROM SMS WHERE imei_dest>0) AS B",new String[]{}) ;
			
			imeiCursor.moveToFirst() ;
			
			while (!imeiCursor.isAfterLast())
			{
				imeis.add(imeiCursor.getInt(0)) ;
				imeiCursor.moveToNext() ;
			}
			
			imeiCursor.close() ;
			
			for (Integer imei_dest : imeis)
			{
				ArrayList<SMS> lSMS = getSMS_4Imei(imei_dest) ;
				
				if (lSMS.size() > 0)
				{
					// getSMS_4Imei sorts by timeGMT ascending, so the last element is the newest.
					SMS sms = lSMS.get(lSMS.size()-1) ;
					smses.add(sms) ;
				}
			}
			
			// now sort the SMSs based on timestamp
			
			Collections.sort(smses, new Comparator<Object>()
			{
				// Compares timeGMT explicitly instead of subtracting, which avoids int overflow
				// for distant timestamps.
				public int compare(Object o1, Object o2)
				{
					SMS s1 = (SMS)o1;
					SMS s2 = (SMS)o2;
					
					if (s1.timeGMT < s2.timeGMT)
						return -1 ;
					else if (s1.timeGMT > s2.timeGMT)
						return 1 ;
					else
						return 0;
				}
			});
		}
		
		return smses ;
	}
	
	/**
	 * _id is left out so SQLite assigns it. insert returns -1 on failure, so the result is false
	 * for that case or when database is null.
	 */
	public boolean insertSMS(SMS s)
	{
		long res = -1 ;
		
		if (database == null)
			SM.Debug("DBQuery","Database is null") ;
		else
		{
			ContentValues initialValues = new ContentValues();
			
			initialValues.put("timeGMT", s.timeGMT);
			initialValues.put("imei_sour", s.sc_id_sour);
			initialValues.put("imei_dest", s.sc_id_dest);
			initialValues.put("mess", s.mess);
			initialValues.put("status", s.status);

			res = database.insert("SMS", "", initialValues);
			SM.Debug("DBQuery","Database Insert result: "+res);
		}
		
		return (res != -1) ;
	}
	
	/**
	 * Newest first by _id. The column indices below follow the SELECT list.
	 */
	public ArrayList<Recording> getAllRecordings()
	{
		ArrayList<Recording> recordings = new ArrayList<Recording>() ;
		
		if (database == null)
			SM.Debug("DBQuery","Database is null") ;
		else
		{
			Cursor csr = database.rawQuery("SELECT _id, id_sour, id_dest, date, duration, filename, type from Recordings order by _id desc",new String[]{}) ;
			
			csr.moveToFirst() ;
			
			while (!csr.isAfterLast())
			{
				Recording r = new Recording() ;
				r.ID = csr.getInt(0) ;
				r.sourceRadioID = csr.getInt(1) ;
				r.destinationRadioID = csr.getInt(2) ;
				r.date = csr.getInt(3) ;
				r.duration = csr.getInt(4) ;
				r.filename = csr.getString(5) ;
				r.type = csr.getInt(6) ;
				
				recordings.add(r) ;
				csr.moveToNext() ;
			}
			
			csr.close() ;
		}
		
		return recordings ;
	}
	
	/**
	 * Returns null when database is null or Recordings has no rows.
	 */
	public Recording getLastRecording()
	{
		if (database == null)
			SM.Debug("DBQuery","Database is null") ;
		else
		{
			Cursor csr = database.rawQuery("SELECT _id, id_sour, id_dest, date, duration, filename, type from Recordings order by _id desc",new String[]{}) ;

			// Rows are ordered by _id desc, so the first row is the newest recording.
			csr.moveToFirst() ;
			
			if (csr.getCount() > 0)
			{
				Recording r = new Recording() ;
				r.ID = csr.getInt(0) ;
				r.sourceRadioID = csr.getInt(1) ;
				r.destinationRadioID = csr.getInt(2) ;
				r.date = csr.getInt(3) ;
				r.duration = csr.getInt(4) ;
				r.filename = csr.getString(5) ;
				r.type = csr.getInt(6) ;
				csr.close() ;
				
				return r ;
			}
			csr.close() ;
		}
		
		return null ;
	}
	
	/**
	 * Returns the new row id, or -1 when database is null or the insert fails.
	 */
	public long insertRecording(Recording r)
	{
		long res = -1 ;
		
		if (database == null)
			SM.Debug("Database is null") ;
		else
		{
			ContentValues initialValues = new ContentValues();
			
			initialValues.put("id_sour", r.sourceRadioID);
			initialValues.put("id_dest", r.destinationRadioID);
			initialValues.put("date", r.date);
			initialValues.put("duration", r.duration);
			initialValues.put("filename", r.filename);
			initialValues.put("type", r.type);

			res = database.insert("Recordings", "", initialValues);
			SM.Debug("DBQuery","Database Insert result: "+res);
		}
		
		return res ;
	}
	
	public boolean removeRecording(Recording rec)
	{
		long res = -1 ;
		
		if (database == null)
			SM.Debug("Database is null") ;
		else
		{
			ContentValues initialValues = new ContentValues();
			
			initialValues.put("id_sour", rec.sourceRadioID);
			initialValues.put("id_dest", rec.destinationRadioID);
			initialValues.put("date", rec.date);
			initialValues.put("duration", rec.duration);
			initialValues.put("filename", rec.filename);
			initialValues.put("type", rec.type);

			// Only rec.ID is used. The ContentValues built above do not take part in the delete.
			// delete returns the number of rows removed, 0 when nothing matched.
			res = database.delete("Recordings", "_id="+rec.ID, null);
			SM.Debug("DBQuery","Database Remove result: "+res);
		}
		
		// False when the database is null or no row was removed.
		return (res > 0) ;
	}
	
	/**
	 * Maps call_type text to contactType. A value other than the four accepted strings leaves
	 * contactType at its default. Any exception in the read, not only a missing table, leads to
	 * the catch block. Because the table is created only if missing, the catch then appends the
	 * preset rows to an existing table. That call still returns the empty list, and the rows
	 * appear on the next call.
	 */
	public ArrayList<Contact> getAllContacts(boolean overwriteDB)
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>() ;
		
		if (database == null)
			SM.Debug("DBQuery","Database is null") ;
		else
		{
			Cursor csr ;
			
			// see if contacts table is found
			
			try
			{
				csr = database.rawQuery("SELECT _id, call_id, name, call_type from contacts order by call_id asc",new String[]{}) ;
				
				if (csr != null)
				{
					csr.moveToFirst() ;
					
					// table was found and is still populated from before
					
					while (!csr.isAfterLast())
					{
						Contact c = new Contact() ;
						c.id = csr.getInt(1) ;
						c.name = csr.getString(2) ;
						// insertContact stores a number, but the text column turns it into "1" or
						// "2", which the checks below also accept.
						String call_type = csr.getString(3) ;

						// 1 = private call, 2 = group call
						if (call_type.equals("Private Call") || call_type.equals("1"))
							c.contactType = 1 ;
						else if (call_type.equals("Group Call") || call_type.equals("2"))
							c.contactType = 2 ;
						
						contacts.add(c) ;
						
						csr.moveToNext() ;
					}
					
					csr.close() ;
				}
			}
			catch(Exception e)
			{
				// table not found -> create and populate it with dummy info
				
				createContactsTable() ;
				populateContactsTable(overwriteDB) ;
			}
		}
		
		return contacts ;
	}
	
	/**
	 * Rows are sorted by zone_id, and within one zone_id "type desc" puts "zone" before "channel",
	 * so each zone exists before its channels are read. A zone's dbID comes from position and its
	 * id from zone_id. For example, rows (3,'Zone2','zone',3) and (1,'Ch5[Z2]','channel',3) give a
	 * zone with dbID 3 and id 3 holding channel id 1. The failure path works as in getAllContacts.
	 */
	public ArrayList<Zone> getAllZones(boolean overwriteDB)
	{
		ArrayList<Zone> zones = new ArrayList<Zone>() ;
		
		if (database == null)
			SM.Debug("DBQuery","Database is null") ;
		else
		{
			Cursor csr ;
			
			// see if zonechannel table is found
			
			try
			{
				csr = database.rawQuery("SELECT _id, position, name, type, zone_id from zonechannel order by zone_id asc, type desc",new String[]{}) ;
				
				if (csr != null)
				{
					csr.moveToFirst() ;
					
					ArrayList<Channel> channels = new ArrayList<Channel>() ;
					
					// table was found and is still populated from before
					
					while (!csr.isAfterLast())
					{
						String rowType = csr.getString(3) ;
						
						if (rowType.equals("zone"))
						{
							// row is defining a zone, sorted before its channels
							
							Zone z = new Zone() ;
							z.channelList = new ArrayList<Channel>() ;
							z.dbID = csr.getInt(1) ;
							z.ZoneName = csr.getString(2) ;
							z.id = csr.getInt(4) ;
							// Nothing is ever added to channels, so each zone gets its own new
							// empty list, which later channel rows fill.
							z.channelList = channels ;
							channels = new ArrayList<Channel>() ;
							
							zones.add(z) ;
						}
						else
						{
							// channel row
							Channel c = new Channel() ;
							c.id = csr.getInt(1) ;
							c.chName = csr.getString(2) ;
							c.id = csr.getInt(1) ;
							
							// save channel to zone - first look for zone with id
							
							for (Zone z : zones)
							{
								if (z.id == csr.getInt(4))
								{
									// found zone
									
									if (z.channelList == null)
										z.channelList = new ArrayList<Channel>() ;
									
									z.channelList.add(c) ;
								}
							}
						}
						
						csr.moveToNext() ;
					}
					
					csr.close() ;
				}
			}
			catch(Exception e)
			{
				// table not found -> create and populate it with dummy info
				
				createZoneChannelTable() ;
				populateZoneChannelTable(overwriteDB) ;
			}
		}
		
		return zones ;
	}
	
	/**
	 * Deletes every row, then writes each zone row followed by its channel rows. Each statement
	 * runs separately with no transaction, so a failure midway leaves the table partly written.
	 * position is set to z.id, so reading back gives dbID equal to id, and every zone needs a
	 * non-null channelList.
	 */
	public void writeConfigFileZonesAndChannels(ArrayList<Zone> zones)
	{
		database.execSQL("DELETE FROM zonechannel where 1=1") ;
		
		for (Zone z : zones)
		{
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (?,?,'zone',?)", new Object[]{z.id, z.ZoneName, z.id}) ;
			
			for (Channel ch : z.channelList)
				database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (?,?,'channel',?)", new Object[]{ch.id, ch.chName, z.id}) ;
		}
	}
	
	public void writeConfigFileContacts(ArrayList<Contact> contacts)
	{
		database.execSQL("DELETE FROM contacts where 1=1") ;
		
		// contactType is stored as its number in text, "1" or "2".
		for (Contact con : contacts)
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (?,?,?)", new Object[]{con.id, con.name, String.valueOf(con.contactType)}) ;
	}
	
	/**
	 * "if not exists" makes repeated calls harmless and keeps existing rows.
	 */
	public void createZoneChannelTable()
	{
		database.execSQL("create table if not exists zonechannel (_id integer primary key autoincrement,position INTEGER ,name text not null,type text not null,zone_id INTEGER not null)") ;
	}
	
	/**
	 * Appends rows without clearing the table. The true branch makes two zones, zone_id 1 with six
	 * channels and zone_id 3 with two. The false branch makes one zone whose channel positions 456
	 * to 459 match the group call ids that populateContactsTable writes in the same case.
	 */
	public void populateZoneChannelTable(boolean overwriteDB)
	{
		if (overwriteDB)
		{
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (1,'Zone1','zone',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (1,'Channel1','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (2,'Channel2','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (3,'Channel3','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (4,'Channel4','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (5,'Channel5','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (6,'Channel6','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (3,'Zone2','zone',3)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (1,'Ch5[Z2]','channel',3)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (2,'Ch6[Z2]','channel',3)") ;
		}
		else
		{
			// used for dmo
			
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (1,'Zone1','zone',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (456,'DMO TG1','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (457,'DMO TG2','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (458,'DMO TG3','channel',1)") ;
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (459,'DMO TG4','channel',1)") ;
		}
	}
	
	public void createContactsTable()
	{
		database.execSQL("create table if not exists contacts (_id integer primary key autoincrement,call_id INTEGER ,name text not null,call_type text not null)") ;
	}
	
	/**
	 * Like populateZoneChannelTable, it only appends, and it stores call_type as the labels that
	 * getAllContacts maps to 1 and 2.
	 */
	public void populateContactsTable(boolean overwriteDB)
	{
		if (overwriteDB)
		{
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (101,'UNIT101','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (102,'UNIT102','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (103,'UNIT103','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (104,'BASE104','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (114,'BASE114','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (124,'BASE124','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (1,'Call1','Group Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (2,'Call2','Group Call')") ;
		}
		else
		{
			// used for dmo
			
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (101,'UNIT101','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (102,'UNIT102','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (103,'UNIT103','Private Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (456,'DMO TG1','Group Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (457,'DMO TG2','Group Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (458,'DMO TG3','Group Call')") ;
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (459,'DMO TG4','Group Call')") ;
		}
	}
	
	/**
	 * Any exception is logged and swallowed, so -1 means either database is null or the insert
	 * failed. Otherwise the new row id is returned.
	 */
	public long insertContact(Contact con)
	{
		long res = -1 ;
		
		if (database == null)
			SM.Debug("Database is null") ;
		else
		{
			try
			{
				ContentValues initialValues = new ContentValues();
				
				initialValues.put("call_id", con.id);
				initialValues.put("name", con.name);
				// contactType is stored as a number.
				initialValues.put("call_type", con.contactType);
					
				res = database.insert("contacts", "", initialValues);	
				SM.Debug("DBQuery","Database Insert result: "+res);
			}
			catch(Exception e)
			{
				SM.Exception("DB[Insert Contact]", "Could not insert into DB") ;
			}
		}
		
		return res ;
	}
}
