package com.dordalin.fence.impl;

/**
 * Position fence host; its ZoneManager takes position zones only.
 */
public class PositionFence extends GeneralFence {

	public PositionFence(String hostID, String Ip, int port){
		super(hostID, FenceType_Position, Ip, port);
		// Set after super(), so logs from the GeneralFence constructor lack this prefix.
		preMsg = "PositionFence-" + hostID + " ";
	}
}
