/*
 * Keeps an in-memory registry of fences, GeneralFence subclasses told apart by hostID, plus a
 * zone-to-host map, and routes each remote add, delete or modify call to the right fence or to
 * that fence's zone manager. Every mutating call takes the one static lock with tryLock, so a call
 * that finds it held fails with -1 at once instead of waiting. addFence and addZone run init on
 * demand, which rewrites the properties file and starts the MergeManager singleton. Zones are
 * reached through FenceZoneMap: addZone records zoneID to hostID, delZone removes it, and delZone
 * and defenceCtrl look hosts up through it.
 */
package com.dordalin.fence.impl;

import com.dordalin.fence.FenceInfo;
import com.dordalin.fence.IFenceManager;
import com.dordalin.util.FenceLock;
import com.dordalin.warn.impl.MergeManager;
import com.dordalin.zone.ZoneInfo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

@Stateless
@Remote(IFenceManager.class)//对外暴露一个IFenceManager的接口

public class FenceManager implements IFenceManager {
	/**
	 * getInstance creates this lazily; it is synchronized, so there is only one instance.
	 */
	private static FenceManager instance = null;
	/**
	 * Static, so all instances share it; Getlock hands out the same object so other code can
	 * serialize with these methods.
	 */
	private static  FenceLock lock = new FenceLock();
	/**
	 * Fences in insertion order; hostID and IP are each unique within it, because addFence checks
	 * both before adding, and every lookup scans it linearly.
	 */
	private List<GeneralFence> FiList;
	private boolean isInitfinished = false;
	/**
	 * ConcurrentHashMap, so delZone can read it before taking the lock.
	 */
	Map<Integer, String> FenceZoneMap;//维护zone与fence的映射表
	/**
	 * Log prefix, reassigned to the same text each time the constructor runs.
	 */
	static  String preMsg;
	static Logger logger = Logger.getLogger(FenceManager.class);

	protected FenceManager()
	{
		FiList = new ArrayList<GeneralFence>();
		FenceZoneMap = new ConcurrentHashMap<Integer, String>();
		preMsg = "FenceManager ";
	}

	@Override
	public int  getMngStatus()
	{
		// Always 0, whatever state the fences are in.
		return 0;
	}

	@Override
	public int  init()
	{
		// The flag is set only once everything below has succeeded, so a failed attempt is retried
		// by the next call.
		if(isInitfinished)
			return 0;
		try
		{
			Properties  envs  =   new  Properties();
			// Relative path, resolved against the process working directory; a missing file throws
			// and init returns -1.
			InputStream  in  =   new  BufferedInputStream(new FileInputStream("../server/default/conf/fence.properties"));

			 envs.load(in);                                                        // 从输入流中读取属性列表（键和元素对）
			 in.close();

			 // Opening this stream truncates the file, so the properties must already be loaded
			 // into envs before this line.
			 FileOutputStream oFile = new FileOutputStream("../server/default/conf/fence.properties");
			 // setProperty returns the key's previous value, so the first branch runs whenever
			 // FinishInit was not in the file yet; the key is stored as true either way.
			 if (envs.setProperty("FinishInit", "true") == null)
			 {
				 System.out.println(" Set FinishInit failed!");
			 }
			 else
			 {
				 System.out.println(" Set FinishInit success!");
			 }
			 envs.store(oFile, "OK");
			 oFile.close();
		}
		catch(Exception e)
		{
				logger.error(preMsg + e.toString());
				return -1;
		}
		//打印提示信息
		System.out.println("==================================================");
		System.out.println("   JBoss connnect OK!");
		System.out.println("   eFence Version: NSBD-V1.0.0.0_B150507");
		System.out.println("   general log: log/fence.log");
		System.out.println("   warn log: log/warn.log");
		System.out.println("==================================================");
		 
		//初始化归并单例
		MergeManager mm = MergeManager.GetInstance();
		// A MergeManager failure leaves isInitfinished false even though the properties file has
		// already been rewritten.
		if(mm.init() ==-1)
		{
			logger.error(preMsg+" init mergemanager failed!");
			return -1;
		}
		isInitfinished = true;
		return 0;
	}
	@Override
	public int  unInit()
	{	
		// Nothing is released: fences stay in FiList and isInitfinished keeps its value.
		return 0;
	}
	public static synchronized FenceManager getInstance()
	{
		if(instance == null)
		{
			instance = new FenceManager();
		}
		return instance;
	}

	public static Lock Getlock()
	{
		return lock;
	}

