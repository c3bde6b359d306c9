package com.pritelor.TpQuick;

import java.io.File;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import app.log.AsyncLogger;

/**
 * Owns the pjsua2 endpoint and the one SIP account. The account's settings are kept as JSON in
 * the app's files dir: loaded at init, saved whenever the account is (re)created.
 */
class SipService {

    /**
     * Receives the SIP events of the account and its calls; MainActivity is the observer.
     */
    interface SipObserver {
        void notifyRegState(pjsip_status_code code, String reason, long expiration);

        void notifyIncomingCall(SipCall call);

        void notifyCallState(SipCall call);
    }

    public static Endpoint endpoint;
    public static SipObserver observer;
    public static AccountSettings accountSettings = new AccountSettings();
    public static SipAccount account;
    private static File settingsFile;

    static void init(SipObserver sipObserver, File filesDir) throws Exception {
        observer = sipObserver;
        if (endpoint != null) {
            return;
        }
        settingsFile = new File(filesDir, "account.json");
        endpoint = new Endpoint();
        endpoint.libCreate();
        endpoint.libInit(new EpConfig());
        TransportConfig transportConfig = new TransportConfig();
        transportConfig.setPort(5060);
        endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);
        endpoint.libStart();
        loadSettings();
    }

    /**
     * Replaces the account with one made from config, which registers it, and saves the settings.
     */
    static SipAccount createAccount(AccountConfig config) throws Exception {
        deleteAccount();
        accountSettings.accountConfig = config;
        account = new SipAccount(config);
        account.create(config);
        saveSettings();
        return account;
    }

    static void deinit() {
        if (endpoint == null) {
            return;
        }
        try {
            deleteAccount();
            endpoint.libDestroy();
        } catch (Exception e) {
            AsyncLogger.instance.error("SIP shutdown: ", e);
        }
        endpoint.delete();
        endpoint = null;
    }

    private static void deleteAccount() {
        if (account != null) {
            account.delete();
            account = null;
        }
    }

    static void loadSettings() {
        if (!settingsFile.exists()) {
            return;
        }
        try {
            JsonDocument json = new JsonDocument();
            json.loadFile(settingsFile.getPath());
            accountSettings.load(json.getRootContainer());
            json.delete();
        } catch (Exception e) {
            AsyncLogger.instance.error("Account settings not loaded: ", e);
        }
    }

    static void saveSettings() {
        try {
            JsonDocument json = new JsonDocument();
            accountSettings.save(json.getRootContainer());
            json.saveFile(settingsFile.getPath());
            json.delete();
        } catch (Exception e) {
            AsyncLogger.instance.error("Account settings not saved: ", e);
        }
    }
}
