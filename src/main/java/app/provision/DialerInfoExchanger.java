package app.provision;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritelor.TpQuick.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import app.log.AsyncLogger;

/**
 * Builds the first and second provisioning packets from the account preferences. They stay in
 * statics, so the getters return null until the first instance is made.
 */
public class DialerInfoExchanger {

	private static byte[] firstPacket;
	private static byte[] secondPacket;
	private static String host = "";
	private static String tag = "";
	private static String extra = "";

	public DialerInfoExchanger(Context context, String hostName, StringBuffer logBuffer, String tag, String extra) {
		DialerInfoExchanger.host = hostName == null ? "" : hostName;
		DialerInfoExchanger.tag = tag == null ? "" : tag;
		DialerInfoExchanger.extra = extra == null ? "" : extra;
		firstPacket = buildRequest(TunnelPacket.KIND_FIRST);
		secondPacket = buildRequest(TunnelPacket.KIND_SECOND);
		if (logBuffer != null) {
			logBuffer.append("[PROV-INFO] packets built for ").append(host).append('\n');
		}
		AsyncLogger.instance.info("[PROV-INFO] packets built for " + host);
	}

	public static byte[] getFirstPacket() {
		return firstPacket;
	}

	public static byte[] getSecondPacket() {
		return secondPacket;
	}

	/**
	 * A request packet of the given kind with the current credentials; the balance kind gets the
	 * balance-proxy action, the others the provisioning-proxy action.
	 */
	static byte[] buildRequest(int kind) {
		SharedPreferences prefs = MainActivity.preferences;
		Map<String, String> body = new LinkedHashMap<>();
		body.put("opcode", prefs.getString("pref_key_opcode", "").trim());
		body.put("user", prefs.getString("pref_key_username", "").trim());
		body.put("pass", prefs.getString("pref_key_password", "").trim());
		body.put("host", host);
		body.put("tag", tag);
		body.put("extra", extra);
		int action = kind == TunnelPacket.KIND_BALANCE ? TunnelPacket.ACTION_BALANCE_PROXY : TunnelPacket.ACTION_PROVISIONING_PROXY;
		return TunnelPacket.build(kind, action, body);
	}
}