	/**
	 * Only hostID, IP, port and type are compared, the fields modFence refuses to change. Either
	 * argument null gives false; a null hostID or IP in fi1 throws NullPointerException.
	 */
	public boolean	comFences(FenceInfo fi1, FenceInfo fi2)
	{
		if(fi1 == null || fi2 == null)
			return false;
		if(!fi1.getHostID().equals(fi2.getHostID()))
			return false;
		if(!fi1.getIP().equals(fi2.getIP()))
			return false;
		if(fi1.getport() != fi2.getport())
			return false;
		if(fi1.gettype() != fi2.gettype())
			return false;
		return true;
	}

	@Override
	public int addFence(FenceInfo fi)
	{
		logger.info(preMsg+"addFence: FenceInfo is <"+fi+">.");
		// Logged before the null check, so a null request still shows up in the log as <null>.
		if(fi == null)
			return -1;
		// Runs init on the first add; only a failing init stops the add.
		if(!isInitfinished && this.init() ==-1)
		{
			logger.error(preMsg+"addFence: the manager init is not finished");
			return -1;
		}

		// tryLock does not wait: if another call holds the lock, the add skips everything and
		// reaches the final -1.
		if(lock.tryLock())
		{
			try 
			{
				//1、查看是否已经存在相同的hostID.
				for(Iterator<GeneralFence> i = FiList.iterator(); i.hasNext(); )
				{
					GeneralFence ff = i.next();
					if(ff.getHostID().equals(fi.getHostID()))
					{
						logger.info(preMsg+"addFence has exist an identical hostID.");
						return -1;
					}
				}
				//2、查看IP地址是否重复
				for(Iterator<GeneralFence> i = FiList.iterator(); i.hasNext(); )
				{
					GeneralFence ff = i.next();
					if(ff.getIP().equals(fi.getIP()))
					{
						logger.info(preMsg+"addFence has exist an identical IP");
						return -1;
					}
				}
			
				logger.info(preMsg+"addFence fencetype[" + fi.gettype() + "], hostID[" + fi.getHostID() + "], [" + fi.getIP() + ":" + fi.getport() + "]");
				GeneralFence gf;
				// The type code picks the subclass; any other value returns -1 before anything is
				// listed.
				switch(fi.gettype())
				{
					case GeneralFence.FenceType_Pulse:
					{
						gf = new PulseFence(fi.getHostID(), fi.getIP(), fi.getport());
						break;
					}
					case GeneralFence.FenceType_Integ:
					{
						gf = new IntegFence(fi.getHostID(), fi.getIP(), fi.getport());
						break;
					}
					case GeneralFence.FenceType_Defence:
					{
						gf = new DefenceFence(fi.getHostID(), fi.getIP(), fi.getport());
						break;
					}
					case GeneralFence.FenceType_Position:
					{
						gf = new PositionFence(fi.getHostID(), fi.getIP(), fi.getport());
						break;
					}
					default:
					{
						logger.error(preMsg+"addFence Invalid fence type.");
						return -1;
					}
				}
				// The full FenceInfo is applied after construction, which took only hostID, IP and
				// port; init runs before the list add, so a fence whose init returns -1 is never
				// registered.
				gf.setFenceInfo(fi);
				gf.show();
				if(gf.init() == -1)
				{
					return -1;
				}
				if (!FiList.add(gf))
				{
					logger.error(preMsg+"addFence add list fail.");
					return -1;
				} 

			} 
			finally 
			{
				// Every return inside the try, the -1 paths included, passes through here and
				// releases the lock.
				lock.unlock();
			}
			return 0;
		}
		logger.error(preMsg+"addFence occure a unexpected event.");
		return -1;
	}

	@Override
	public int delFence(String hostID)
	{
		logger.info(preMsg +" delFence: hostID is <"+hostID +">.");
		// No init or null check here; a null hostID matches no entry and ends in -2.
		if(lock.tryLock())
		{
			try
			{
				int index = 0;
				Iterator<GeneralFence> i = FiList.iterator();
				while (i.hasNext())
				{
					if(i.next().getHostID().equals(hostID))
					{
						// index counts the fences passed before the match, so get(index) is the
						// fence i.next() just returned; it is uninitialized first, then removed
						// through the iterator so the iteration stays valid.
						FiList.get(index).unInit();
						i.remove();
						logger.info(preMsg+"delFence the exist the Fence "+hostID);
						return 0;
					}
					index ++;
				}
				// Logs every remaining fence before reporting the miss.
				this.show();
				logger.error(preMsg+"delFence not exist the Fence.");
				return -2;
			}
			finally
			{
				lock.unlock();
			}
		}
		logger.error(preMsg+"delFence can not lock the space.");
		return -1;
	}
	
