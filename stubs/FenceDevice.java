/*
 * Stand-in for a fence host device, not the device itself. It listens on an IP and port, accepts
 * the connection of the fence added on that address and sends it each line typed on standard
 * input: the alarm frames "alarmType alarmCode parm1 parm2 parm3". End of input ends it.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FenceDevice {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("usage: FenceDevice IP port");
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getByName(args[0]))) {
			String line = "";
			while (line != null) {
				System.out.println("waiting for a fence on " + args[0] + ":" + args[1]);
				try (Socket fence = server.accept()) {
					System.out.println("fence connected");
					PrintWriter out = new PrintWriter(fence.getOutputStream(), true);
					while ((line = in.readLine()) != null) {
						out.println(line);
						if (out.checkError())
							break;
					}
				}
			}
		}
	}
}
