package app.provision;

import android.os.Message;

import com.pritelor.TpQuick.MainActivity;

import app.log.AsyncLogger;

/**
 * One per FallbackSender run: not provisioned when it expires → message 0 (exit) to the main
 * handler. It waits a little longer than the senders' reply timeout.
 */
public class ConnectionTimer implements Runnable {

	public static final int TIMEOUT_MS = 8000;

	@Override
	public void run() {
		try {
			Thread.sleep(TIMEOUT_MS);
		} catch (InterruptedException e) {
			return;
		}
		if (!TunnelConfig.provisioned) {
			AsyncLogger.instance.info("Provisioning timed out");
			Message.obtain(MainActivity.mainHandler, 0).sendToTarget();
		}
	}
}