	@Override
	public int modFence(FenceInfo fi)
	{
		logger.info(preMsg+ "modFence: FenceInfo is <"+fi+">.");
		if(fi == null)
		{
			logger.error(preMsg+"modFence null .");
			return -1;
		}

		if(lock.tryLock())
		{
			boolean updated = false;
			try
			{
				Iterator<GeneralFence> i = FiList.iterator();
				// An empty list skips the whole block, so updated stays false and the caller gets
				// -1 after the unlock.
				if (i.hasNext()) 
				{
					int index = 0;
					// The loop stops at the first match without incrementing, so index is its
					// position; with no match it ends at FiList.size(). E.g. hosts A,B,C and
					// hostID C: A and B fail, index reaches 2, C matches, index stays 2; hostID D
					// ends at 3, the size.
					while (i.hasNext() && !i.next().getHostID().equals(fi.getHostID()))
						index ++;
					if(index == FiList.size())
					{
						logger.error(preMsg+"moFence not find hostID "+fi.getHostID());
						return -1;
					}
					if(comFences(FiList.get(index), fi) == false)
					{
						//不可修改相关主要信息
						logger.error(preMsg+"modFence you may modify some critical infomation!");
						return -1;
					}
					else
					{
						FiList.get(index).setFenceInfo(fi);
					}
					logger.info(preMsg+"modFence success hostID "+fi.getHostID());
					FiList.get(index).show();
					updated = true;
				}
			}
			catch(Exception e)
			{
				// Exceptions are only logged; updated stays false, so -1 is returned.
				logger.error(preMsg + e.toString());
			}
			finally
			{
				// Logged at error level on every pass, successful or not.
				logger.error(preMsg+"modFence finally unlock.");
				lock.unlock();
			}
			if(updated)
				return 0;
			logger.error(preMsg+"modFence other.");
			return -1;
		}
		logger.error(preMsg+"modFence can not lock the space.");
		return -1;
	}

	/**
	 * Takes no lock itself; the zone methods call it after acquiring the shared lock. A null
	 * hostID never matches, since String.equals(null) is false, so the result is null.
	 */
	public GeneralFence GetFenceInfoByID(String hostID)
	{
		logger.info(preMsg+"GetFenceInfoByID: hostID is <"+hostID+">.");
		int index = 0;
		Iterator<GeneralFence> i = FiList.iterator();
		while (i.hasNext())
		{
			if(i.next().getHostID().equals(hostID))
			{
				return FiList.get(index);
			}
			index ++;
		}
		logger.error(" Not find the hostID!");
		return null;
	}

	/**
	 * 获取间隔的状态
	 *
	 * @param hostID
	 * @return 间隔状态, -1:没有该hostID
	 */
	public int GetFenceStatus(String hostID)
	{
		logger.info(preMsg+"GetFenceStatus hostID is <"+hostID+">.");
		// Waits for the lock, so a fence being added or deleted is never read half way.
		lock.lock();
		try
		{
			int index = 0;
			Iterator<GeneralFence> i = FiList.iterator();
			while (i.hasNext())
			{
				if(i.next().getHostID().equals(hostID))
				{
					// Returning from inside the loop still releases the lock through finally.
					return FiList.get(index).getstatus();
				}
				index ++;
			}
		}
		finally
		{
			lock.unlock();
		}
		logger.error(" Not find the hostID!");
		return -1;
	}

	@Override
	public int addZone(ZoneInfo zi,String elements,int parm1,int parm2,int parm3)
	{		
		logger.info(preMsg+"addZone: "+zi +"elements: "+elements + " "+parm1+ " "+parm2+" "+parm3);
		if(zi == null)
		{
			logger.error(preMsg + "addZone zi is null!");
			return -1;
		}
		if(!isInitfinished && this.init() ==-1)
		{
			logger.error(preMsg + "addFence: the manager init is not finished");
			return -1;
		}

		Lock lock = Getlock();
		if (lock.tryLock()) 
		{
			try 
			{					
				// The zone belongs to the fence named by its hostID, which must already be
				// registered.
				GeneralFence gf = this.GetFenceInfoByID( zi.gethostID());
				if(gf == null)
				{
					logger.error(preMsg+"addZone: The Fence "  + zi.gethostID() +" has not exist");
					return -1;
				}
				if(gf.zm.addZone(zi, elements, parm1, parm2, parm3) == -1)
				{
					logger.error(preMsg+"addZone: invoke Fence's zone manager error!");
					return -1;
				}
				else
				{
					// The map changes only after the fence's zone manager accepts the zone; an
					// existing entry for the same zoneID is overwritten, then read back and
					// compared with the hostID just stored.
					FenceZoneMap.put(zi.getzoneID(), zi.gethostID());
					if(!FenceZoneMap.get(zi.getzoneID()).equals(zi.gethostID()))
					{
						logger.error(preMsg+ "addZone: put zone "+zi.getzoneID()+","+zi.gethostID()+"&host map error!");
						return -1;
					}
				}
				logger.info(preMsg+" finish add zone "+zi.getzoneID()+" to hostID "+zi.gethostID());
			}
			catch(Exception e)
			{
				logger.error(preMsg + e.toString());
				logger.error(preMsg+"addZone: other!");
				return -1;
			}
			finally 
			{
				lock.unlock();
			}
			return 0;
		}
		else
		{
			logger.error(preMsg+"addZone: trylock failed!!");
		}
		logger.error(preMsg+"addZone: other!");
		return -1;
	}

