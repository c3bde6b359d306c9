package app.provision;

/**
 * Tunnel settings from the provisioning reply. Everything stays at its default until the first
 * good reply arrives.
 */
public class TunnelConfig {

	public static volatile boolean provisioned = false;
	/** Set together with provisioned. */
	public static boolean provisionSwitched = false;
	/** Reply key tunnel=1. */
	public static boolean tunnelEnabled = false;
	/** Reply key overheadType: 2 means the call rate comes from overheadUrl. */
	public static int overheadType = 0;
	/** Rate URL template with USEUSERNAME / USERPASWD / USEDIALEDNUMBER; null until provisioned. */
	public static String overheadUrl = null;
	/** Reply key extra. */
	public static String extraTunnelInfo = null;
	public static boolean pinUpdated = false;
}
