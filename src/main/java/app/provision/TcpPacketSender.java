package app.provision;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import app.log.AsyncLogger;

/**
 * Sends the payload over a TCP connection and hands the reply packet to
 * ProxyManager.handleReply.
 */
public class TcpPacketSender extends PacketSender {

	public TcpPacketSender(byte[] payload, String host, int port, ChannelType type, AuthType auth) {
		super(payload, host, port, type, auth);
	}

	@Override
	public void run() {
		try {
			exchange(new Socket(), payload, host, port, type, 2);
		} catch (SocketTimeoutException e) {
			AsyncLogger.instance.info("TCP no reply from " + host + ":" + port + " (" + type + ", " + auth + ")");
		} catch (Exception e) {
			AsyncLogger.instance.error("TCP " + host + ":" + port + " failed: " + e);
		}
	}

	/** Connects the (plain or TLS) socket, sends the payload, reads one packet back. */
	static void exchange(Socket socket, byte[] payload, String host, int port, ChannelType type, int protocol) throws Exception {
		try {
			socket.connect(new InetSocketAddress(host, port), TunnelPacket.REPLY_TIMEOUT_MS);
			socket.setSoTimeout(TunnelPacket.REPLY_TIMEOUT_MS);
			OutputStream out = socket.getOutputStream();
			out.write(payload);
			out.flush();
			byte[] reply = TunnelPacket.read(socket.getInputStream());
			ProxyManager.handleReply(reply, type, host, port, protocol);
		} finally {
			socket.close();
		}
	}
}
