package com.quabevel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Creates and opens the app's local database. createDataBase makes the file with the tables that
 * DatabaseCommunication reads and writes without creating them (vehicle, SMS, Recordings);
 * contacts and zonechannel are created by DatabaseCommunication itself.
 */
public class DataBaseHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "safedispatch.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * getAllVehicle reads columns 1 to 6 by position, in the order of Vehicle's constructor.
	 */
	private static final String CREATE_VEHICLE = "create table if not exists vehicle (_id integer primary key autoincrement,lp INTEGER,name text,driver_id INTEGER,time_route INTEGER,GPS_reporting_interval INTEGER,is_stolen INTEGER)";
	private static final String CREATE_SMS = "create table if not exists SMS (_id integer primary key autoincrement,timeGMT INTEGER,imei_sour INTEGER,imei_dest INTEGER,mess text,status INTEGER)";
	private static final String CREATE_RECORDINGS = "create table if not exists Recordings (_id integer primary key autoincrement,id_sour INTEGER,id_dest INTEGER,date INTEGER,duration INTEGER,filename text,type INTEGER)";

	private final Context context;

	public DataBaseHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Each statement uses "if not exists", so onUpgrade can run onCreate again over existing
		// tables.
		db.execSQL(CREATE_VEHICLE);
		db.execSQL(CREATE_SMS);
		db.execSQL(CREATE_RECORDINGS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only version 1 exists; the statements keep existing tables and data.
		onCreate(db);
	}

	/**
	 * Makes the database file and its tables if they are missing; an existing database is kept
	 * as it is. Throws IOException when the file cannot be created or opened.
	 */
	public void createDataBase() throws IOException
	{
		try
		{
			// The first writable open creates the file and runs onCreate. The handle is closed at
			// once because only the creation is wanted.
			SQLiteDatabase db = getWritableDatabase();
			db.close();
		}
		catch (SQLiteException e)
		{
			// The SQLite error is kept as the cause.
			throw new IOException("Error creating database: " + e.getMessage(), e);
		}
	}

	/**
	 * Opens the database made by createDataBase; the caller closes it. Throws
	 * android.database.SQLException (SQLiteException) when it cannot be opened.
	 */
	public SQLiteDatabase openDataBase(boolean readOnly)
	{
		// Opens the file outside the helper, without a create flag, so it fails if createDataBase
		// has not made the file yet.
		String path = context.getDatabasePath(DB_NAME).getPath();
		return SQLiteDatabase.openDatabase(path, null,
				readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
	}
}
