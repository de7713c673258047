/*
 * Base zone type whose checkZone is built on isInZone. Here isInZone matches everything and
 * setExtraInfo stores nothing, so real matching depends on the type-specific subclasses that
 * ZoneManager creates.
 */
package com.dordalin.zone.impl;

import com.dordalin.zone.IZoneOperation;
import com.dordalin.zone.ZoneInfo;

import org.apache.log4j.Logger;

public class GeneralZone extends ZoneInfo implements IZoneOperation {

	Logger logger = Logger.getLogger(GeneralZone.class);
	String preMsg ;

	public GeneralZone(){
	}

	public GeneralZone(int zID,String hID,int fType){
		super(zID,hID,fType);
	}

	public void show(){
		logger.debug("ZoneID: "+getzoneID());
		logger.debug("hostID: "+gethostID());
		logger.debug("fenceType: "+getfenceType());
	}

	public boolean isInZone(int parm1, int parm2,int parm3){
		logger.debug("The implement is in extends class!");
		return true;
	}
	
	public int setExtraInfo(String elements, int parm2,int parm3,int parm4){
		logger.debug("The implement is in extends class!");
		return 0;
	}
	
	/**
	 * Splits elements on commas and tests each value as parm1, with the other two set to 0,
	 * returning true at the first match. For example, "3,x" is true if 3 matches before x is
	 * parsed. A non-integer reached first is logged and gives false.
	 */
	public boolean checkZone(String elements, int parm2,int parm3,int parm4){
		String strList[] = elements.split(",");		
		try{
			for (String s:strList){
				if (isInZone(Integer.parseInt(s),0,0)){
					logger.info(preMsg +" relate infomation: "+s);
					return true;
				}
			}
			return false;
		}catch(Exception e){
			logger.error(preMsg+e.toString());
			return false;
		}
	}

}
