package com.pritelor.TpQuick;

import app.log.AsyncLogger;
import app.provision.AuthType;
import app.provision.ChannelType;
import app.provision.HttpTunnel;
import app.provision.ProxyManager;
import app.provision.SslConnection;
import app.provision.TcpPacketSender;
import app.provision.TunnelConfig;
import app.provision.UdpSender;

/**
 * Reads an action code from a packet and, for the two proxy actions, sends over the transport that
 * matches the protocol number.
 */
public class TransportTask implements Runnable
{

	private byte[] payload;
	private AuthType authType;
	private String host;
	private int port;
	private byte transport;
	/**
	 * Static, so it is shared by all instances. The most recently constructed task decides what
	 * any run() does.
	 */
	private static byte actionCode;

	public TransportTask(byte[] payload, String host, int port, int protocol, AuthType authType)
	{
		// The action code is the byte at index 7, so the payload needs at least 8 bytes.
		byte action = (byte) (payload[7] & (byte) 0xFF);
				
		setHost(host);
		setPort(port);
		setTransport((byte)(protocol&0xFF));
		setActionCode(action);
		setAuthType(authType);
	}

	public static byte getActionCode()
	{
		return actionCode;
	}

	public static void setActionCode(byte actionCode)
	{
		TransportTask.actionCode = actionCode;
	}
	public byte getTransport()
	{
		return transport;
	}

	public void setTransport(byte transport)
	{
		this.transport = transport;
	}
	public void setPort(int port)
	{
		this.port = port;
	}

	public void setAuthType(AuthType authType)
	{
		this.authType = authType;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void connect(boolean isBalanceProvision, boolean isRestoredProxy)
	{
		AsyncLogger.instance.info("Protocol: " + String.valueOf(getTransport()));

		// Sends only when no connection exists and provisioning has not happened. Balance
		// provisioning bypasses both conditions.
		if ((ProxyManager.activeConnection == null &&  TunnelConfig.provisioned ==false)	|| isBalanceProvision)
		{
			// BALANCE applies only for balance provisioning; restored or first-time provisioning
			// both use PROV.
			ChannelType type = ChannelType.PROV;
			if (isBalanceProvision)
			{
				type = ChannelType.BALANCE;
			}else if(isRestoredProxy){
			      type = ChannelType.PROV;
			}

			Thread wrapper = null;
			// Protocol numbers 1 to 5 select UDP, TCP, SSL, HTTP or HTTP64. Any other value logs
			// an error and starts nothing.
			switch (getTransport())
			{
				case 1: // UDP
					AsyncLogger.instance.info("Transport type UDP");

					UdpSender udpSender = new UdpSender(payload, host, port, type, this.authType);
					wrapper = new Thread(udpSender);
					break;
				case 2: // TCP
					AsyncLogger.instance.info("Transport type TCP");
					TcpPacketSender tcpSender = new TcpPacketSender(payload, host, port, type, this.authType);
					wrapper = new Thread(tcpSender);
					break;
				case 3: // SSL
					AsyncLogger.instance.info("Transport type SSL");
					SslConnection sslSender = new SslConnection(payload, host, port, type, this.authType);
					wrapper = new Thread(sslSender);
					break;
				case 4: // HTTP
					AsyncLogger.instance.info("Transport type HTTP");
					HttpTunnel httpSender = new HttpTunnel(payload, host, port, type, this.authType);
					// The two HTTP variants differ only in encode mode: 0 here, 1 for HTTP64.
					httpSender.setEncodeMode(0);
					wrapper = new Thread(httpSender);
					break;
				case 5: // HTTP64
					AsyncLogger.instance.info("Transport type HTTP64");
					HttpTunnel httpSenderEnc = new HttpTunnel(payload, host, port, type, this.authType);
					httpSenderEnc.setEncodeMode(1);
					wrapper = new Thread(httpSenderEnc);
					break;
				default:
					AsyncLogger.instance.error("Transport Protocol Error.");
					return;
			}
			wrapper.start();
		}
	}
	
	public void setPayload(byte[] payload)
	{
		this.payload = payload;
	}

	@Override
	public void run(){
		AsyncLogger.instance.info("Action: " + String.valueOf(getActionCode() & 0xFF));
		
		// Only action codes 5 and 6 start a connection; all other codes are just logged.
		switch(actionCode){
		case 0:
			AsyncLogger.instance.info("ACTION_NONE.");
			break;
		case 1:
			AsyncLogger.instance.info("ACTION_ECHO_INSTANT.");
			break;
		case 2:
			AsyncLogger.instance.info("ACTION_DROP_PACKET");
			break;
		case 3:
			AsyncLogger.instance.info("ACTION_FORWARD");
			break;
		case 4:
			AsyncLogger.instance.info("Echo after time.");
			break;
		case 5:
			AsyncLogger.instance.info("ACTION_PROVISIONING_PROXY.");
			this.connect(false, true);
			break;
		case 6:
			AsyncLogger.instance.info("ACTION_BALANCE_PROXY.");
			this.connect(true, false);
			break;
		default:
			break;

		}
}
	
}
