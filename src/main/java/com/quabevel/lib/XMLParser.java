/*
 * Finds, downloads and parses radio configuration XML. getXMLPath walks external storage for paths
 * ending in .xml, and downloadXMLFile saves a URL's body as radioConfigFile.xml at the storage
 * root. parseXML reads a stream with a pull parser into a ConfigFile of contacts, the radio id and
 * ip, and zones with their channels. The shared config field is built on START_DOCUMENT and
 * returned, or set to null on parser or read errors.
 */
package com.quabevel.lib;

import android.os.Environment;
import android.util.Xml;

import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {
	
	/**
	 * Reset by each getXMLPath call and then filled by recursiveFileFind, so that reset must come
	 * before the recursion.
	 */
	private ArrayList<String> xmlPath;
	private ConfigFile config;

	public XMLParser() {
		super();
		
	}

	public ArrayList<String> getXMLPath(){
		xmlPath = new ArrayList<String>();
		
		// listFiles returns null for an unreadable directory, and recursiveFileFind then treats it
		// as holding nothing.
		File [] files = Environment.getExternalStorageDirectory().listFiles(); 
		
		recursiveFileFind(files);
		
		return xmlPath;
	}
	
	public ConfigFile parseXML( InputStream in ) {
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		ArrayList<Zone> zoneList = new ArrayList<Zone>();
		Radio radio = new Radio();
	    
		try {
			  parser.setInput(in, null);
			  int eventType;
			  boolean done = false;
			  Contact c = null;
			  Zone z = null;
			  Channel ch = null;
			  
			  eventType = parser.getEventType();
			  String name = "";
			 
			  while (eventType != XmlPullParser.END_DOCUMENT && !done){
			     
			     
			      switch (eventType){
			          case XmlPullParser.START_DOCUMENT:
			        	  config = new ConfigFile();
			        	  break;
			         
			          case XmlPullParser.START_TAG:
			              name = parser.getName();
			              if (name.equalsIgnoreCase("contact")){
			            	  
			            	   c = null;
			            	   try {
			            		   
									// Contact attributes are read by position, not by name: index
									// 3 must be Digital, 0 is the name, 1 the call type and 2 the
									// numeric id.
									if (parser.getAttributeValue(3).equalsIgnoreCase("Digital")) {
										c = new Contact(0, "", 0, 1, 1);
										c.name = parser.getAttributeValue(0);
										String logicalID = parser.getAttributeValue(1);
										// Any other call-type text leaves contactType as the
										// Contact constructor set it, and the end-tag check then
										// decides whether the contact is kept.
										if (logicalID.equals("Private Call")) {
											c.contactType = 1;
										} else if (logicalID.equals("Group Call")) {
											c.contactType = 2;
										}
										c.id = Integer.parseInt(parser.getAttributeValue(2));
									} else {
										c = null;
									}

								} catch (Exception e) {
									SM.Exception(e.toString());
									// c is still null if the exception came from the mode check.
									if (c != null)
										c.id = 0;
								}
			            	   
			              } else if(name.equalsIgnoreCase("radio-id")) {
			            	  
			            	  try {
								// nextText reads the element's text and stops on its end tag,
								// which the following next() skips, so no END_TAG case runs for
								// radio-id.
								radio.id = Integer.parseInt(parser.nextText());
							} catch (Exception e) {
								SM.Debug(e.toString());
							}
			            	  
			              } else if(name.equalsIgnoreCase("radio-ip")) {
			            	  radio.ip = parser.nextText();
				          } else if(name.equalsIgnoreCase("zone")){
				            	
				            	   z = new Zone();
				            	   
				            	   try {
				            		   // Attribute 0 serves as both dbID and id and attribute 1 as
				            		   // the name; a non-numeric attribute 0 is logged and leaves
				            		   // all three unset.
				            		   z.dbID = Integer.valueOf(parser.getAttributeValue(0));
									   z.id=Integer.valueOf(parser.getAttributeValue(0));
									   z.ZoneName = parser.getAttributeValue(1);
								} catch (Exception e) {
									SM.Debug(e.toString());
								}
				            	   
			              } else if(name.equalsIgnoreCase("channel")){
			            	  
			            	  ch = new Channel();
			            	  
			            	  try {
			            		  // The name is read first, so a non-numeric attribute 0 still
			            		  // leaves the name set but both ids unset.
			            		  ch.chName = parser.getAttributeValue(1);
								  ch.dbID = Integer.valueOf(parser.getAttributeValue(0));
								  ch.id = Integer.valueOf(parser.getAttributeValue(0));
							} catch (Exception e) {
								SM.Debug(e.toString());
							}
			              }
			              break;
			             
			          case XmlPullParser.END_TAG:
			        	
			        	  
			              name = parser.getName();
			              if (name.equalsIgnoreCase("contact") && c!=null){
			            	  
			            	  // only private and group call contacts are kept
			            	  if(c.contactType == 1 || c.contactType == 2) {
			            		  contacts.add(c);
			            	  }
			            	  
			              } else if(name.equalsIgnoreCase("channel")) {
			            	  
			            	  // Attaches the channel to the zone opened most recently; channels
			            	  // must sit inside a zone, because z is null before the first zone
			            	  // tag.
			            	  z.channelList.add(ch);
			            	  
			              } else if(name.equalsIgnoreCase("zone")) {
			            	  zoneList.add(z);
			              } else if(name.equalsIgnoreCase("configuration")){
			                  done = true;
			              }
			              break;
			      }
			      eventType = parser.next();
			  }
			  
			  config.contacts = contacts;
			  config.radio = radio;
			  
			  // Each zone that has no channels gets one placeholder channel named N/A with both
			  // ids 0, so callers always see a non-empty channel list.
			  for(Zone zone : zoneList) {
				  if(zone.channelList == null || (zone.channelList != null && zone.channelList.size() == 0)) {
					  zone.channelList = new ArrayList<Channel>();
					  Channel chan = new Channel();
					  chan.dbID = 0;
					  chan.chName = "N/A";
					  chan.id = 0;
					  zone.channelList.add(chan);
				  }
			  }
			  
			  config.zones = zoneList;	 
			  
		} catch (XmlPullParserException e) {
			SM.Exception(e.toString());
			config  = null;
		} catch (IOException e) {
			SM.Exception(e.toString());
			config  = null;
		}
		
		return config;
	}
	
	/* This Method Recursive search for XML files meaning files 
	 * which has .xml extension
	 */
	private void recursiveFileFind(File [] files) {
		
		if(files!=null) {
			int i = 0;
			String fileEx = "";
			
			while(i != files.length) {
				
				String filePath = files[i].getPath();
				if(files[i].isDirectory()){
					this.recursiveFileFind(files[i].listFiles());
				}
				i++;
				// The last four characters are compared ignoring case, so "/sdcard/a.XML" matches;
				// directories pass through this check too, so a folder named "maps.xml" is listed.
				fileEx = filePath.substring(filePath.length()-4, filePath.length());
				if(fileEx.equalsIgnoreCase(".xml")){
					xmlPath.add(filePath);	
				}
			} 
		}
		
	}

	/**
	 * Returns true once the body is copied to radioConfigFile.xml, and false after deleting that
	 * file on a bad URL or any I/O failure.
	 */
	public boolean downloadXMLFile(String xmlURL) {
		
		try {
			URL url = new URL(xmlURL); 
						
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			// no output: on Android it would turn the GET into a POST
			c.setDoOutput(false);
			c.connect();
			
			
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot,"radioConfigFile.xml");
			// Opening the stream truncates any earlier copy before the response is read, so a
			// failed transfer leaves partial data, which the catches then delete.
			FileOutputStream fos = new FileOutputStream(file);
			
	
			// An HTTP error status makes getInputStream throw an IOException, which reaches the
			// catch below and returns false.
			InputStream in = c.getInputStream();			
			byte[] buffer = new byte[1024];
			int len = 0;
			int total = 0;
			
			while ( (len = in.read(buffer)) > 0 ) {				
			    fos.write(buffer,0, len);
			    total = total + len;
			} 
			fos.close(); 
			
			
			SM.Debug(" ############## FINISH " + total);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			SM.Exception(e.toString());
			// Removes the target so no partial file remains; the logged flag only tells whether a
			// file was there to delete.
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot,"radioConfigFile.xml");
			boolean d = file.delete();
			SM.Debug("DELETE FILE: " + d);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			SM.Exception(e.toString());
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot,"radioConfigFile.xml");
			boolean d = file.delete();
			SM.Debug("DELETE FILE: " + d);
			return false;
		} 
		 
		return true;
	}
}
