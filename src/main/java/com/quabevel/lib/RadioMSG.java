/*
 * Decodes a radio reply whose data is an opcode, '#', then a payload. It fills only the result
 * field that matches the opcode: gateway list, channel change, radio status, unit status,
 * emergency or call info. Any other opcode leaves every result field null. Most branches catch
 * parse errors, log them through SM and keep a partly filled object. The gateway-list branch and
 * the opcode split have no catch, so bad input there throws out of the constructor.
 */
package com.quabevel.lib;

import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.lib.radio.RadioStatus;
import com.quabevel.lib.radio.SUstatus;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.Zone_and_channel;

import java.util.ArrayList;

public class RadioMSG extends TCPmsg{
	
	public int rOpcode; 
	public String payload="";
	public ArrayList<RadioGW> RadioGWList=null;
	public Zone_and_channel zac= null;
	public RadioStatus rStatus=null;
	public SUstatus suStatus=null;
	public Emerg emerg=null;
	public IncCall incCall=null;
	public ArrayList<Contact> contacts;

	public RadioMSG(TCPmsg msg) {
		super(msg);		
		// Text after a second '#' is ignored, and data without any '#' has no element 1 and
		// throws.
		String[] rmsgArray = data.split("#");
		rOpcode=Integer.parseInt(rmsgArray[0]);
		payload=rmsgArray[1];
		
		switch (rOpcode) {
		case OperationCodes.RADIO_STATUS_BRDCST:
			// list of radio gateways with their zones and channels
			RadioGWList= new ArrayList<RadioGW>();
				// Gateways are split by ';', with fields split by '&' as ID, GW_ID, IMEI, IP and
				// zones. Zones are split by '@' as dbID:id:name:channels, and channels by ',' as
				// dbID/id/name. For example, zone text 10:1:North:5/1/A,6/2/B yields zone 10 with
				// two channels. Gateways with fewer than five fields are skipped.
				String[] gwCommaArray = payload.split(";");
				int gwCount=0;
				for(int i=0; i<gwCommaArray.length; i++)
				{
					String[] gwArray = gwCommaArray[i].split("&");
					if(gwArray.length<5)
						continue;
					RadioGW radioGW = new RadioGW();
					radioGW.ID=Integer.parseInt(gwArray[0]);
					radioGW.GW_ID=Integer.parseInt(gwArray[1]);
					radioGW.IMEI=gwArray[2];
					radioGW.IP=gwArray[3];
					
					String[] zoneArray=gwArray[4].split("@");
					for(int j=0;j<zoneArray.length;j++)
					{
						Zone zone= new Zone();
						String[] dbZoneArray = zoneArray[j].split(":");
						zone.dbID=Integer.parseInt(dbZoneArray[0]);
						zone.id=Integer.parseInt(dbZoneArray[1]);
						zone.ZoneName=dbZoneArray[2];
						
						String[] channelArray=dbZoneArray[3].split(",");
						for(int k=0;k<channelArray.length;k++)
						{
							Channel channel= new Channel();
							String[] chArray= channelArray[k].split("/");
							
							
							channel.dbID=Integer.parseInt(chArray[0]);
							channel.id=Integer.parseInt(chArray[1]);
							channel.chName=chArray[2];
							zone.channelList.add(channel);
							
						}
						radioGW.zoneList.add(zone);
					}
					RadioGWList.add(radioGW);	
					gwCount++;
					
				}
					// gwCount rises once per added gateway, so this logged total is twice the list
					// size; it is used only in the log line.
					int count=gwCount+RadioGWList.size();		
					SM.Debug("radio", "RadioGWList size:"+RadioGWList.size() + " total:"+ count);
		break;
		
		case OperationCodes.CHANNEL_BRDCST: // changed to another channel cmd 204
		     // Payload is gwID/rgwID&zone/channel, so 3/7&2/5 gives gateway 3, radio gateway 7,
		     // zone 2 and channel 5.
		     try{
		    	 zac=new Zone_and_channel();
			     String[] parms=payload.split("&");
			     String[] gwarr= parms[0].split("/");
			     zac.gwID=Integer.parseInt(gwarr[0]);
			     zac.rgwID=Integer.parseInt(gwarr[1]);
			     String[] zacarr= parms[1].split("/");
			     zac.zoneNr=Integer.parseInt(zacarr[0]);
			     zac.channelNr=Integer.parseInt(zacarr[1]);
		       }
		  	  	 catch(Exception e)
		  	  	 {
		  	  		 SM.Debug("Cmd 204 error:" + e.toString());
		  	  	 }
			     break;
		case OperationCodes.RADIO_STATUS_REP:		
			try{
				rStatus= new RadioStatus();
				
			// 4 or 5 fields describe an ongoing call, otherwise gateway status
				String[] statusArray=payload.split("&");
				// Four or five fields describe an active call: status, type, a caller number
				// stored as both Imei and callerID, a group stored as both groupId and callDestID,
				// and an optional user. status is then forced to 1.
				if (statusArray.length == 4 || statusArray.length == 5) {
                    rStatus.status = 1;
                    rStatus.incCall.callStatus = Integer.parseInt(statusArray[0]);
                    rStatus.incCall.callType = Integer.parseInt(statusArray[1]);
                    rStatus.incCall.Imei = Integer.parseInt(statusArray[2]);
                    rStatus.incCall.callerID = Integer.parseInt(statusArray[2]);
                    rStatus.incCall.groupId = Integer.parseInt(statusArray[3]);
                    rStatus.incCall.callDestID = Integer.parseInt(statusArray[3]);
                    if (statusArray.length == 5) {
                        rStatus.incCall.userID = Integer.parseInt(statusArray[4]);
                    }
				}
				else {
					// Otherwise the payload reads gwID/rgwID&status.
					String[] gw=statusArray[0].split("/");
					rStatus.gwID=Integer.parseInt(gw[0]);
					rStatus.rgwID=Integer.parseInt(gw[1]);
					rStatus.status=Integer.parseInt(statusArray[1]);
				}					
			} catch(Exception e){
				SM.Debug("Cmd 199 error:" + e.toString());
			}				
			break;
		case 115: //incoming tm - action required 
		case 116: //outgoing tm - action required
		case 117: //incoming tm
			try{
				incCall=new IncCall();
				incCall.opCode = rOpcode;
				// Only the last payload character is read as the call status, so a payload ending
				// in 1 gives 1; a non-digit ending is caught and logged.
				incCall.callStatus= Integer.parseInt(payload.substring(payload.length()-1,payload.length()));
				
			} catch(Exception e){
				SM.Debug("Cmd 115,116,117 error:" + e.toString());
			}	
			break;
		case OperationCodes.UNIT_STATUS_UPDATE:
			try{
				suStatus= new SUstatus();
				String[] parms=payload.split("&");
				suStatus.imei=Long.parseLong(parms[0]);
				suStatus.status=Integer.parseInt(parms[1]);
				
			} catch(Exception e){
				SM.Debug("Cmd 250 error:" + e.toString());
			}
			break;
		// Opcodes 121 to 123 decode exactly like 115 to 117.
		case 121:
		case 122:
		case 123:
			try{
				incCall=new IncCall();
				incCall.opCode = rOpcode;
				incCall.callStatus= Integer.parseInt(payload.substring(payload.length()-1,payload.length()));
				
			} catch(Exception e){
				SM.Debug("Cmd 121, 122, 123 error:" + e.toString());
			}	
			break;
		case 125:
		case OperationCodes.CALL_STATUS_BRDCST:			
			try{
			incCall=new IncCall();
			incCall.opCode = rOpcode;
			// Payload is gwID/rgwID/imei&status&type&group&user; a missing field throws at its
			// index and leaves the later fields unset.
			String[] full_payload=payload.split("&");
			String[] gwdata=full_payload[0].split("/");
			incCall.gwID=Integer.parseInt(gwdata[0]);
			incCall.rgwID=Integer.parseInt(gwdata[1]);
			incCall.Imei = Long.parseLong(gwdata[2]);
			incCall.callStatus=Integer.parseInt(full_payload[1]);
			incCall.callType=Integer.parseInt(full_payload[2]);
			incCall.groupId=Integer.parseInt(full_payload[3]);
			incCall.userID=Integer.parseInt(full_payload[4]);			
			} catch(Exception e){						
				SM.Debug("Cmd 125, 126 error:" + e.toString());
			}
			break;	
		case OperationCodes.CALL_TYPE_REP: //call type changed
			try{
			incCall=new IncCall();
			incCall.opCode = rOpcode;
			// Payload is callType/callStatus, read in that order.
			String[] call_type=payload.split("/");
			incCall.callType=Integer.parseInt(call_type[0]);
			incCall.callStatus=Integer.parseInt(call_type[1]);			
			SM.Debug("GOT CHANGE CALL TYPE MSG",incCall.opCode+" # "+incCall.callType+" # "+incCall.callStatus);
			} catch(Exception e){						
				SM.Debug("Cmd 115,116,117 error:" + e.toString());
			}
			break;	
		case 172: //mic state changed
			try{
				incCall=new IncCall();
				incCall.opCode = rOpcode;
				// Payload is mic_type/signal_type/mic_state/mic_gain, stored in a new Mic attached
				// to incCall.
				String[] micData=payload.split("/");
				incCall.mic=new Mic();
				incCall.mic.mic_type=Integer.parseInt(micData[0]);
				incCall.mic.signal_type=Integer.parseInt(micData[1]);
				incCall.mic.mic_state=Integer.parseInt(micData[2]);
				incCall.mic.mic_gain=Integer.parseInt(micData[3]);
				
				SM.Debug("GOT Mic state changed",incCall.opCode+" # "+incCall.mic.mic_state);
				
			} catch(Exception e){						
				SM.Debug("Cmd 172 error:" + e.toString());
			}
			break;	
		case OperationCodes.EMERGENCY_REP:
			try{
				emerg=new Emerg();
				// Payload is function/status; this is the last case, so no break is needed.
				String[] state=payload.split("/");
				emerg.function=Integer.parseInt(state[0]);
				emerg.status=Integer.parseInt(state[1]);				
				
			} catch(Exception e){
				SM.Debug("Cmd 230 error:" + e.toString());
			}
			
		}
	}
}