	@Override
	public int delZone(int zoneID)
	{
		logger.info(preMsg + "delZone: zoneID "+zoneID);

		// Read before locking; an unknown zoneID counts as already deleted and returns 0.
		String hostID = FenceZoneMap.get(zoneID);
		if(hostID == null)
		{
			logger.info(preMsg+"delZone: "+ zoneID +" zoneID's map is not exist");
			return 0;
		}

		Lock lock = Getlock();
		if(lock.tryLock()) 
		{								
			try 
			{			
				GeneralFence gf = GetFenceInfoByID(hostID);
				if(gf == null)
				{
					logger.error(preMsg + "delZone: The Fence "  + hostID +" has not exist");
					// The host is gone, so the stale mapping is dropped and the delete reported as
					// done.
					if(FenceZoneMap.remove(zoneID) ==null)
						logger.error(preMsg+"delZone: remove zone&host map error!");
					return 0;
				}
				// A zone manager failure returns -2 and keeps the mapping, so the same delete can
				// be tried again.
				if(gf.zm.delZone(zoneID) == -1)
				{
					logger.error(preMsg+"delZone: invoke Fence's zone manager error!");
					return -2;
				}
				if(FenceZoneMap.remove(zoneID) !=null)
				{				
					logger.info(preMsg + " finish del zone "+zoneID+" from hostID "+gf.getHostID());
					return 0;
				}
				// Reached when the entry vanished meanwhile; the method then unlocks and returns
				// -1.
				logger.error(preMsg+"delZone: remove zone&host map error!");

			}
			catch(Exception e)
			{
				logger.error(preMsg + e.toString());
				return -1;
			}
			finally 
			{
				lock.unlock();
			}
		}
		else
		{
			logger.error(preMsg+"delZone: trylock failed!!");
		}
		return -1;
	}



	@Override
	public int  modZone(ZoneInfo zi, String elements, int parm1, int parm2, int parm3)
	{
		logger.info(preMsg+"modZone: "+zi +"elements: "+elements + " "+parm1+ " "+parm2+" "+parm3);
		if(zi == null)
			return -1;

		Lock lock = Getlock();
		if (lock.tryLock()) 
		{
			try 
			{				
				// Unlike addZone, no init check runs and FenceZoneMap is left as it is; the fence
				// is found by zi's hostID alone.
				GeneralFence gf = this.GetFenceInfoByID(zi.gethostID());
				if(gf == null)
				{
					logger.error(preMsg+ "modZone: The Fence "+ zi.gethostID()+" has not exist");
					return -1;
				}
				if(gf.zm.modZone(zi, elements, parm1, parm2, parm3) == -1)
				{
					logger.error(preMsg+ "modZone:  invoke Fence's zone manager error");
					return -1;
				}
				logger.info(preMsg+" finish mod zone "+zi.getzoneID()+" from hostID "+zi.gethostID());
			}
			catch(Exception e)
			{
				logger.error(preMsg + e.toString());
				return -1;
			}
			finally 
			{
				lock.unlock();
			}
			return 0;
		}
		else
		{
			logger.error(preMsg + "modZone: trylock failed!!");
		}
		return -1;
	}
	@Override
	public int  defenceCtrl(int zoneID, int defence_status)
	{
		logger.info(preMsg+"defenceCtrl: zoneID "+zoneID+" defence_status "+defence_status);
		Lock lock = Getlock();
		if (lock.tryLock()) 
		{
			try 
			{
				//查找到该zoneID对应的间隔
				GeneralFence gf = this.GetFenceInfoByID( FenceZoneMap.get(zoneID));
				if(gf == null)
				{
					logger.error(preMsg+ "defenceCtrl: The Fence's zoneID "  + zoneID +" has not exist");
					return -1;
				}
				// The fence's own result goes back to the caller unchanged.
				return gf.defenceCtrl(zoneID, defence_status);
			}
			catch(Exception e)
			{
				logger.error(preMsg + e.toString());
				return -1;
			}
			finally 
			{
				lock.unlock();
			}
		}
		else
		{
			logger.error(preMsg + " trylock failed!!");
		}		
		return -1;
	}

	public  void show ()
	{
		// Takes no lock; delFence calls it while already holding the lock.
		for(Iterator<GeneralFence> i = FiList.iterator(); i.hasNext(); )
		{
			GeneralFence lFi = i.next();
			lFi.show();
		}
	}

}
