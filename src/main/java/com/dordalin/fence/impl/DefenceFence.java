package com.dordalin.fence.impl;

/**
 * Defence fence host; its ZoneManager takes defence zones only.
 */
public class DefenceFence extends GeneralFence {

	public DefenceFence(String hostID, String Ip, int port){
		super(hostID, FenceType_Defence, Ip, port);
		// Set after super(), so logs from the GeneralFence constructor lack this prefix.
		preMsg = "DefenceFence-" + hostID + " ";
	}
}
