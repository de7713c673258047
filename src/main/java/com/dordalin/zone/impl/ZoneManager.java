/*
 * Holds the zones of one host and fence type in a list and answers each lookup by linear search,
 * where the first match wins. addZone checks the zone's type and host, rejects configuration that
 * any stored zone's checkZone claims, then creates the zone subclass for the type; modZone changes
 * only the extra configuration. calcZoneID maps alarm parameters to a zone ID. ctrlZoneStatus and
 * getStatus set and read a zone's defence status, which GeneralFence.sendWarn checks before
 * queueing a warning.
 */
package com.dordalin.zone.impl;

import com.dordalin.fence.impl.GeneralFence;
import com.dordalin.zone.ZoneInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ZoneManager {

	List<GeneralZone> zoneList;

	String hostID;
	int    type;
	/**
	 * Log prefix built from the type; for example, type 2 gives "zoneManager-2 ".
	 */
	String preMsg;

	Logger logger = Logger.getLogger(ZoneManager.class);

	public ZoneManager(String hostID,int type){
		this.type = type;
		this.hostID = hostID;
		zoneList = new ArrayList<GeneralZone>();
		preMsg = "zoneManager-"+type+" ";
	}

	public int init(){
		return 0;
	}


	/**
	 * Two zones count as the same kind when their hostID and fence type both match; modZone uses
	 * this to refuse a change to either.
	 */
	private boolean comZones(ZoneInfo zi1,ZoneInfo zi2){
		if (!zi1.gethostID().equals(zi2.gethostID())){
			return false;
		}
		if (zi1.getfenceType()!=zi2.getfenceType()){
			return false;
		}
		return true;
	}

	/**
	 * Returns -1 if zi's type or host differ from this manager's, or if any stored zone's
	 * checkZone matches elements. Otherwise it builds the subclass for the type (for example, type
	 * 1 makes a PulseFenceZone), loads elements and the parms into it, copies zi's status and
	 * appends it. Zone IDs are not checked for duplicates, so later ID lookups find the earlier
	 * zone.
	 */
	public int addZone(ZoneInfo zi,String elements,int parm1,int parm2,int parm3){

		GeneralZone tmpzi = null;
		if (type!=zi.getfenceType()){
			logger.error(preMsg+" the type is invalid!");
			return -1;
		}
		if(!zi.gethostID().equals(hostID)){
			logger.error(preMsg+" the zoneID "+zi.getzoneID()+" is not belong the host "+hostID);
			return -1;
			
		}
		Iterator<GeneralZone> i = zoneList.iterator();
		while(i.hasNext()){
			GeneralZone tempzone = i.next();
			if (tempzone.checkZone(elements,parm1,parm2,parm3)){
			       logger.error(preMsg+" has exist related infomation. ");
			       return -1;
			}	
		}
//		implements of addZone
		switch(type){
			case GeneralFence.FenceType_Pulse:
				tmpzi = new PulseFenceZone(zi.getzoneID(),zi.gethostID(),zi.getfenceType());
			break;
			case GeneralFence.FenceType_Integ:
				tmpzi = new IntegFenceZone(zi.getzoneID(),zi.gethostID(),zi.getfenceType());
			break;
			case GeneralFence.FenceType_Defence:
				tmpzi = new DefenceFenceZone(zi.getzoneID(),zi.gethostID(),zi.getfenceType());
			break;
			case GeneralFence.FenceType_Position:
				tmpzi = new PositionFenceZone(zi.getzoneID(),zi.gethostID(),zi.getfenceType());
			break;
			default:
				logger.error(preMsg+"FenceType is invalid!");
				return -1;
			}
		  	tmpzi.setExtraInfo(elements,parm1,parm2,parm3);
		  	tmpzi.setStatus(zi.getstatus());
			zoneList.add(tmpzi);
			tmpzi.show();
			return 0;
	}

	/**
	 * Removes the first zone with this ID through the iterator, which avoids a
	 * ConcurrentModificationException; returns -1 if no zone matches.
	 */
	public int delZone(int zoneID){
		Iterator<GeneralZone> i = zoneList.iterator();
		while(i.hasNext()){
		    if(i.next().getzoneID()==zoneID){
               i.remove();
               logger.info(preMsg+" a zone is deleted "+zoneID);
               return 0;
            }
		}
		logger.error(preMsg+"can not find the zoneID "+zoneID);
		return -1;
	}
	
	/**
	 * index counts the zones already passed, so zoneList.get(index) is the element that next()
	 * just returned. Only the extra configuration changes; status and ID stay as they were.
	 */
	public int modZone(ZoneInfo zi,String elements,int parm1,int parm2,int parm3){
		GeneralZone tmpzi = null;
		int index = 0;
		
		if (zi==null){
	        logger.error(preMsg+" the input parmment zoneinfo is null!");
	        return -1;
	    }
		
		Iterator<GeneralZone> i = zoneList.iterator();
		while(i.hasNext()){
		    if(i.next().getzoneID()==zi.getzoneID()){
	  			if (!comZones(zi,zoneList.get(index))){
					logger.error(preMsg+"you may modify critical infomation!");
		      		return -1;
		  		}
                zoneList.get(index).setExtraInfo(elements,parm1,parm2,parm3);
                logger.info(preMsg+" has modify the zone "+zi.getzoneID());
                return 0;
            }   
            index++;
		}
		logger.error(preMsg+"can not find the zone "+zi.getzoneID());
		return -1;
	}

	
	/**
	 * All four fence types share one search, in which the first zone whose isInZone accepts the
	 * parameters gives the ID. It returns -1 when nothing matches or the type is unknown, so an
	 * empty list always yields -1.
	 */
	public int calcZoneID(int parm1, int parm2,int parm3){
		
	    switch(type){
	        case GeneralFence.FenceType_Pulse:
	        case GeneralFence.FenceType_Integ:
	        case GeneralFence.FenceType_Defence:
	        case GeneralFence.FenceType_Position:
	                      
	        int index=0;          
	        Iterator<GeneralZone> i = zoneList.iterator();
	        while(i.hasNext()){
	        	
	        	logger.debug(preMsg+" parms ["+parm1+","+parm2+","+parm3+"]");
	        	if (i.next().isInZone(parm1,parm2,parm3)){
	        		logger.debug(preMsg+"calcZoneID has find a zone.");
	        		return zoneList.get(index).getzoneID();
	        	}
                              
	        	index++;
	        }
	        logger.debug(preMsg+"calcZoneID not find a configurated zone.");
	        break;
	        default:
	        logger.error(preMsg+"Invalid fence type.");
	    }
	    return -1;
	}
	
	//布防状态等于引用传递参数，失败返回-1；
	public int ctrlZoneStatus(int zoneID, int defence_status){
		// index follows the iterator's position, so get(index) is the zone just matched; only the
		// first zone with this ID is changed.
		int index=0;
		
		Iterator<GeneralZone> i = zoneList.iterator();
		while(i.hasNext()){
			if (i.next().getzoneID()==zoneID){
				logger.info(preMsg+" ctrlZoneStatus "+defence_status+" has find a zoneID "+zoneID);
				zoneList.get(index).setStatus(defence_status);
				return 0;
			}   
            index++;
		}
		logger.error(preMsg+" not find a configurated zone "+zoneID);
		return -1;
		
	}

	//getStatus for configurated zones
	public int getStatus(int zoneID){

		// Negative IDs, including -1 from a failed calcZoneID, and IDs of zones not stored return
		// 0, which sendWarn treats as undefended and drops.
		int index=0;

		if (zoneID<0){
			logger.info(preMsg+"getStatus invalid zoneID.");
			return 0;	
		}
		//zoneID为0时按设备报警处理，返回布防
		if (zoneID <1){
			logger.debug(preMsg+"getStatus maybe hanle a devWarn.");
			return 1;
		}
		
		Iterator<GeneralZone> i = zoneList.iterator();
		while(i.hasNext()){
			if (i.next().getzoneID()==zoneID){
				logger.debug(preMsg+" getStatus has find a zoneID "+zoneID);
				return zoneList.get(index).getstatus();
			}
			index++;
		}
        logger.debug(preMsg+" not find a configurated zone "+zoneID);
        return 0;
	}
	
	/**
	 * An exception from any zone's show is logged and ends the listing.
	 */
	public void show(){

		 try{
			 Iterator<GeneralZone> i = zoneList.iterator();
			 while(i.hasNext()){
			   i.next().show();
		     }
		 }catch(Exception e){
			logger.error(preMsg+e.toString());
		 }
	}

}
