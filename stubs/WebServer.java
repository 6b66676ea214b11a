/*
 * Stand-in for the app's web server, which can't be had here: login.php, verifylogin.php,
 * getprograms.php, savestat.php and getprogram.php as MyApp.fetchXML and DownloadFile call them,
 * on the JDK's HTTPS server, with a self-signed certificate for 127.0.0.1 and localhost that the
 * JDK's keytool makes once in KEYSTORE (a client trusts it by taking that file as its trust
 * store). Members and programs come from members.txt and programs.txt in the given folder,
 * sessions and stats are kept in memory. Replies are XML in ISO-8859-1, the charset
 * that fetchXML reads, named in the Content-Type header.
 * Run alone: java stubs/WebServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer {
	public static final File KEYSTORE = new File(System.getProperty("java.io.tmpdir"), "stresskomp-stub.p12");
	public static final String PASSWORD = "stubpass";
	final HttpsServer server;
	/** Each exchange on its own thread: a client that connects and sends nothing holds only its own. */
	final ExecutorService threads = Executors.newCachedThreadPool();
	final File dir;
	final Map<Integer, Integer> sessions = new ConcurrentHashMap<>();	// session id -> member id
	int nextSession = 1000;
	/** Recorded stats, each "memberid type data extra". */
	public final List<String> stats = Collections.synchronizedList(new ArrayList<>());

	public WebServer(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.setExecutor(threads);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		WebServer s = new WebServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs"));
		System.out.println("Listening on https://localhost:" + s.port());
	}

	/** A TLS context with the key in KEYSTORE, which keytool makes first where it is missing. */
	static synchronized SSLContext tls() throws IOException {
		try {
			if (!KEYSTORE.exists() && new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "san=ip:127.0.0.1,dns:localhost").inheritIO().start().waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(KEYSTORE)) {
				ks.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** MD5 of the lower-cased text, as 32 upper-case hex digits: how the app sends passwords. */
	static String hash(String txt) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(txt.toLowerCase().getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split(";", -1));
		return rows;
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : (body + "&" + (query == null ? "" : query)).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		return p;
	}

	static String attr(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** The member id of a valid session, else -1. */
	int member(Map<String, String> p) {
		try {
			Integer m = sessions.get(Integer.parseInt(p.get("sessionid")));
			return m != null && m == Integer.parseInt(p.get("memberid")) ? m : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The member whose field at index equals value, ignoring case, else null. */
	String[] memberRow(String value, int index) throws IOException {
		for (String[] m : rows("members.txt"))
			if (m[index].equalsIgnoreCase(value))
				return m;
		return null;
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String script = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> p = params(ex);
			if (script.equals("getprogram.php")) {
				sendProgram(ex, p);
				return;
			}
			String xml;
			switch (script) {
			case "login.php": xml = login(p); break;
			case "verifylogin.php": xml = verifyLogin(p); break;
			case "getprograms.php": xml = programs(p); break;
			case "savestat.php": xml = "<stresskomp result=\"" + (saveStat(p) ? 0 : -1) + "\"/>"; break;
			default: ex.sendResponseHeaders(404, -1); return;
			}
			byte[] out = xml.getBytes(StandardCharsets.ISO_8859_1);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	String login(Map<String, String> p) throws IOException {
		String email = p.get("email"), password = p.get("password");
		if (email == null || password == null || email.isEmpty() || password.isEmpty())
			return "<stresskomp result=\"-1\"/>";
		String[] m = memberRow(email, 1);
		if (m == null)
			return "<stresskomp result=\"1\"/>";
		if (!hash(m[2]).equals(password))
			return "<stresskomp result=\"2\"/>";
		if (!m[5].equals("1"))
			return "<stresskomp result=\"-2\"/>";
		int session;
		synchronized (this) {
			session = nextSession++;
		}
		sessions.put(session, Integer.parseInt(m[0]));
		return "<stresskomp result=\"0\"><session id=\"" + session + "\"><member id=\"" + m[0] + "\" fname=\"" + attr(m[3])
				+ "\" lname=\"" + attr(m[4]) + "\" token=\"" + UUID.randomUUID() + "\"/></session></stresskomp>";
	}

	String verifyLogin(Map<String, String> p) throws IOException {
		String[] m = memberRow(String.valueOf(p.get("memberid")), 0);
		if (m != null && !m[5].equals("1"))
			return "<stresskomp result=\"-2\"/>";
		return "<stresskomp result=\"" + (saveStat(p) ? 0 : -1) + "\"/>";
	}

	boolean saveStat(Map<String, String> p) {
		int member = member(p);
		if (member == -1)
			return false;
		stats.add(member + " " + p.get("type") + " " + p.get("data") + " " + p.get("extra"));
		return true;
	}

	String programs(Map<String, String> p) throws IOException {
		if (member(p) == -1)
			return "<stresskomp result=\"-1\"/>";
		StringBuilder sb = new StringBuilder("<stresskomp result=\"0\">");
		for (String[] r : rows("programs.txt"))
			sb.append("<program id=\"").append(r[0]).append("\" title=\"").append(attr(r[1])).append("\" info=\"").append(attr(r[2]))
					.append("\" oggname=\"").append(attr(r[3])).append("\" length=\"").append(r[4])
					.append("\" oggsize=\"").append(new File(dir, r[3]).length()).append("\" internal=\"").append(r[5])
					.append("\" status=\"").append(r[6]).append("\" version=\"").append(r[7]).append("\" sort=\"").append(r[8]).append("\"/>");
		return sb.append("</stresskomp>").toString();
	}

	void sendProgram(HttpExchange ex, Map<String, String> p) throws IOException {
		if (member(p) == -1) {
			ex.sendResponseHeaders(403, -1);
			return;
		}
		for (String[] r : rows("programs.txt")) {
			File f = new File(dir, r[3]);
			if (r[0].equals(p.get("programid")) && r[5].equals("0") && f.isFile()) {
				byte[] out = Files.readAllBytes(f.toPath());
				ex.getResponseHeaders().set("Content-Type", "audio/ogg");
				ex.sendResponseHeaders(200, out.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
				return;
			}
		}
		ex.sendResponseHeaders(404, -1);
	}
}
