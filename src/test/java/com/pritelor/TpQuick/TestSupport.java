package com.pritelor.TpQuick;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.pjsip.pjsua2.TimeVal;

import app.provision.ProxyManager;
import app.provision.TunnelConfig;

/**
 * Test helpers: the app keeps its state in statics, which outlive a test in Robolectric's sandbox,
 * so each test starts from reset().
 */
final class TestSupport {

    static void reset() {
        SipService.deinit();
        SipService.accountSettings = new AccountSettings();
        MainActivity.earlyStateHandled = false;
        MainActivity.allowRegister = true;
        MainActivity.bssAddress = null;
        MainActivity.bssPort = 0;
        MainActivity.currentAccount = null;
        MainActivity.currentCall = null;
        MainActivity.lastCallDuration = new TimeVal();
        MainActivity.registrationStatus = " ";
        MainActivity.retryCount = 0;
        MainActivity.welcomeLines = new String[]{"Welcome to TpQuick"};
        CallActivity.uiHandler = null;
        SettingsActivity.needsRestart = false;
        CallUtils.networkDialogShown = false;
        TunnelConfig.provisioned = false;
        TunnelConfig.provisionSwitched = false;
        TunnelConfig.tunnelEnabled = false;
        TunnelConfig.overheadType = 0;
        TunnelConfig.overheadUrl = null;
        TunnelConfig.extraTunnelInfo = null;
        TunnelConfig.pinUpdated = false;
        ProxyManager.activeConnection = null;
        FallbackSender.sendCount = 0;
        FallbackSender.helloSent = false;
        FallbackSender.transportIndex = 1;
        FallbackSender.infoPacket = null;
    }

    /** Runs the main looper, with real time passing for the app's and stand-ins' threads, until done holds. */
    static boolean idleUntil(java.util.concurrent.Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private TestSupport() {
    }
}
