/*
 * Runs one provisioning attempt on its own thread. run() reads server, port, transport and proxy
 * lists from preferences and starts a side thread that sends through a saved DNS address. It then
 * calls sendRequest until a call does not return -1. sendRequest sends the second packet through a
 * proxy or a UDP, SSL, HTTP or TCP sender thread, and falls back to the first packet once the list
 * is exhausted or anything throws. The static fields are shared by all instances and threads, and
 * sendCount is both the attempt counter and the next list index.
 */
package com.pritelor.TpQuick;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import app.log.AsyncLogger;
import app.provision.AuthType;
import app.provision.BalanceProxyClient;
import app.provision.ChannelType;
import app.provision.ConnectionTimer;
import app.provision.DialerInfoExchanger;
import app.provision.HttpTemplateFactory;
import app.provision.HttpTunnel;
import app.provision.ProxyManager;
import app.provision.SslConnection;
import app.provision.TcpPacketSender;
import app.provision.TunnelConfig;
import app.provision.UdpSender;

public class FallbackSender implements Runnable {

	String hostName;
	StringBuffer logBuffer;
	String tag;
	String extra;

	/**
	 * Parallel arrays filled by run() from semicolon-separated preferences; entry i of each
	 * describes the same endpoint, and sendRequest indexes all of them with one count.
	 */
	String[] servers;
	String[] types;
	String[] modes;
	int[][] ports;
	String[] segments;
	/**
	 * Incremented only after the exhausted check passes, and fed back by run() as the next index,
	 * so each -1 result moves the retry loop to the following server.
	 */
	public static int sendCount = 0;
	/**
	 * Static, so the first-packet fallback runs at most once per process; later exhausted or
	 * failed attempts neither resend it nor post message 0.
	 */
	public static boolean helloSent = false;

	public static byte[] infoPacket;
	/**
	 * Starts at 1 and grows by one per sendSavedDns call made while no connection is active, so
	 * after five such calls every call takes the default branch.
	 */
	public static int transportIndex = 1;
	public static HttpTemplateFactory templateFactory = new HttpTemplateFactory();

	Context context;
	
	/**
	 * These stay null unless run() finds a proxy host preference, which keeps sendRequest off the
	 * proxy path.
	 */
	String[] proxyHosts = null;
	String[] proxyPorts = null;
	String[] proxyTypes = null;
	String[] proxyModes = null;
	String[] proxyFlags = null;
	int proxyCount = 0;
	int signalMode = 0;

	public FallbackSender(Context context, String hostName, StringBuffer logBuffer, String tag, String extra) {
		this.context = context;
		this.hostName = hostName;
		this.logBuffer = logBuffer;
		this.tag = tag;
		this.extra = extra;

	}

