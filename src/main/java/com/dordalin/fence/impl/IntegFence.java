package com.dordalin.fence.impl;

/**
 * Integ fence host; its ZoneManager takes integ zones only.
 */
public class IntegFence extends GeneralFence {

	public IntegFence(String hostID, String Ip, int port){
		super(hostID, FenceType_Integ, Ip, port);
		// Set after super(), so logs from the GeneralFence constructor lack this prefix.
		preMsg = "IntegFence-" + hostID + " ";
	}
}
