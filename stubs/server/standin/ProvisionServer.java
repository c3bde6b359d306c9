/*
 * STAND-IN for the operator's provisioning / balance / rate server (not the real one), for tests
 * and local runs. Listens on 127.0.0.1 only, over UDP, TCP, TLS (self-signed key made with the
 * JDK's keytool at start) and HTTP (the packet raw or base64, plus GET /rate).
 *
 * Packet both ways: 8-byte header ('T','P', 1, kind, body length big-endian, 0, action) + UTF-8
 * key=value lines. Kinds 1 and 2 (provisioning) answer bss, tunnel, overheadType, overheadUrl,
 * footer and the reply.* keys; kind 3 (balance) answers balance=<the user's balance>. A wrong
 * opcode, an unknown balance user or kind answer error=<text>. Replies are kind 4, action 0.
 *
 * Args (key=value, each optional; the constructor takes the same strings):
 *   opcode=1234                   the operator code accepted
 *   bss=127.0.0.1:5060            the SIP switch (BSS) address handed out
 *   tunnel=1                      tunnel flag (0|1)
 *   overheadType=2                2 = call rate from overheadUrl
 *   overheadUrl=<url>             default http://127.0.0.1:<http port>/rate?user=USEUSERNAME&pass=USERPASWD&number=USEDIALEDNUMBER
 *   footer=Welcome to TpQuick     footer lines, joined by ';'
 *   balance=alice:12.50,bob:3     balance of each user
 *   rates=44:90,1:60              rate prefix table prefix:surchargeTime; longest prefix wins
 *   udp=3894 tcp=3894 tls=2104 http=8088   ports; 0 = any free port, -1 = listener off
 *   reply.<key>=<value>           extra key in provisioning replies, e.g. reply.servers=127.0.0.1
 * GET /rate?...&number=<digits> answers {"statusCode":1000,"status":"success","surchargeTime":N},
 * or {"statusCode":1004,"status":"failed"} when no prefix matches.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProvisionServer {

	private static final char[] STORE_PASS = "standin".toCharArray();

	private final Map<String, String> args = new HashMap<>();
	private final Map<String, String> balances = new HashMap<>();
	private final Map<String, Integer> rates = new HashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final InetAddress local;

	private DatagramSocket udp;
	private ServerSocket tcp;
	private ServerSocket tls;
	private HttpServer http;
	private File keyStore;

	public ProvisionServer(String... args) throws IOException {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			this.args.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		for (String entry : list("balance")) {
			String[] pair = entry.split(":");
			balances.put(pair[0], pair[1]);
		}
		for (String entry : list("rates")) {
			String[] pair = entry.split(":");
			rates.put(pair[0], Integer.parseInt(pair[1]));
		}
		local = InetAddress.getByName("127.0.0.1");
	}

	public static void main(String[] args) throws Exception {
		ProvisionServer server = new ProvisionServer(args);
		server.start();
		System.out.println("stand-in provisioning server on 127.0.0.1: udp " + server.udpPort() + ", tcp " + server.tcpPort()
				+ ", tls " + server.tlsPort() + ", http " + server.httpPort());
		Thread.currentThread().join();
	}

	public synchronized void start() throws Exception {
		int port = port("udp", 3894);
		if (port >= 0) {
			udp = new DatagramSocket(new InetSocketAddress(local, port));
			daemon(this::serveUdp);
		}
		port = port("tcp", 3894);
		if (port >= 0) {
			tcp = new ServerSocket(port, 50, local);
			final ServerSocket socket = tcp;
			daemon(() -> serveStream(socket, "tcp"));
		}
		port = port("tls", 2104);
		if (port >= 0) {
			tls = tlsContext().getServerSocketFactory().createServerSocket(port, 50, local);
			final ServerSocket socket = tls;
			daemon(() -> serveStream(socket, "tls"));
		}
		port = port("http", 8088);
		if (port >= 0) {
			http = HttpServer.create(new InetSocketAddress(local, port), 50);
			http.createContext("/", exchange -> {
				try {
					byte[] out;
					if ("GET".equals(exchange.getRequestMethod()) && "/rate".equals(exchange.getRequestURI().getPath())) {
						out = rate(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
						exchange.getResponseHeaders().set("Content-Type", "application/json");
					} else {
						byte[] body = readAll(exchange.getRequestBody());
						boolean raw = body.length > 1 && body[0] == 'T' && body[1] == 'P';
						if (raw) {
							out = answer(body, "http");
						} else {
							byte[] packet = Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
							out = Base64.getEncoder().encode(answer(packet, "http64"));
						}
					}
					exchange.sendResponseHeaders(200, out.length);
					exchange.getResponseBody().write(out);
				} catch (Exception e) {
					exchange.sendResponseHeaders(400, -1);
				} finally {
					exchange.close();
				}
			});
			http.start();
		}
	}

	public synchronized void stop() {
		close(udp);
		close(tcp);
		close(tls);
		if (http != null) {
			http.stop(0);
		}
		if (keyStore != null) {
			keyStore.delete();
		}
	}

	public int udpPort() {
		return udp == null ? -1 : udp.getLocalPort();
	}

	public int tcpPort() {
		return tcp == null ? -1 : tcp.getLocalPort();
	}

	public int tlsPort() {
		return tls == null ? -1 : tls.getLocalPort();
	}

	public int httpPort() {
		return http == null ? -1 : http.getAddress().getPort();
	}

	/** Requests received so far, as "listener:kind:user" (listener udp, tcp, tls, http, http64). */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The reply packet for a request packet. */
	byte[] answer(byte[] packet, String listener) {
		Map<String, String> request = parse(packet);
		int kind = packet[3];
		requests.add(listener + ":" + kind + ":" + request.get("user"));
		Map<String, String> reply = new LinkedHashMap<>();
		if (!arg("opcode", "1234").equals(request.get("opcode"))) {
			reply.put("error", "unknown operator code");
		} else if (kind == 3) {
			String balance = balances.get(request.get("user"));
			if (balance == null) {
				reply.put("error", "unknown user");
			} else {
				reply.put("balance", balance);
			}
		} else if (kind == 1 || kind == 2) {
			reply.put("bss", arg("bss", "127.0.0.1:5060"));
			reply.put("tunnel", arg("tunnel", "1"));
			reply.put("overheadType", arg("overheadType", "2"));
			reply.put("overheadUrl", arg("overheadUrl",
					"http://127.0.0.1:" + httpPort() + "/rate?user=USEUSERNAME&pass=USERPASWD&number=USEDIALEDNUMBER"));
			reply.put("footer", arg("footer", "Welcome to TpQuick"));
			for (Map.Entry<String, String> entry : args.entrySet()) {
				if (entry.getKey().startsWith("reply.")) {
					reply.put(entry.getKey().substring(6), entry.getValue());
				}
			}
		} else {
			reply.put("error", "unknown kind " + kind);
		}
		return packet(reply);
	}

	/** The /rate answer: surchargeTime of the longest prefix of the number. */
	String rate(String query) throws IOException {
		String number = "";
		for (String param : (query == null ? "" : query).split("&")) {
			if (param.startsWith("number=")) {
				number = URLDecoder.decode(param.substring(7), "UTF-8").replaceAll("[^0-9]", "");
			}
		}
		String best = null;
		for (String prefix : rates.keySet()) {
			if (number.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		if (best == null) {
			return "{\"statusCode\":1004,\"status\":\"failed\"}";
		}
		return "{\"statusCode\":1000,\"status\":\"success\",\"surchargeTime\":" + rates.get(best) + "}";
	}

	private void serveUdp() {
		byte[] buffer = new byte[65535];
		while (!udp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buffer, buffer.length);
				udp.receive(in);
				byte[] out = answer(Arrays.copyOf(buffer, in.getLength()), "udp");
				udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
			} catch (Exception e) {
				// closed, or a malformed datagram
			}
		}
	}

	private void serveStream(ServerSocket server, String listener) {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				daemon(() -> {
					try {
						socket.setSoTimeout(10000);
						DataInputStream in = new DataInputStream(socket.getInputStream());
						byte[] header = new byte[8];
						in.readFully(header);
						byte[] packet = Arrays.copyOf(header, 8 + (((header[4] & 0xFF) << 8) | (header[5] & 0xFF)));
						in.readFully(packet, 8, packet.length - 8);
						OutputStream out = socket.getOutputStream();
						out.write(answer(packet, listener));
						out.flush();
					} catch (Exception e) {
						// client gone or malformed packet
					} finally {
						close(socket);
					}
				});
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * A server TLS context with a fresh self-signed key from keytool. The default provider: the
	 * JDK's alone, Conscrypt under Robolectric (where the JDK's fails beside Conscrypt).
	 */
	private SSLContext tlsContext() throws Exception {
		keyStore = File.createTempFile("standin", ".p12");
		keyStore.delete();
		String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
				"-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
		readAll(process.getInputStream());
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, STORE_PASS);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASS);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	static Map<String, String> parse(byte[] packet) {
		int length = Math.min(((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF), packet.length - 8);
		Map<String, String> body = new HashMap<>();
		for (String line : new String(packet, 8, length, StandardCharsets.UTF_8).split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				body.put(line.substring(0, eq), line.substring(eq + 1).trim());
			}
		}
		return body;
	}

	static byte[] packet(Map<String, String> body) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : body.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		byte[] packet = new byte[8 + bytes.length];
		packet[0] = 'T';
		packet[1] = 'P';
		packet[2] = 1;
		packet[3] = 4;
		packet[4] = (byte) (bytes.length >> 8);
		packet[5] = (byte) bytes.length;
		System.arraycopy(bytes, 0, packet, 8, bytes.length);
		return packet;
	}

	private String arg(String key, String fallback) {
		String value = args.get(key);
		return value == null ? fallback : value;
	}

	private List<String> list(String key) {
		String value = args.get(key);
		return value == null || value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split(","));
	}

	private int port(String key, int fallback) {
		return Integer.parseInt(arg(key, String.valueOf(fallback)));
	}

	private static void daemon(Runnable body) {
		Thread thread = new Thread(body, "standin-server");
		thread.setDaemon(true);
		thread.start();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignore) {
		}
	}
}