	/**
	 * Returns 0 when already provisioned, exhausted, a sender thread was started or an exception
	 * was handled. Returns -1 when no port can be picked or the type and mode pair matches no
	 * transport, which makes run() retry with the next index. The proxy path returns
	 * ProxyManager.sendPacket's result.
	 */
	public int sendRequest(int count) {

		if (TunnelConfig.provisioned) {
			return 0;
		}
		try {

			if (count >= servers.length) {
				AsyncLogger.instance.info("Exceeded");
				new BalanceProxyClient(context);

				infoPacket = DialerInfoExchanger.getFirstPacket();
				if (infoPacket != null && !helloSent) {

					new ProxyManager().loadAddressesFromFile(infoPacket);
					AsyncLogger.instance.info("Hello Now 1111 ");

					helloSent = true;

				} else if (!helloSent) {
					AsyncLogger.instance.info("All IP exhausted");
					Message.obtain(MainActivity.mainHandler, 0).sendToTarget();
				}

				return 0;
			}

			
			sendCount++;
			AsyncLogger.instance.info("bss count = " + sendCount + "Count  =" + count);
			
			infoPacket = DialerInfoExchanger.getSecondPacket();

			// Type and mode map to the proxy code: type 2 mode 0 gives 1, type 1 with modes 0, 1,
			// 2 gives 2, 3, 4, and 4 becomes 5 when signalMode is 1; any other pair leaves 0.
			if ((proxyFlags != null) && (Integer.parseInt(proxyFlags[count]) == 1)) {
				AsyncLogger.instance.info("Using Proxy.");

				int proxyType = 0;
				if (Integer.parseInt(proxyTypes[count]) == 2 && Integer.parseInt(proxyModes[count]) == 0) {
					proxyType = 1;
				} else if (Integer.parseInt(proxyTypes[count]) == 1 && Integer.parseInt(proxyModes[count]) == 0) {
					proxyType = 2;
				} else if (Integer.parseInt(proxyTypes[count]) == 1 && Integer.parseInt(proxyModes[count]) == 1) {
					proxyType = 3;
				} else if (Integer.parseInt(proxyTypes[count]) == 1 && Integer.parseInt(proxyModes[count]) == 2) {
					proxyType = 4;
					
					if (signalMode == 1) {
						proxyType = 5; 
					}
				}

				return new ProxyManager().sendPacket(infoPacket, proxyHosts[count], Integer.parseInt(proxyPorts[count]), proxyType,5, AuthType.PROV_PROXY_EX);

			} else {

				int port = pickPort(ports[count]);
				if (port < 0) {
					new BalanceProxyClient(context);
					return -1;
				}
				Thread thread = null;
				// Type 2 with mode 0 is UDP; type 1 with mode 0, 1 or 2 is TCP, SSL or HTTP. The
				// sender runs on its own thread, so this method returns before the send finishes.
				if (Integer.parseInt(types[count]) == 2 && Integer.parseInt(modes[count]) == 0) { // UDP
					UdpSender sender = new UdpSender(infoPacket, servers[count], port, ChannelType.PROV, AuthType.PROV_PROXY_EX);
					thread = new Thread(sender);

				} else if (Integer.parseInt(modes[count]) == 1 && Integer.parseInt(types[count]) == 1) { // SSL
					SslConnection connection = new SslConnection(infoPacket, servers[count], port, ChannelType.PROV, AuthType.PROV_PROXY_EX);
					thread = new Thread(connection);

				} else if ((Integer.parseInt(modes[count]) == 2 && Integer.parseInt(types[count]) == 1)) {// HTTP

					HttpTunnel client = new HttpTunnel(infoPacket, servers[count], port, ChannelType.PROV, AuthType.PROV_PROXY_EX);
					
					if (signalMode == 1) {
						client.setEncodeMode(1);
					} else {
						client.setEncodeMode(0);
					}
					
					thread = new Thread(client);

				} else if ((Integer.parseInt(types[count]) == 1) && (Integer.parseInt(modes[count]) == 0)) { // TCP Packet
					// Sender

					TcpPacketSender sender = new TcpPacketSender(infoPacket, servers[count], port, ChannelType.PROV, AuthType.PROV_PROXY_EX);
					thread = new Thread(sender);

				} else {
					return -1;
				}

				thread.start();
			}

		} catch (Exception ex) {
			// A non-numeric type, mode or flag lands here too; it takes the same first-packet
			// fallback as the exhausted case and returns 0, which ends the retry loop.
			AsyncLogger.instance.error("ng : (Provisioning Processing exception at sendrequest" + Log.getStackTraceString(ex));

			new BalanceProxyClient(context);

			infoPacket = DialerInfoExchanger.getFirstPacket();
			if (infoPacket != null && !helloSent) {

				new ProxyManager().loadAddressesFromFile(infoPacket);
				helloSent = true;

			} else if (!helloSent) {
				AsyncLogger.instance.info("Hello Now ");
				Message.obtain(MainActivity.mainHandler, 0).sendToTarget();
			}
		}

		return 0;
	}

