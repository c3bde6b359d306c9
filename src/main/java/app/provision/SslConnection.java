package app.provision;

import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.log.AsyncLogger;

/**
 * Sends the payload over TLS and hands the reply packet to ProxyManager.handleReply. The server's
 * certificate is self-signed; TLS is only the tunnel's transport here, so any certificate is
 * accepted.
 */
public class SslConnection extends PacketSender {

	public SslConnection(byte[] payload, String host, int port, ChannelType type, AuthType auth) {
		super(payload, host, port, type, auth);
	}

	@Override
	public void run() {
		try {
			TrustManager[] acceptAll = { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, acceptAll, null);
			TcpPacketSender.exchange(context.getSocketFactory().createSocket(), payload, host, port, type, 3);
		} catch (SocketTimeoutException e) {
			AsyncLogger.instance.info("SSL no reply from " + host + ":" + port + " (" + type + ", " + auth + ")");
		} catch (Exception e) {
			AsyncLogger.instance.error("SSL " + host + ":" + port + " failed: " + e);
		}
	}
}
