package com.dordalin.zone.impl;

/**
 * A stretch of a position fence: elements is "start,end", and a point lies in it when
 * start <= parm1 <= end.
 */
public class PositionFenceZone extends GeneralZone {

	protected int start;
	/**
	 * With start still 0, end -1 makes a zone that was never set contain no point.
	 */
	protected int end = -1;

	public PositionFenceZone(int zID,String hID,int fType){
		super(zID,hID,fType);
	}

	public boolean isInZone(int parm1, int parm2,int parm3){
		// Both bounds are inclusive: "10,20" holds 10 and 20, so "15,30" overlaps it and "21,30"
		// does not.
		return start <= parm1 && parm1 <= end;
	}

	public int setExtraInfo(String elements, int parm2,int parm3,int parm4){
		try{
			String strList[] = elements.split(",");
			// Null elements or a non-integer bound gives -1. start greater than end is accepted
			// and holds no point.
			if (strList.length != 2){
				logger.error(preMsg+" a position zone needs start,end: "+elements);
				return -1;
			}
			start = Integer.parseInt(strList[0]);
			end   = Integer.parseInt(strList[1]);
		}catch(Exception e){
			logger.error(preMsg+e.toString());
			return -1;
		}
		return 0;
	}
}
