/*
 * Serializable holder of one fence's settings (host identity, type code, address and port,
 * institution IDs, device identity and remarks) plus a status, passed through IFenceManager's
 * remote addFence and modFence. The setter groups mirror the constructor arguments and leave
 * status alone.
 */
package com.dordalin.fence;

import java.io.Serializable;

public class FenceInfo implements Serializable{
	protected String hostID;
	protected int type;
	protected String subComID;
	protected String mngMentID;
	/**
	 * Public and without a setter; every constructor starts it at 3, and no method here changes it
	 * afterwards.
	 */
	public		int     status;
	protected String IP;
	protected int port;
	protected String remarks;
	protected String devID;
	protected String devName;
	public FenceInfo()
	{
		this.status = 3;
	}
	public FenceInfo(String hostID, int type, String Ip, int port, String subcomID, String MngmentID,String devID,String devName, String remarks)
	{
		this.hostID = hostID;
		this.type = type;
		this.IP = Ip;
		this.port = port;
		this.subComID = subcomID;
		this.mngMentID = MngmentID;
		this.devID = devID;
		this.devName= devName;
		this.remarks = remarks;
		this.status = 3;
	}
	/**
	 * Fields not taken here (institution IDs, device identity, remarks) stay null until
	 * setInstitution, setdevInfo or setremarks fill them.
	 */
	public FenceInfo(String hostID, int type, String Ip, int port)
	{
		this.hostID = hostID;
		this.type = type;
		this.IP = Ip;
		this.port = port;
		this.status = 3;
	}
	/**
	 * Changes hostID, type, IP and port but not status; FenceManager.comFences compares exactly
	 * these four fields.
	 */
	public void setBaseInfo(String hostID, int type, String Ip, int port) {
		this.hostID = hostID;
		this.type = type;
		this.IP = Ip;
		this.port = port;
		
	}
	public void setInstitution(String subcomID, String MngmentID) {
		this.subComID = subcomID;
		this.mngMentID = MngmentID;
		
	}
	public void setdevInfo(String devID, String devName) {
		this.devID = devID;
		this.devName= devName;
		
	}
	public String getdevID() {
		return devID;
	}
	public String getdevName() {
		return devName;
	}
	
	public String getHostID() {
		return hostID;
	}
	public int	gettype()
	{
		return type;
	}
	public String getsubComID() {
		return subComID;
	}
	public String getmngMentID() {
		return mngMentID;
	}
	public int	getstatus()
	{
		return status;
	}
	public String getIP() {
		return IP;
	}
	public int getport() {
		return port;
	}
	public String getremarks() {
		return remarks;
	}
	public void setremarks(String remarks) {
		this.remarks = remarks;
	}

}
