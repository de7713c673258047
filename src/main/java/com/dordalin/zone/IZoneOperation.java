/*
 * The operations each zone type provides: matching alarm parameters, storing extra configuration
 * and testing configuration for overlap.
 */
package com.dordalin.zone;

public interface IZoneOperation {
	
	public void show();
	
	public boolean isInZone(int parm1, int parm2,int parm3);
	
	public int setExtraInfo(String elements, int parm2,int parm3,int parm4);
	
	public boolean checkZone(String elements, int parm2,int parm3,int parm4);
}
