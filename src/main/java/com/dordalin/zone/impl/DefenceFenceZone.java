package com.dordalin.zone.impl;

/**
 * Defence zones cover channels, as pulse zones do.
 */
public class DefenceFenceZone extends PulseFenceZone {

	public DefenceFenceZone(int zID,String hID,int fType){
		// There are no overrides, so isInZone and setExtraInfo are PulseFenceZone's.
		super(zID,hID,fType);
	}
}
