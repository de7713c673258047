package com.dordalin.warn;

import java.io.Serializable;

/**
 * One alarm of a fence host, as GeneralFence.sendWarn hands it to MergeManager.
 */
public class WarnInfo implements Serializable{
	public String hostID;
	public int zoneID;
	public int alarmType;
	public int alarmCode;
	/**
	 * The constructor leaves subComID and mngMentID null until the caller assigns them.
	 */
	public String subComID;
	public String mngMentID;

	public WarnInfo(String hostID, int zoneID, int alarmType, int alarmCode)
	{
		this.hostID = hostID;
		this.zoneID = zoneID;
		this.alarmType = alarmType;
		this.alarmCode = alarmCode;
	}
}
