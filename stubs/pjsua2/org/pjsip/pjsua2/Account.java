// Stand-in for the pjsua2 library (not the real native library): a SIP account. The stand-in
// switch answers its registrations through onRegState on the stand-in thread.
package org.pjsip.pjsua2;

public class Account {

    // Guarded by StandInSwitch.LOCK.
    private AccountConfig config;
    private boolean created;
    private boolean regActive;

    public Account() {
    }

    public void create(AccountConfig cfg) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            StandInSwitch.requireLib(StandInSwitch.LIB_INITIALIZED, "Account.create");
            if (created) {
                throw new Exception("Account.create: account already created");
            }
            config = cfg.copy();
            created = true;
            StandInSwitch.accounts.add(this);
            if (!config.getRegConfig().getRegistrarUri().isEmpty()) {
                register();
            }
        }
    }

    public void delete() {
        synchronized (StandInSwitch.LOCK) {
            drop();
            StandInSwitch.accounts.remove(this);
        }
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    // The methods below are called with StandInSwitch.LOCK held.

    boolean isRegistered() {
        return created && regActive;
    }

    String idUri() {
        return config == null ? "" : config.getIdUri();
    }

    void drop() {
        created = false;
        regActive = false;
    }

    /** The switch's answer is decided now, from the config as it is, and delivered on the thread. */
    private void register() {
        final pjsip_status_code code;
        final long expires;
        if (hasCredentials()) {
            code = pjsip_status_code.PJSIP_SC_OK;
            expires = config.getRegConfig().getTimeoutSec();
        } else {
            code = pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
            expires = 0;
        }
        StandInSwitch.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInSwitch.LOCK) {
                    if (!created) {
                        return;
                    }
                    regActive = code == pjsip_status_code.PJSIP_SC_OK && expires > 0;
                }
                onRegState(new OnRegStateParam(code, code.reason(), expires));
            }
        });
    }

    private boolean hasCredentials() {
        if (config.getIdUri().isEmpty() || config.getRegConfig().getRegistrarUri().isEmpty()) {
            return false;
        }
        AuthCredInfoVector creds = config.getSipConfig().getAuthCreds();
        for (int i = 0; i < creds.size(); i++) {
            AuthCredInfo c = creds.get(i);
            if (c.getUsername() != null && !c.getUsername().isEmpty()
                    && c.getData() != null && !c.getData().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