	/**
	 * Each call tries one transport against savedDns with a fixed port and code. The first call
	 * uses port 3894 with code 2, and the second uses port 2104 with code 3. Nothing is sent while
	 * ProxyManager.activeConnection is set.
	 */
	public static void sendSavedDns(byte[] infoPacket, String savedDns) {
		AsyncLogger.instance.info("[SAVED-DNS] :: " + savedDns);
		AuthType authType = AuthType.SAVED_DNS_EX;
		
		byte[] secondPacket = DialerInfoExchanger.getSecondPacket();
		
		if (ProxyManager.activeConnection == null) {
			switch (transportIndex) {
			case 1:
				AsyncLogger.instance.info("Got Provisioning Transport type TCP");
				new ProxyManager().sendPacket(secondPacket, savedDns, 3894, 2, 5, authType);
				break;

			case 2:
				AsyncLogger.instance.info("Got Provisioning Transport type SSL");
				new ProxyManager().sendPacket(secondPacket, savedDns, 2104, 3, 5, authType);
				break;

			case 3:
				AsyncLogger.instance.info("Got Provisioning Transport type HTTP");
				new ProxyManager().sendPacket(secondPacket, savedDns, 88, 4, 5, authType);
				break;

			case 4:
				AsyncLogger.instance.info("Got Provisioning Transport type HTTP64");
				new ProxyManager().sendPacket(secondPacket, savedDns, 88, 5, 5, authType);
				break;

			case 5:
				AsyncLogger.instance.info("Got Provisioning Transport type PTLS");
				new ProxyManager().sendPacket(secondPacket, savedDns, 2105, 6, 5, authType);
				break;

			default:
				new ProxyManager().sendRegistration(FallbackSender.infoPacket);
				break;
			}

			transportIndex++;
		}

	}

	/**
	 * A leading 1 marks a range: 1:5000:6000 gives randomInRange(5000, 6000), reversed bounds are
	 * swapped, and a 0 bound returns the other, so 1:0:7000 yields 7000. Any other leading value
	 * marks a list. For 3:80:443, len becomes 2 and a drawn index of 0 is replaced by 1, so the
	 * selector is never returned.
	 */
	public int pickPort(int portsArray[]) {
		try {
			// Element 1 is read here first, so an array with fewer than two elements throws and
			// the catch returns -1.
			AsyncLogger.instance.info("Port [0] " + portsArray[1]);
			int len = portsArray[0];
			int index = 0;
			if (portsArray.length > 1) {

				if (len == 1) {
					int firstPort = portsArray[1];
					int secondPort;
					if (portsArray.length == 2) {
						secondPort = portsArray[1];
					} else {
						secondPort = portsArray[2];
					}

					if (firstPort == 0) {
						return secondPort;
					} else if (secondPort == 0) {
						return firstPort;
					} else if (firstPort < secondPort) {

						return MainActivity.randomInRange(firstPort, secondPort);
					} else {

						return MainActivity.randomInRange(secondPort, firstPort);
					}
				} else {

					len = portsArray.length - 1;
					index = MainActivity.randomInRange(0, len);
					AsyncLogger.instance.info("INDEX =" + index + " Len =" + len);
					if (index == 0) {
						index = 1;
						return portsArray[index];
					} else {
						return portsArray[index];
					}

				}
			} else {
				return -1;
			}

		} catch (Exception e) {
			AsyncLogger.instance.error("ng : Provisioning Processing exception:" + Log.getStackTraceString(e));
		}

		return -1;
	}

