package com.dormelio.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * A real proxy for tests: squid (/usr/sbin/squid) on a free loopback port,
 * asking user USER for PASSWORD with Basic or Digest authentication. Its
 * config and password file sit in a temp folder readable by user proxy,
 * which squid drops to when started as root. Each start uses a realm of
 * its own, so credentials ProxyAuthDataStore keeps for one proxy are not
 * used with the next.
 */
public class SquidProxy {
	public static final String USER = "alice";
	public static final String PASSWORD = "secret";

	/** PASSWORD for basic_ncsa_auth: openssl passwd -apr1 -salt tunnel secret. */
	private static final String BASIC_HASH = "$apr1$tunnel$E6AN.MkinPNNXsVDPTCz6.";

	private final File dir;
	private final int port;
	private final Process process;

	private SquidProxy(File dir, int port, Process process) {
		this.dir = dir;
		this.port = port;
		this.process = process;
	}

	/**
	 * Start squid and wait until its port accepts connections.
	 * @param	digest	Digest authentication (qop=auth) if true, else Basic.
	 * @return	the running proxy; call stop() when done.
	 */
	public static SquidProxy start(boolean digest) throws IOException, InterruptedException {
		int port;
		// Port 0 lets the system pick a free loopback port; the socket is closed so that squid can
		// bind the same number.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("squid").toFile();
		// Others need read and search rights here, because squid and its helpers read these files
		// as user proxy.
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
		String scheme = digest ? "digest" : "basic";
		String program = digest ? "/usr/lib/squid/digest_file_auth" : "/usr/lib/squid/basic_ncsa_auth";
		File pw = new File(dir, scheme + ".pw");
		// basic_ncsa_auth checks the password against the apr1 hash, while digest_file_auth is
		// given the plain password.
		write(pw, USER + ":" + (digest ? PASSWORD : BASIC_HASH) + "\n");
		File conf = new File(dir, "squid.conf");
		write(conf, "http_port 127.0.0.1:" + port + "\n"
				+ "pid_filename none\n"
				+ "cache deny all\n"
				+ "access_log none\n"
				+ "cache_log /dev/null\n"
				+ "cache_store_log none\n"
				+ "shutdown_lifetime 0 seconds\n"
				+ "auth_param " + scheme + " program " + program + " " + pw + "\n"
				+ "auth_param " + scheme + " realm tunnelrealm" + port + "\n"
				+ "acl authed proxy_auth REQUIRED\n"
				+ "http_access allow authed\n"
				+ "http_access deny all\n");
		File out = new File(dir, "squid.out");
		// -N keeps squid in the foreground, so p is squid itself and stop() can kill it.
		Process p = new ProcessBuilder("/usr/sbin/squid", "-N", "-f", conf.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		SquidProxy squid = new SquidProxy(dir, port, p);
		// Try to connect every 50 ms for up to 15 s, and give up early if squid has exited.
		for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(50)) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return squid;
			} catch (IOException ex) {
				if (!p.isAlive() || System.currentTimeMillis() > end) {
					// Read the output before stop(), which deletes it along with the folder.
					String text = new String(Files.readAllBytes(out.toPath()));
					squid.stop();
					throw new IOException("squid did not start: " + text);
				}
			}
		}
	}

	/** @return the port squid listens on, at 127.0.0.1. */
	public int getPort() {
		return port;
	}

	/**
	 * Kill squid, wait for it to end and remove its folder. KILL, as TERM
	 * takes squid two seconds; its auth helpers end when their input closes.
	 */
	public void stop() throws InterruptedException {
		process.destroyForcibly().waitFor();
		// The folder holds only plain files, so deleting them leaves it empty for dir.delete().
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	private static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes());
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
	}
}
