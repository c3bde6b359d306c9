package app.provision;

/**
 * What a sender's reply is for: provisioning, or a balance request.
 */
public enum ChannelType {
	PROV,
	BALANCE
}
