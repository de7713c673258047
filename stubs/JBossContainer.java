/*
 * Stand-in for the JBoss EJB container, not the container itself. It creates the bean as
 * FenceManager.getInstance(), passes it one IFenceManager call per line of standard input and
 * prints what each call returns. Standing in for the management server, it also prints each
 * FenceInfo that arrives on the device queue of the JMS server named in fence.properties.
 * It runs with target/bin as working folder, as the README says.
 */
import com.dordalin.fence.FenceInfo;
import com.dordalin.fence.impl.FenceManager;
import com.dordalin.fence.impl.GeneralFence;
import com.dordalin.zone.ZoneInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class JBossContainer {

	static final String USAGE = "usage: init | unInit | getMngStatus"
			+ " | addFence|modFence hostID type IP port [subComID mngMentID devID devName remarks] | delFence hostID"
			+ " | addZone|modZone zoneID hostID fenceType elements parm1 parm2 parm3 | delZone zoneID"
			+ " | defenceCtrl zoneID status | status hostID";

	public static void main(String[] args) throws Exception {
		listenDeviceQueue();
		FenceManager fm = FenceManager.getInstance();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty())
				continue;
			try {
				System.out.println(call(fm, w));
			} catch (IllegalArgumentException e) {
				System.out.println(USAGE);
			}
		}
		System.exit(0);
	}

	static int call(FenceManager fm, String[] w) {
		int n = w.length - 1;
		switch (w[0]) {
		case "init":
			if (n == 0) return fm.init();
			break;
		case "unInit":
			if (n == 0) return fm.unInit();
			break;
		case "getMngStatus":
			if (n == 0) return fm.getMngStatus();
			break;
		case "addFence":
			if (n == 4 || n == 9) return fm.addFence(fence(w));
			break;
		case "modFence":
			if (n == 4 || n == 9) return fm.modFence(fence(w));
			break;
		case "delFence":
			if (n == 1) return fm.delFence(w[1]);
			break;
		case "addZone":
			if (n == 7) return fm.addZone(new ZoneInfo(num(w[1]), w[2], num(w[3])), w[4], num(w[5]), num(w[6]), num(w[7]));
			break;
		case "modZone":
			if (n == 7) return fm.modZone(new ZoneInfo(num(w[1]), w[2], num(w[3])), w[4], num(w[5]), num(w[6]), num(w[7]));
			break;
		case "delZone":
			if (n == 1) return fm.delZone(num(w[1]));
			break;
		case "defenceCtrl":
			if (n == 2) return fm.defenceCtrl(num(w[1]), num(w[2]));
			break;
		case "status":
			if (n == 1) return fm.GetFenceStatus(w[1]);
			break;
		}
		throw new IllegalArgumentException(w[0]);
	}

	static FenceInfo fence(String[] w) {
		if (w.length == 5)
			return new FenceInfo(w[1], num(w[2]), w[3], num(w[4]));
		return new FenceInfo(w[1], num(w[2]), w[3], num(w[4]), w[5], w[6], w[7], w[8], w[9]);
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	static void listenDeviceQueue() throws Exception {
		Properties envs = new Properties();
		try (FileInputStream in = new FileInputStream(GeneralFence.FENCE_CONFIG)) {
			envs.load(in);
		}
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, envs.getProperty("JNDIFactory"));
		env.put(Context.PROVIDER_URL, envs.getProperty("providerUrl"));
		Context ctx = new InitialContext(env);
		Connection conn = ((ConnectionFactory) ctx.lookup(envs.getProperty("connFactoryJNDI"))).createConnection();
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer((Queue) ctx.lookup(envs.getProperty("deviceQueueName"))).setMessageListener(m -> {
			try {
				FenceInfo fi = (FenceInfo) ((ObjectMessage) m).getObject();
				System.out.println("status " + fi.getHostID() + " " + fi.getstatus());
			} catch (JMSException e) {
				System.out.println(e);
			}
		});
		conn.start();
	}
}
