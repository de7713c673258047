/*
 * Drives FenceManager against fake devices. The link tests open a ServerSocket on their own
 * loopback address, add a fence pointing at it and accept the fence's connection, so the test
 * controls the link. One test checks that the status follows the link and reaches the device queue
 * named in fence.properties. Another checks that a lone resend leaves no broker client, and a
 * third feeds alarm frames and reads the warn log. All tests share the FenceManager singleton,
 * initialised once, and delete their fence in finally.
 */
package com.dordalin.fence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordalin.fence.FenceInfo;
import com.dordalin.zone.ZoneInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceLinkTest {

	static FenceManager fm;

	@BeforeClass
	public static void init() {
		fm = FenceManager.getInstance();
		assertEquals(0, fm.init());
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, then checks once more, so a condition that
	 * turns true during the last sleep still passes.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void statusFollowsTheLinkAndReachesTheQueue() throws Exception {
		Properties envs = new Properties();
		try (FileInputStream in = new FileInputStream(GeneralFence.FENCE_CONFIG)) {
			envs.load(in);
		}
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, envs.getProperty("JNDIFactory"));
		env.put(Context.PROVIDER_URL, envs.getProperty("providerUrl"));
		Context ctx = new InitialContext(env);
		Connection conn = ((ConnectionFactory) ctx.lookup(envs.getProperty("connFactoryJNDI"))).createConnection();
		conn.start();
		MessageConsumer consumer = conn.createSession(false, Session.AUTO_ACKNOWLEDGE)
				.createConsumer((Queue) ctx.lookup(envs.getProperty("deviceQueueName")));
		// Port 0 takes any free port. The address differs per test because addFence refuses an IP
		// already held by another fence.
		try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.41"))) {
			assertEquals(0, fm.addFence(new FenceInfo("S1", 1, "127.0.0.41", device.getLocalPort())));
			Socket link = device.accept();
			waitFor(() -> fm.GetFenceStatus("S1") == GeneralFence.Device_Normal);

			FenceInfo sent;
			do {
				// Skips queue messages of other hosts. After 20 s with no message, receive gives
				// null and the test fails.
				sent = (FenceInfo) ((ObjectMessage) consumer.receive(20000)).getObject();
			} while (!sent.getHostID().equals("S1"));
			assertEquals(GeneralFence.Device_Normal, sent.getstatus());

			link.close();
			waitFor(() -> fm.GetFenceStatus("S1") == GeneralFence.Device_Badnetwork);
		} finally {
			fm.delFence("S1");
			conn.close();
		}
	}

	@Test
	public void aResendLeavesNoConnectionOpen() throws Exception {
		new PulseFence("R1", "127.0.0.43", 7000).jmsReSendFenceInfo2Server();
		waitFor(() -> openConnections() == 0);
	}

	/**
	 * With no broker registered as localhost in this JVM, the count is 0. An exception gives -1,
	 * which waitFor never accepts.
	 */
	static int openConnections() {
		try {
			BrokerService broker = BrokerRegistry.getInstance().lookup("localhost");
			return broker == null ? 0 : broker.getBroker().getClients().length;
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void alarmsOfArmedZonesReachTheWarnLogOnce() throws Exception {
		File warnLog = new File("log/warn.log");
		// Only bytes appended after this offset are read, so lines from earlier runs are ignored.
		int from = (int) warnLog.length();
		try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.42"))) {
			assertEquals(0, fm.addFence(new FenceInfo("W1", 1, "127.0.0.42", device.getLocalPort(), "sub", "mng", "d", "n", "r")));
			assertEquals(0, fm.addZone(new ZoneInfo(51, "W1", 1), "1,2", 0, 0, 0));
			assertEquals(0, fm.addZone(new ZoneInfo(52, "W1", 1), "3", 0, 0, 0));
			assertEquals(0, fm.defenceCtrl(51, 1));
			Socket link = device.accept();
			PrintWriter out = new PrintWriter(link.getOutputStream(), true);
			out.println("1 5 3 0 0");   // zone 52, disarmed
			out.println("1 5 9 0 0");   // no zone
			out.println("1 5 x 0");     // not five integers
			// Frames are alarmType alarmCode parm1 parm2 parm3. Here parm1 is 2, a channel of
			// armed zone 51, so this alarm is logged under W1/51/1/5.
			out.println("1 5 2 0 0");
			// Channel 1 also lies in zone 51, and the merge key holds no channel, so this repeats
			// W1/51/1/5 within Timeout_merge.
			out.println("1 5 1 0 0");   // the same alarm again: merged
			out.println("1 6 1 0 0");
			out.println("2 7 0 0 0");   // device alarm
			List<String> lines = new ArrayList<String>();
			waitFor(() -> {
				lines.clear();
				byte[] all = readAll(warnLog);
				for (String l : new String(all, from, all.length - from).split("\n")) {
					// The trailing space keeps hosts such as W10 from matching. The substring
					// drops whatever the log layout writes before hostID=.
					if (l.contains("hostID=W1 "))
						lines.add(l.substring(l.indexOf("hostID=")));
				}
				return lines.size() == 3;
			});
			assertEquals(Arrays.asList(
					"hostID=W1 zoneID=51 alarmType=1 alarmCode=5 subComID=sub mngMentID=mng",
					"hostID=W1 zoneID=51 alarmType=1 alarmCode=6 subComID=sub mngMentID=mng",
					"hostID=W1 zoneID=0 alarmType=2 alarmCode=7 subComID=sub mngMentID=mng"), lines);
		} finally {
			fm.delFence("W1");
		}
	}

	static byte[] readAll(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
