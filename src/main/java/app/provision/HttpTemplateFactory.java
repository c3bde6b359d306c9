package app.provision;

/**
 * The head of the HTTP request that carries a tunnel packet.
 */
public class HttpTemplateFactory {

	/** encodeMode 0 sends the raw packet, 1 its base64 text. */
	public String requestHead(String host, int port, int contentLength, int encodeMode) {
		return "POST /tunnel HTTP/1.1\r\n"
				+ "Host: " + host + ":" + port + "\r\n"
				+ "Content-Type: " + (encodeMode == 1 ? "text/plain" : "application/octet-stream") + "\r\n"
				+ "Content-Length: " + contentLength + "\r\n"
				+ "Connection: close\r\n"
				+ "\r\n";
	}
}
