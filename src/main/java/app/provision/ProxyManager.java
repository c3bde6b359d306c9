package app.provision;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.pritelor.TpQuick.MainActivity;
import com.pritelor.TpQuick.R;
import com.pritelor.TpQuick.TransportTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.log.AsyncLogger;

/**
 * Sends packets through TransportTask and holds the one reply handler every sender uses.
 */
public class ProxyManager {

	/** Where the provisioning reply came from; the balance requests go there. */
	public static class Connection {
		public final String host;
		public final int port;
		/** 1 UDP, 2 TCP, 3 SSL, 4 HTTP, 5 HTTP64. */
		public final int protocol;

		public Connection(String host, int port, int protocol) {
			this.host = host;
			this.port = port;
			this.protocol = protocol;
		}

		@Override
		public String toString() {
			return host + ":" + port + ":" + protocol;
		}
	}

	/** Null until a provisioning reply was applied. */
	public static volatile Connection activeConnection = null;

	/** Provisioning TCP port of the provisioning host. */
	static final int REGISTRATION_PORT = 3894;

	/** Reply keys of the server list and the preference keys they are saved under. */
	private static final String[][] SERVER_LIST_KEYS = {
			{ "servers", MainActivity.interProtoName },
			{ "ports", MainActivity.interProtoPort },
			{ "types", MainActivity.interProtoType },
			{ "modes", MainActivity.interProtoMode },
			{ "extra", MainActivity.interProtoExtra },
			{ "proxyHosts", MainActivity.proxyHost },
			{ "proxyPorts", MainActivity.proxyPort },
			{ "proxyTypes", MainActivity.proxyType },
			{ "proxyModes", MainActivity.proxyMode },
			{ "proxyFlags", MainActivity.proxyFlag },
			{ "savedDns", MainActivity.savedDnsAddress } };

	/**
	 * Starts a TransportTask for the packet (its byte 7 picks provisioning or balance). The
	 * senders use their own reply timeout, so timeoutSeconds is only logged. Returns 0 once
	 * started, -1 for a missing packet.
	 */
	public int sendPacket(byte[] packet, String host, int port, int protocol, int timeoutSeconds, AuthType auth) {
		if (packet == null || packet.length < 8) {
			AsyncLogger.instance.error("No packet to send to " + host + ":" + port);
			return -1;
		}
		AsyncLogger.instance.info("Sending packet to " + host + ":" + port + " protocol " + protocol + " timeout " + timeoutSeconds + " " + auth);
		// TransportTask keeps its action code in a static, so construct and run it in one go.
		synchronized (ProxyManager.class) {
			TransportTask task = new TransportTask(packet, host, port, protocol, auth);
			task.setPayload(packet);
			task.run();
		}
		return 0;
	}

	/** Sends the packet to every host:port:protocol line of the bundled address list. */
	public void loadAddressesFromFile(byte[] packet) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					MainActivity.appContext.getResources().openRawResource(R.raw.provision_servers), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split(":");
				sendPacket(packet, parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), 5, AuthType.PROV_PROXY_EX);
			}
			reader.close();
		} catch (Exception e) {
			AsyncLogger.instance.error("Address list error: " + Log.getStackTraceString(e));
		}
	}

	/** Sends the packet to the provisioning host name over TCP port 3894. */
	public void sendRegistration(byte[] packet) {
		String host = MainActivity.appContext.getString(R.string.provision_host);
		AsyncLogger.instance.info("Registration via " + host + ":" + REGISTRATION_PORT);
		sendPacket(packet, host, REGISTRATION_PORT, 2, 5, AuthType.PROV_PROXY_EX);
	}

	/**
	 * The reply handler of every sender. An error reply is only logged. The first good
	 * provisioning reply is applied (later ones are ignored) and tells the main handler 1 and 2;
	 * a balance reply puts a "Balance: " line into the footer and tells it 2.
	 */
	public static void handleReply(byte[] reply, ChannelType type, String host, int port, int protocol) {
		Map<String, String> body = TunnelPacket.parseReply(reply);
		if (body == null) {
			AsyncLogger.instance.error("Bad reply from " + host + ":" + port);
			return;
		}
		if (body.containsKey("error")) {
			AsyncLogger.instance.error("Error reply from " + host + ":" + port + ": " + body.get("error"));
			return;
		}
		if (type == ChannelType.BALANCE) {
			applyBalance(body.get("balance"));
			return;
		}
		synchronized (ProxyManager.class) {
			if (TunnelConfig.provisioned) {
				AsyncLogger.instance.info("Already provisioned, reply from " + host + ":" + port + " ignored");
				return;
			}
			applyProvisioning(body);
			activeConnection = new Connection(host, port, protocol);
			TunnelConfig.provisionSwitched = true;
			TunnelConfig.provisioned = true;
		}
		AsyncLogger.instance.info("Provisioned via " + activeConnection + ", BSS " + MainActivity.bssAddress + ":" + MainActivity.bssPort);
		Message.obtain(MainActivity.mainHandler, 1).sendToTarget();
		Message.obtain(MainActivity.mainHandler, 2).sendToTarget();
	}

	private static void applyProvisioning(Map<String, String> body) {
		TunnelConfig.tunnelEnabled = "1".equals(body.get("tunnel"));
		if (body.containsKey("overheadType")) {
			TunnelConfig.overheadType = Integer.parseInt(body.get("overheadType"));
		}
		if (body.containsKey("overheadUrl")) {
			TunnelConfig.overheadUrl = body.get("overheadUrl");
		}
		if (body.containsKey("extra")) {
			TunnelConfig.extraTunnelInfo = body.get("extra");
		}
		String bss = body.get("bss");
		if (bss != null) {
			int colon = bss.lastIndexOf(':');
			MainActivity.bssAddress = bss.substring(0, colon);
			MainActivity.bssPort = Integer.parseInt(bss.substring(colon + 1));
		}
		if (body.containsKey("footer")) {
			MainActivity.welcomeLines = body.get("footer").split(";");
		}
		SharedPreferences.Editor editor = MainActivity.preferences.edit();
		for (String[] key : SERVER_LIST_KEYS) {
			if (body.containsKey(key[0])) {
				editor.putString(key[1], body.get(key[0]));
			}
		}
		if (body.containsKey("signalEncodeType")) {
			editor.putInt(MainActivity.signalEncodeType, Integer.parseInt(body.get("signalEncodeType")));
		}
		editor.apply();
	}

	private static void applyBalance(String balance) {
		if (balance == null) {
			AsyncLogger.instance.error("Balance reply without balance");
			return;
		}
		String line = "Balance: " + balance;
		List<String> lines = new ArrayList<>();
		if (MainActivity.welcomeLines != null) {
			lines.addAll(Arrays.asList(MainActivity.welcomeLines));
		}
		boolean replaced = false;
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith("Balance:")) {
				lines.set(i, line);
				replaced = true;
			}
		}
		if (!replaced) {
			lines.add(line);
		}
		MainActivity.welcomeLines = lines.toArray(new String[0]);
		AsyncLogger.instance.info(line);
		Message.obtain(MainActivity.mainHandler, 2).sendToTarget();
	}
}
