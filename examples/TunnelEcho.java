import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Example: an HTTP tunnel gateway that echoes what a session sends, and a
 * client that opens the tunnel and prints the echo of a line.
 */
public class TunnelEcho {
	public static void main(String[] args) throws Exception {
		// Port 0 lets the system choose a free port, which getLocalPort reads back below.
		final EndpointListener gateway = new EndpointListener("Http", 0);
		Thread echo = new Thread() {
			public void run() {
				try {
					Endpoint session = gateway.accept();
					byte[] buf = new byte[1024];
					OutputStream out = session.getOutputStream();
					for (int n; (n = session.getInputStream().read(buf)) > 0; ) {
						out.write(buf, 0, n);
						out.flush();
					}
					session.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		// As a daemon, the echo thread cannot keep the JVM running if the client side fails first.
		echo.setDaemon(true);
		echo.start();

		int port = gateway.getLocalPort();
		// The gateway's own port serves as both the proxy and the called host.
		Endpoint client = EndpointCaller.tunnel("localhost", port, "localhost", port, "http", null);
		client.getOutputStream().write("hello through the tunnel\n".getBytes());
		client.getOutputStream().flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		System.out.println("echo: " + in.readLine());
		client.close();
		gateway.close();
	}
}
