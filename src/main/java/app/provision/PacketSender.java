package app.provision;

/**
 * What every transport sends: the payload to host:port, on the given channel; the reply goes to
 * ProxyManager.handleReply.
 */
abstract class PacketSender implements Runnable {

	protected final byte[] payload;
	protected final String host;
	protected final int port;
	protected final ChannelType type;
	protected final AuthType auth;

	PacketSender(byte[] payload, String host, int port, ChannelType type, AuthType auth) {
		this.payload = payload;
		this.host = host;
		this.port = port;
		this.type = type;
		this.auth = auth;
	}
}
