package app.provision;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import app.log.AsyncLogger;

/**
 * POSTs the payload (raw, or base64 in encode mode 1) and hands the packet in the response body
 * (encoded the same way) to ProxyManager.handleReply.
 */
public class HttpTunnel extends PacketSender {

	private static final HttpTemplateFactory templates = new HttpTemplateFactory();

	private int encodeMode = 0;

	public HttpTunnel(byte[] payload, String host, int port, ChannelType type, AuthType auth) {
		super(payload, host, port, type, auth);
	}

	/** 0 raw packet, 1 base64 text. */
	public void setEncodeMode(int encodeMode) {
		this.encodeMode = encodeMode;
	}

	@Override
	public void run() {
		Socket socket = new Socket();
		try {
			byte[] body = encodeMode == 1 ? Base64.encode(payload, Base64.NO_WRAP) : payload;
			socket.connect(new InetSocketAddress(host, port), TunnelPacket.REPLY_TIMEOUT_MS);
			socket.setSoTimeout(TunnelPacket.REPLY_TIMEOUT_MS);
			OutputStream out = socket.getOutputStream();
			out.write(templates.requestHead(host, port, body.length, encodeMode).getBytes("US-ASCII"));
			out.write(body);
			out.flush();

			// Connection: close, so the response ends with the stream.
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				response.write(buffer, 0, n);
			}
			byte[] bytes = response.toByteArray();
			String text = new String(bytes, "ISO-8859-1");
			int headEnd = text.indexOf("\r\n\r\n");
			if (headEnd < 0 || !(text.startsWith("HTTP/1.1 200") || text.startsWith("HTTP/1.0 200"))) {
				AsyncLogger.instance.error("HTTP " + host + ":" + port + " answered: " + text.split("\r\n")[0]);
				return;
			}
			byte[] reply = Arrays.copyOfRange(bytes, headEnd + 4, bytes.length);
			if (encodeMode == 1) {
				reply = Base64.decode(new String(reply, "US-ASCII").trim(), Base64.DEFAULT);
			}
			ProxyManager.handleReply(reply, type, host, port, 4 + encodeMode);
		} catch (SocketTimeoutException e) {
			AsyncLogger.instance.info("HTTP no reply from " + host + ":" + port + " (" + type + ", " + auth + ")");
		} catch (Exception e) {
			AsyncLogger.instance.error("HTTP " + host + ":" + port + " failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (Exception ignore) {
			}
		}
	}
}
