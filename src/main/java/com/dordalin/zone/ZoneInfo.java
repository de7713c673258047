/*
 * A serializable description of one zone: its ID, owning host, fence type and defence status, with
 * status starting at 0 in both constructors.
 */
package com.dordalin.zone;

import java.io.Serializable;

public class ZoneInfo implements Serializable{


	protected int zoneID;
	protected String hostID;
	protected int fenceType;
	
	//0 undefence, 1 defence
	protected int status;
	
	/**
	 * Placeholder values: zone 0 on host "0" with fence type 0.
	 */
	public ZoneInfo(){
		zoneID=0;
		hostID="0";
		fenceType=0;
		status   = 0;
	}
	
	public ZoneInfo(int zID,String hID,int fType){
		zoneID=zID;
		hostID=hID;
		fenceType=fType;
		status   = 0;
	}
	
	public int getzoneID(){
		return zoneID;
	}
	public String gethostID(){
		return hostID;
	}	
	public int getstatus(){
		return status;
	}	
	public int getfenceType(){
		return fenceType;
	}
	public void setStatus(int status){
	    this.status = status;
	}
	
}
