package com.dordalin.fence;

/**
 * Fence behaviour that FenceManager calls on each fence host.
 */
public interface IFenceOperation {

	public int init();

	public int unInit();

	public int setFenceInfo(FenceInfo fi);

	/**
	 * In the tests, defence_status 1 arms a zone and 0 disarms it.
	 */
	public int defenceCtrl(int zoneID, int defence_status);

	public void show();
}
