package app.provision;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import app.log.AsyncLogger;

/**
 * Sends the payload in one datagram and hands the reply datagram to ProxyManager.handleReply.
 */
public class UdpSender extends PacketSender {

	public UdpSender(byte[] payload, String host, int port, ChannelType type, AuthType auth) {
		super(payload, host, port, type, auth);
	}

	@Override
	public void run() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(TunnelPacket.REPLY_TIMEOUT_MS);
			socket.send(new DatagramPacket(payload, payload.length, InetAddress.getByName(host), port));
			byte[] buffer = new byte[65535];
			DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
			socket.receive(reply);
			ProxyManager.handleReply(Arrays.copyOf(buffer, reply.getLength()), type, host, port, 1);
		} catch (SocketTimeoutException e) {
			AsyncLogger.instance.info("UDP no reply from " + host + ":" + port + " (" + type + ", " + auth + ")");
		} catch (Exception e) {
			AsyncLogger.instance.error("UDP " + host + ":" + port + " failed: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
