/*
 * Represents one fence host device: it keeps a socket link to the device, turns each received text
 * line into a warning, and regularly reports its own network status over JMS. init must run first:
 * it checks the key fields, reads the status-send period from FENCE_CONFIG, schedules a Timer that
 * calls SendFenceInfo2Server and starts a thread running linkDevice. The link thread writes status
 * and connStatus, and the timer thread reads status when it reports. Alarms pass through recvAlarm
 * and sendWarn, which ask the ZoneManager zm for the zone and its defence state before queueing to
 * MergeManager. unInit stops the timer, the link thread, the socket and the JMS objects.
 */
package com.dordalin.fence.impl;

import com.dordalin.fence.FenceInfo;
import com.dordalin.fence.IFenceOperation;
import com.dordalin.warn.WarnInfo;
import com.dordalin.warn.impl.MergeManager;
import com.dordalin.zone.impl.ZoneManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class GeneralFence extends FenceInfo implements IFenceOperation{

	protected String myIP;
	protected Short myPort;
	/**
	 * Set to CONNECTED or DISCONNECTED by the link thread in linkDevice.
	 */
	protected int connStatus;//socket connect status
	
	/**
	 * Prefix for the log messages of this fence; it is empty, so the link thread is simply named
	 * "link".
	 */
	String preMsg = "";
	public final static String TimeFormat="yyyy/MM/dd HH:mm:ss"; 
	
	// 防区类型
	public static final int FenceType_Pulse    = 1;  //脉冲型
	/**
	 * ZoneManager.addZone switches on these values to choose the zone subclass, and calcZoneID
	 * answers -1 for any other type.
	 */
	public static final int FenceType_Integ    = 2;	 //积分型
	public static final int FenceType_Position = 4;	 //定位
	public static final int FenceType_Defence  = 3;	 //枪机 做布防撤防用

	/**
	 * recvAlarm compares only the first field of a frame with SEC_ALARM; every other value,
	 * DEV_ALARM included, is handled as a device alarm with zoneID 0.
	 */
	public static final int DEV_ALARM = 2;
	public static final int SEC_ALARM = 1;

	//设备状态
	public static final int Device_Normal     = 1; //设备正常
	public static final int Device_Abnormal   = 2; //设备非正常
	public static final int Device_Badnetwork = 3; //设备联网故障
	
	/**
	 * Milliseconds linkDevice waits after a lost or failed connection before the next attempt.
	 */
	public static final int Timeout_reconnect = 1000*30; //default: 30 second
	
	/**
	 * The two values connStatus takes.
	 */
	protected static int CONNECTED    = 1;	
	protected static int DISCONNECTED = 0;
	
	/**
	 * Built in each constructor from hostID and type; setFenceInfo refuses to change either, so
	 * the zones stay matched to this fence.
	 */
	public ZoneManager zm;
	//日志输出
	Logger logger = Logger.getLogger(GeneralFence.class);
    //输出文件  日志输出
    protected static Logger warn_log = Logger.getLogger("warn.all");
    /**
     * LoggerCtrl keeps the last message here to drop immediate repeats and counts the repeats in
     * logger_times.
     */
    private String logger_rec = "";
    private int    logger_times = 1;

	//防区的config-file
	public static final String FENCE_CONFIG = "../server/default/conf/fence.properties";
	
	/**
	 * Read from FENCE_CONFIG by the first successful jmsSendInit and reused by later calls.
	 */
	private String JNDIFactory;
	private String providerUrl;
	private String connFactoryJNDI;
	private String QUEUE;
	/**
	 * Set once jmsSendInit has read the config and opened the JMS objects; later calls skip only
	 * the file reading.
	 */
	private boolean jmsInitFlag = false;
//	create JMS connection factory
	private QueueConnectionFactory connFactory;
//	create JMS connection
	private QueueConnection qConn;
//	create JMS session
	private QueueSession qSession;
//	create JMS Sender
	private QueueSender qSender;	
//	create JMS Queue
	private Queue queue;	
	
	/**
	 * Created by init; runs SendFenceInfo2Server on the Timer's own thread.
	 */
	Timer SendStateTimer;
	//与设备的连接
	private Socket devSocket;
	private Thread linkThread;
	/**
	 * Volatile because unInit clears it on the caller's thread while the link thread loops on it.
	 */
	private volatile boolean linkRun = false;
	
	/**
	 * hostID and type are not set here, so zm gets whatever FenceInfo's default constructor left
	 * in them.
	 */
	public GeneralFence(){
	    zm = new ZoneManager(hostID,type);
		status = Device_Badnetwork;
	}
	/**
	 * With a null fi the constructor returns before zm is created, so zm stays null and status
	 * keeps its default.
	 */
	public GeneralFence(FenceInfo fi){
		if (fi==null){
			return;
		}
		devID      = fi.getdevID();
		devName    = fi.getdevName();
		hostID     = fi.getHostID();
		IP         = fi.getIP();
		port       = fi.getport();
		subComID   = fi.getsubComID();
		mngMentID  = fi.getmngMentID();
		type	   = fi.gettype();
		remarks    = fi.getremarks();
		status     = Device_Badnetwork;
		zm = new ZoneManager(hostID,type);
	}
	
	/**
	 * Logs p at info for level 2 or at error for level 4 unless p equals the previous message, in
	 * which case only logger_times grows. For example, linkDevice failing again and again with the
	 * same cause logs the error once until a different message arrives. Any other level prints to
	 * standard output but still records p.
	 */
	protected void LoggerCtrl(int level, String p){
		if (p.equals(logger_rec)){
			logger_times++;
			return;
		}else{
			logger_rec = p;
			switch(level){
				case 2:
					logger.info(logger_rec); break;
				case 4:
					logger.error(p); break ;
				default:
					System.out.println(" invalid level!");
			}
		}
	}
	
	/**
	 * Passes the key fields to FenceInfo, then builds zm from the stored values.
	 */
	public GeneralFence(String hostID,int type,String Ip,int port){
		super(hostID,type,Ip,port);
		status = Device_Badnetwork;
		//创建防区管理器
        zm = new ZoneManager(this.hostID,this.type);
	}


    
	/**
	 * The checks init needs before it may open a socket: a non-empty hostID and IP and a non-zero
	 * port.
	 */
	protected boolean isValid(){
		if (hostID==null||hostID.isEmpty()){
			return false;
		}
		if (IP==null||IP.isEmpty()){
			return false;
		}
		if (port==0){
			return false;
		}
		return true;
	}
	
	/**
	 * Only the descriptive fields may change. It returns -1 and leaves the fence untouched if fi
	 * is null or its hostID, IP, port or type differ, because zm is keyed on hostID and type and
	 * the link uses IP and port. Otherwise it copies devID, devName, subComID, mngMentID and
	 * remarks and returns 0.
	 */
	public int setFenceInfo(FenceInfo fi){
		if (fi==null){
			logger.error("FenceInfo is null");
			return -1;
		}
		if (!Objects.equals(hostID, fi.getHostID())){
			logger.error("Fence hostID "+fi.getHostID()+"Can not modify fence hostID");
			return -1;
		}
		if (!Objects.equals(IP, fi.getIP()) || port != fi.getport() || type !=fi.gettype()){
			logger.error("Fence hostID "+fi.getHostID()+"Can not modify critical fence-info");
			return -1;
		}
		devID      = fi.getdevID();
		devName    = fi.getdevName();
		subComID   = fi.getsubComID();
		mngMentID  = fi.getmngMentID();
		remarks    = fi.getremarks();
        
		return 0;
	}


	//重新发送防区状态
	public void jmsReSendFenceInfo2Server() throws NamingException,JMSException{
		   // jmsSendFenceInfo2Server opens and closes its own session.
		   jmsSendFenceInfo2Server();
	}
	
    /**
     * Opens the JMS objects, sends a fresh FenceInfo carrying only hostID, type, IP, port and the
     * current status, and closes the objects in finally even if the send throws. When jmsSendInit
     * returns -1 the method returns before the try, so nothing is sent.
     */
    public void jmsSendFenceInfo2Server()throws NamingException,JMSException{
//    	 create JMS connection factory
         if (jmsSendInit() == -1){
             return;
         }
         try{
//         create JMS message
             ObjectMessage objectMessage = qSession.createObjectMessage();
             FenceInfo fi = new FenceInfo(hostID,type,IP,port);
             fi.status = status;
             objectMessage.setObject(fi);
             logger.info(preMsg+"jmsSendFenceInfo2Server: send fenceInfo state["+fi.getHostID()+": "+fi.status+"].");
             qSender.send(objectMessage);
         }finally{
             jmsSendunInit();
         }
     }
    
    /**
     * Sets the defence state of one zone through zm; returns 0 when the zone exists and -1
     * otherwise.
     */
    public int defenceCtrl(int zoneID,int defence_status){
   	    return zm.ctrlZoneStatus(zoneID,defence_status);
     }

	/**
	 * Timer entry point: every exception is caught and logged, because an exception escaping a
	 * TimerTask would end the Timer thread and stop all later reports.
	 */
	public void SendFenceInfo2Server(){
		try{
			jmsSendFenceInfo2Server();
		}catch (Exception e){
			logger.error(preMsg+e.toString());
		} 
	}
		
    //初始化JMS发送
	public int jmsSendInit() throws NamingException,JMSException{
		
		// The config file is read only until it succeeds once. Each call still creates a new
		// context, connection, session and sender, which the caller releases with jmsSendunInit.
		if (!jmsInitFlag){
		   try{
			   Properties envs = new Properties();
			   // get the configure file
			   InputStream in = new BufferedInputStream(new FileInputStream(FENCE_CONFIG));
			   // initial the configure file
			   envs.load(in);
			   in.close();
		       JNDIFactory     = envs.getProperty("JNDIFactory");
		       providerUrl     = envs.getProperty("providerUrl");
		       connFactoryJNDI      = envs.getProperty("connFactoryJNDI");
		       QUEUE        = envs.getProperty("deviceQueueName");
		   }catch (Exception e){
			   // Any failure to read the file returns -1 and leaves jmsInitFlag false, so the next
			   // call tries again.
			   e.printStackTrace();
		   	   return -1;
		   }
		   logger.info(" jmsSendInit JNDI-info: "+JNDIFactory+" "+QUEUE);
	   }
	   // create initial content 
       Hashtable<String, String> env = new Hashtable<String, String>();
//       init JNDI
       env.put(Context.INITIAL_CONTEXT_FACTORY,JNDIFactory);
       env.put(Context.PROVIDER_URL,providerUrl);
       Context ctx = new InitialContext(env);

       // create JMS connection factory
       connFactory = (QueueConnectionFactory) ctx.lookup(connFactoryJNDI);
       // Returns -1 before any connection is opened, so the caller sends nothing.
       if(connFactory == null){
           logger.error(preMsg+" conncet Factory JNDI lookup failed, maybe the server is not startup!");
           ctx.close();
		   return -1;  
       }
       // create JMS connection
       qConn = (QueueConnection) connFactory.createConnection();
       // create JMS session
       qSession = qConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
       // create JMS Queue
       queue = (Queue) ctx.lookup(QUEUE);
       // create JMS Sender
       qSender = qSession.createSender(queue);
       // The context is needed only for the two lookups; the JMS objects stay open after it is
       // closed.
       ctx.close();
//       声明Send Flag已经被初始化
       jmsInitFlag = true;
       return 0;
    }
	
    
    /**
     * Must run once, after the key fields are set; it returns -1 without starting the timer or the
     * thread if isValid fails or the config cannot be read.
     */
    public int init(){
		// Milliseconds between status reports when the config has no SendStateCycle entry; for
		// example, SendStateCycle=5000 makes it 5000.
		int SendStateCycle = 1000;
		//加入配置文件里面解析
	    if (!isValid()){
	    	logger.debug(" The critical fence infomation is not ready!");
	    	return -1;
	    }    	
	  	try{
	        Properties envs = new Properties();
	        // get the configure file
	        InputStream in = new BufferedInputStream(new FileInputStream(FENCE_CONFIG));
	        // initial the configure file
	        envs.load(in);
	        in.close();
	        String ssc = envs.getProperty("SendStateCycle");
	        if (ssc !=null){
	        	// A value that is not an integer throws here, and init returns -1 before the timer
	        	// starts.
	        	SendStateCycle = Integer.parseInt(ssc);
	        }
	    }catch (Exception e){
	    	e.printStackTrace();
	    	return -1;
	    }
	    SendStateTimer = new Timer();
	    // The first report comes after 10000 ms, then one every SendStateCycle ms.
	    SendStateTimer.schedule(new TimerTask() {
	        public void run() {
	        	SendFenceInfo2Server();
	        }
	    }, 10000, SendStateCycle);
	    // Set before the thread starts so that linkDevice's loop runs.
	    linkRun = true;
	    linkThread = new Thread(new Runnable() {
	        public void run() {
	        	linkDevice();
	        }
	    }, preMsg+"link");
	    linkThread.start();
    	return 0;
    }

    /**
     * Keeps the connection to the fence host device at IP:port and reads one alarm per line;
     * after a failure the fence is Device_Badnetwork and tries again Timeout_reconnect later.
     */
    private void linkDevice(){
    	// Each pass opens a new socket; reading blocks in readLine, so unInit closes the socket to
    	// end a pass.
    	while (linkRun){
    		String cause = "closed by the device";
    		try{
    			devSocket = new Socket(IP, port);
    			connStatus = CONNECTED;
    			status     = Device_Normal;
    			LoggerCtrl(2, preMsg+"connected to the device "+IP+":"+port);
    			BufferedReader in = new BufferedReader(new InputStreamReader(devSocket.getInputStream()));
    			// Each line goes to recvAlarm on this thread. A null from readLine means the
    			// device closed the stream, leaving cause at its default.
    			for (String line = in.readLine(); line != null; line = in.readLine()){
    				recvAlarm(line);
    			}
    		}catch (Exception e){
    			cause = e.toString();
    		}
    		connStatus = DISCONNECTED;
    		status     = Device_Badnetwork;
    		// Closes the socket of the finished pass before waiting, whether the pass ended
    		// normally or by an exception.
    		closeDevice();
    		// unInit clears linkRun, so a stop ends the loop here without logging or sleeping.
    		if (!linkRun){
    			return;
    		}
    		LoggerCtrl(4, preMsg+"the device "+IP+":"+port+" is not linked: "+cause);
    		try{
    			Thread.sleep(Timeout_reconnect);
    		}catch (InterruptedException e){
    			// unInit interrupts this thread, so an interrupt during the wait ends the link
    			// loop.
    			return;
    		}
    	}
    }

    /**
     * Called by both the link thread and unInit; closing a socket that is already closed has no
     * effect, and an IOException is only logged.
     */
    private void closeDevice(){
    	try{
    		if (devSocket != null){
    			devSocket.close();
    		}
    	}catch (IOException e){
    		logger.error(preMsg+e.toString());
    	}
    }

    /**
     * One alarm frame from the device: "alarmType alarmCode parm1 parm2 parm3", integers separated
     * by blanks. A SEC_ALARM lies in the zone holding parm1..parm3; any other alarm has zoneID 0.
     */
    protected void recvAlarm(String line){
    	// For the frame "1 7 10 20 30", v becomes {1, 7, 10, 20, 30}, and because v[0] equals
    	// SEC_ALARM the zone comes from zm.calcZoneID(10, 20, 30). The frame "2 5 0 0 0" gives
    	// zoneID 0 without searching the zones.
    	int v[] = new int[5];
    	String strList[] = line.trim().split("\\s+");
    	try{
    		// A frame with the wrong number of fields takes the same skip path as a field that is
    		// not a number.
    		if (strList.length != v.length){
    			throw new NumberFormatException("not five integers");
    		}
    		for (int i = 0; i < v.length; i++){
    			v[i] = Integer.parseInt(strList[i]);
    		}
    	}catch (NumberFormatException e){
    		logger.error(preMsg+"skip the alarm frame <"+line+">: "+e.getMessage());
    		return;
    	}
    	// calcZoneID returns -1 when no zone matches, and sendWarn then rejects the warning.
    	int zoneID = (v[0] == SEC_ALARM) ? zm.calcZoneID(v[2], v[3], v[4]) : 0;
    	sendWarn(new WarnInfo(hostID, zoneID, v[0], v[1]));
    }
    
    /**
     * Closes the sender, session and connection in that order; it expects jmsSendInit to have set
     * all three.
     */
    public int jmsSendunInit()throws NamingException,JMSException{
        qSender.close();
        qSession.close();
        qConn.close();
        return 0;
    }
    
    //方便继承类使用
	protected int sendWarn(WarnInfo wi){
			// Filters before queueing. It returns -1 for zoneID -1 (no zone matched) and returns 0
			// without queueing when zm reports the zone undefended or unknown. Otherwise it stamps
			// mngMentID and subComID on the warning and returns MergeManager's result. A zoneID of
			// 0 always passes, since getStatus returns 1 for it.
			MergeManager mm = MergeManager.GetInstance();
			if (wi.zoneID==-1){
				logger.debug(preMsg+"not find a registered zone.");
				return -1;
			}
			if ( zm.getStatus(wi.zoneID) == 0){
				logger.debug(preMsg+"the zoneID "+wi.zoneID+" defence is closed.");
				return 0;
			}
	        wi.mngMentID = mngMentID;
	        wi.subComID  = subComID;
	        logger.debug(preMsg+" send warnInfo warnCode= "+ wi.alarmCode 
					+" warnType="+wi.alarmType+" to queue!");
			return mm.inputToQueue(wi);
    }
    
	   /**
	    * Expects init to have succeeded, because it uses the timer and thread that init created.
	    * Clearing linkRun before interrupting the thread and closing the socket makes the link
	    * thread exit instead of reconnecting.
	    */
	   public int unInit(){
		   SendStateTimer.cancel();
		   linkRun = false;
		   linkThread.interrupt();
		   closeDevice();
		   try{
			   jmsSendunInit();
		   }catch (Exception e){
			   logger.error(preMsg+e.toString());
		   }
		   return 0;
	    }
	   
	   /**
	    * hostID is logged at info level; the other fields appear only at debug level.
	    */
	   public void show(){
		   
		   logger.debug(preMsg+"--------------------------------");
		   logger.info("hostID: " + getHostID());
		   logger.debug("type: " + gettype());
		   logger.debug("IP: " + getIP());
		   logger.debug("port: " + getport());
		   logger.debug("devID: " + getdevID());
		   logger.debug("devName: " + getdevName());
		   logger.debug("status: " + getstatus());
		   logger.debug("--------------------------------");
		   
	   }



}
