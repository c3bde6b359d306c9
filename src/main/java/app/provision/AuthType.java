package app.provision;

/**
 * Which path a provisioning request took: the server list / proxies / bundled list, or the saved
 * DNS address.
 */
public enum AuthType {
	PROV_PROXY_EX,
	SAVED_DNS_EX
}