	@Override
	public void run() {

		AsyncLogger.instance.info("[PROV-INFO] Creating Information");

		new DialerInfoExchanger(context, hostName, logBuffer, tag, extra);
		int retryCount = 0;

		CallUtils.networkDialogShown = false;

		ConnectionTimer elapsedTimer = new ConnectionTimer();
		Thread timerThread = new Thread(elapsedTimer);
		timerThread.start();

		try {

			new BalanceProxyClient(context);

			infoPacket = new byte[4096];

			String info = MainActivity.preferences.getString(MainActivity.interProtoName, "");

			String port = MainActivity.preferences.getString(MainActivity.interProtoPort, "");
			String type = MainActivity.preferences.getString(MainActivity.interProtoType, "");
			String mode = MainActivity.preferences.getString(MainActivity.interProtoMode, "");			
			
			signalMode = MainActivity.preferences.getInt(MainActivity.signalEncodeType, 0);

			String proxyHostInfo = MainActivity.preferences.getString(MainActivity.proxyHost, "");
			String proxyPortInfo = MainActivity.preferences.getString(MainActivity.proxyPort, "");
			String proxyTypeInfo = MainActivity.preferences.getString(MainActivity.proxyType, "");
			String proxyModeInfo = MainActivity.preferences.getString(MainActivity.proxyMode, "");
			String proxyFlags = MainActivity.preferences.getString(MainActivity.proxyFlag, "");

			String extraInfo = MainActivity.preferences.getString(MainActivity.interProtoExtra, "");

			// A value of NULL; or empty means no proxies; otherwise sendRequest reads proxy entry
			// i alongside server i.
			if (proxyHostInfo.equalsIgnoreCase("NULL;") || proxyHostInfo.equalsIgnoreCase("")) {

			} else {

				 proxyHosts = proxyHostInfo.split(";");
				 proxyPorts = proxyPortInfo.split(";");
				 proxyTypes = proxyTypeInfo.split(";");
				 proxyModes = proxyModeInfo.split(";");
				 // The local string proxyFlags shadows the field, hence this.
				 this.proxyFlags = proxyFlags.split(";");
				 proxyCount = proxyHosts.length;
				 AsyncLogger.instance.info(" PROXY SEND  " + proxyHostInfo + " " + proxyPortInfo + " " + proxyTypeInfo + " " + proxyModeInfo + " "
				 + proxyFlags+" "+proxyCount);

				
			}


			// Use saved dns from MainActivity
			Thread savedDnsThread = new Thread() {
				@Override
				public void run() {
					// Runs alongside the server loop. A saved address of NULL or empty sends the
					// first packet as a registration; any other address goes to sendSavedDns,
					// which tries one transport.
					String savedDns = MainActivity.preferences.getString(MainActivity.savedDnsAddress, "");
					AsyncLogger.instance.info("Sending Provisioning via DNS Resolved address from API : " + savedDns);
					if ((savedDns.equalsIgnoreCase("NULL") || savedDns.equalsIgnoreCase(""))) {
						new ProxyManager().sendRegistration(DialerInfoExchanger.getFirstPacket());
					} else {
						sendSavedDns(infoPacket, savedDns);
					}
				};
			};
			savedDnsThread.start();

			// With no server list, the first packet goes straight to ProxyManager and the retry
			// loop is skipped.
			if (info.equalsIgnoreCase("NULL") || info.equalsIgnoreCase("")) {
				AsyncLogger.instance.info("Sending Provisioning directly.");

				infoPacket = DialerInfoExchanger.getFirstPacket();
				new ProxyManager().loadAddressesFromFile(infoPacket);
			} else {

				try {
					servers = info.split(";");
					types = type.split(";");
					modes = mode.split(";");
					extraInfo.split(";");
					
					AsyncLogger.instance.info(" BS SEND  " + info + " " + port + " " + type + " " + mode);
					AsyncLogger.instance.info("Signal Encode Type: " + signalMode);

					String portArray[] = port.split(";");

					// A port value of 1:5000:6000;3:80:443 yields {1,5000,6000} and {3,80,443} for
					// pickPort; a non-numeric piece throws into the catch below.
					ports = new int[portArray.length][];

					for (int i = 0; i < portArray.length; i++) {
						segments = portArray[i].split(":");
						ports[i] = new int[segments.length];
						for (int j = 0; j < segments.length; j++) {

							ports[i][j] = Integer.parseInt(segments[j]);
							AsyncLogger.instance.info(" BS SEND 222222    " + ports[i][j]);
						}

					}

					if (infoPacket == null) {
						AsyncLogger.instance.info(" Info is null ");
					}

					// At most 50 attempts, stopping as soon as a request does not fail
					while (true) {
						// The static sendCount supplies the index, so the loop resumes wherever
						// earlier attempts in the process stopped.
						int ret = sendRequest(sendCount);

						if (ret != -1) {

							break;
						} else {

							retryCount += 1;

							if (retryCount >= 50) {
								break;
							}

							continue;
						}

					}
					

				} catch (Exception ex) {
					AsyncLogger.instance.error("ng : Provisioning Processing exception:" + Log.getStackTraceString(ex));
					infoPacket = DialerInfoExchanger.getFirstPacket();
					new ProxyManager().loadAddressesFromFile(infoPacket);
				}
			}

		} catch (Exception ex) {
			// Failures outside the server loop, such as reading preferences, post message 0 to the
			// main handler.
			AsyncLogger.instance.error("ng : Provisioning Processing exception:" + Log.getStackTraceString(ex));
			Message.obtain(MainActivity.mainHandler, 0).sendToTarget();
		}
	}

}
