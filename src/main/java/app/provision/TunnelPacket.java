package app.provision;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tunnel packet, both ways: an 8-byte header ('T', 'P', version 1, kind, body length
 * big-endian, 0, action) and a UTF-8 body of key=value lines.
 */
public final class TunnelPacket {

	public static final int KIND_FIRST = 1;
	public static final int KIND_SECOND = 2;
	public static final int KIND_BALANCE = 3;
	public static final int KIND_REPLY = 4;
	public static final int ACTION_PROVISIONING_PROXY = 5;
	public static final int ACTION_BALANCE_PROXY = 6;

	/** How long every sender waits for the reply. */
	public static final int REPLY_TIMEOUT_MS = 5000;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private TunnelPacket() {
	}

	public static byte[] build(int kind, int action, Map<String, String> body) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : body.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		byte[] bytes = text.toString().getBytes(UTF8);
		byte[] packet = new byte[8 + bytes.length];
		packet[0] = 'T';
		packet[1] = 'P';
		packet[2] = 1;
		packet[3] = (byte) kind;
		packet[4] = (byte) (bytes.length >> 8);
		packet[5] = (byte) bytes.length;
		packet[6] = 0;
		packet[7] = (byte) action;
		System.arraycopy(bytes, 0, packet, 8, bytes.length);
		return packet;
	}

	/** The body of a reply packet, or null when it is not one. */
	public static Map<String, String> parseReply(byte[] packet) {
		if (packet == null || packet.length < 8 || packet[0] != 'T' || packet[1] != 'P' || packet[3] != KIND_REPLY) {
			return null;
		}
		int length = Math.min(((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF), packet.length - 8);
		Map<String, String> body = new LinkedHashMap<>();
		for (String line : new String(packet, 8, length, UTF8).split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				body.put(line.substring(0, eq), line.substring(eq + 1).trim());
			}
		}
		return body;
	}

	/** Reads one whole packet from a stream. */
	public static byte[] read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[8];
		in.readFully(header);
		int length = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
		byte[] packet = new byte[8 + length];
		System.arraycopy(header, 0, packet, 0, 8);
		in.readFully(packet, 8, length);
		return packet;
	}
}
