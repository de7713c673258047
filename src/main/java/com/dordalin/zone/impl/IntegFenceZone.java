package com.dordalin.zone.impl;

/**
 * Integ zones cover channels, as pulse zones do.
 */
public class IntegFenceZone extends PulseFenceZone {

	public IntegFenceZone(int zID,String hID,int fType){
		// There are no overrides, so isInZone and setExtraInfo are PulseFenceZone's.
		super(zID,hID,fType);
	}
}
