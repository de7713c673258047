package com.dordalin.zone.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A zone made of channels: elements lists the channel numbers it covers, and a point lies in it
 * when parm1 is one of them.
 */
public class PulseFenceZone extends GeneralZone {

	protected List<Integer> channels = new ArrayList<Integer>();

	public PulseFenceZone(int zID,String hID,int fType){
		super(zID,hID,fType);
	}

	public boolean isInZone(int parm1, int parm2,int parm3){
		return channels.contains(parm1);
	}

	public int setExtraInfo(String elements, int parm2,int parm3,int parm4){
		List<Integer> list = new ArrayList<Integer>();
		try{
			for (String s:elements.split(",")){
				// Any entry that is not a bare integer fails the whole list. This includes an
				// empty string, " 2" and null elements.
				list.add(Integer.parseInt(s));
			}
		}catch(Exception e){
			logger.error(preMsg+e.toString());
			return -1;
		}
		// Replaced only after every entry parses, so a failure keeps the old channels. Duplicates
		// are kept.
		channels = list;
		return 0;
	}
}
