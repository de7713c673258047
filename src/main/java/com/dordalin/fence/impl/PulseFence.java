package com.dordalin.fence.impl;

/**
 * Pulse fence host; its ZoneManager takes pulse zones only.
 */
public class PulseFence extends GeneralFence {

	public PulseFence(String hostID, String Ip, int port){
		super(hostID, FenceType_Pulse, Ip, port);
		// Set after super(), so logs from the GeneralFence constructor lack this prefix.
		preMsg = "PulseFence-" + hostID + " ";
	}
}
