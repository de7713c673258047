package com.dordalin.warn.impl;

import com.dordalin.warn.WarnInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Takes the warnings of all fences from one queue and writes each to the warn log; a warning equal
 * to one written less than Timeout_merge ago is merged into it and not written again.
 */
public class MergeManager {

	/**
	 * In milliseconds, compared against differences of System.currentTimeMillis().
	 */
	public static final int Timeout_merge = 1000*60; //default: 60 second

	private static MergeManager instance = new MergeManager();
	private BlockingQueue<WarnInfo> warnQueue = new LinkedBlockingQueue<WarnInfo>();
	/**
	 * When each warning (hostID/zoneID/alarmType/alarmCode) was last written.
	 */
	private Map<String, Long> lastWritten = new HashMap<String, Long>();
	private Thread worker;
	static String preMsg = "MergeManager ";
	static Logger logger = Logger.getLogger(MergeManager.class);
	protected static Logger warn_log = Logger.getLogger("warn.all");

	public static MergeManager GetInstance()
	{
		return instance;
	}

	/**
	 * Starts the worker once; later calls return 0.
	 */
	public synchronized int init()
	{
		// Synchronized, so two concurrent callers cannot both see null and start two workers.
		if (worker != null)
			return 0;
		worker = new Thread(new Runnable() {
			public void run() {
				mergeWarns();
			}
		}, "MergeManager");
		worker.start();
		logger.info(preMsg+"started.");
		return 0;
	}

	public int inputToQueue(WarnInfo wi)
	{
		if (wi == null || !warnQueue.offer(wi))
		{
			logger.error(preMsg+"inputToQueue failed.");
			return -1;
		}
		return 0;
	}

	private void mergeWarns()
	{
		while (true)
		{
			WarnInfo wi;
			try
			{
				// Blocks until a warning arrives. An interrupt ends the worker for good, and
				// init() will not restart it because worker stays non-null.
				wi = warnQueue.take();
			}
			catch (InterruptedException e)
			{
				logger.error(preMsg+e.toString());
				return;
			}
			// For example "W1/51/1/5". subComID and mngMentID are not in the key, so warnings that
			// differ only there are merged.
			String key = wi.hostID+"/"+wi.zoneID+"/"+wi.alarmType+"/"+wi.alarmCode;
			long now = System.currentTimeMillis();
			Long last = lastWritten.get(key);
			// The window counts from the last written warning, not the last merged one, so a
			// steady repeat is still written once per minute.
			if (last != null && now - last < Timeout_merge)
			{
				logger.debug(preMsg+"merged warn "+key);
				continue;
			}
			// Only the worker thread touches lastWritten, so the plain HashMap needs no lock. Keys
			// are never removed.
			lastWritten.put(key, now);
			warn_log.info("hostID="+wi.hostID+" zoneID="+wi.zoneID+" alarmType="+wi.alarmType
					+" alarmCode="+wi.alarmCode+" subComID="+wi.subComID+" mngMentID="+wi.mngMentID);
		}
	}
}
