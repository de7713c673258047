package com.dordalin.fence;

import com.dordalin.zone.ZoneInfo;

import javax.ejb.Remote;

//EJB 接口类
@Remote
public interface IFenceManager {
	/**
	 * 新增一个间隔
	 *
	 * @param fence
	 * @return 0:成功，－1:失败，已经存在
	 */
	public int addFence(FenceInfo fence);

	/**
	 * 删除一个间隔
	 *
	 * @param hostID
	 * @return 	  0:成功，－1:失败，-2:不存在该主机

	 */
	public int delFence(String hostID);

	/**
	 * 修改一个间隔
	 *
	 * @param fence
	 * @return 0:成功，－1:失败
	 */
	public int modFence(FenceInfo fence);

	/**
	 * 增加一个ZoneInfo
	 *
	 * @param zi
	 * @return 0,success
	 *         -1,失败
	 */
	public int  addZone(ZoneInfo zi,String elements,int parm1,int parm2,int parm3);

	/**
	 * delete a zone by its zoneID
	 *
	 * @param zoneID
	 * @return 0,success
	 *         -1,-2,失败
	 */
	public int  delZone(int zoneID);


	/**
	 * modify a ZoneInfo
	 *
	 * @param zi
	 * @return 0,success
	 *         -1,失败
	 */
	public int  modZone(ZoneInfo zi,String elements,int parm1,int parm2,int parm3);

	/**
	 * set the defence status of a zone
	 *
	 * @param zoneID
	 * @param defence_status
	 * @return -1,失败
	 */
	public int  defenceCtrl(int zoneID, int defence_status);

	/**
	 * get the mngNode's status
	 */
	public int  getMngStatus();
	
	/**
	 * Initialize the management node module
	 *
	 * @return 0:成功,－1:失败，
	 */
	public int  init();
	
	/**
	 * Uninitialize the management node module
	 *
	 * @return 0:成功
	 */
	public int  unInit();
	
}
