package app.provision;

import android.content.Context;

import app.log.AsyncLogger;

/**
 * Sends a balance request to the provisioned connection; the reply ends up in the footer lines.
 */
public class BalanceProxyClient {

	/** The preferences come from MainActivity, so the context is not kept. */
	public BalanceProxyClient(Context context) {
	}

	public BalanceProxyClient() {
	}

	public void sendBalanceProxy() {
		ProxyManager.Connection connection = ProxyManager.activeConnection;
		if (connection == null) {
			AsyncLogger.instance.info("No active connection, no balance request");
			return;
		}
		byte[] packet = DialerInfoExchanger.buildRequest(TunnelPacket.KIND_BALANCE);
		new ProxyManager().sendPacket(packet, connection.host, connection.port, connection.protocol, 5, AuthType.PROV_PROXY_EX);
	}
}
