package com.pritelor.TpQuick;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

import app.log.AsyncLogger;

/**
 * pjsua2 account that forwards its callbacks to SipService.observer. An incoming call is wrapped
 * in a SipCall bound to this account before notification.
 */
class SipAccount extends Account {

    public AccountConfig config;
    public ArrayList<SipCall> calls = new ArrayList<SipCall>();

    SipAccount(AccountConfig config) {
        super();
        this.config = config;
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        AsyncLogger.instance.info("======== Incoming call ======== ");
        SipCall call = new SipCall(this, prm.getCallId());
        SipService.observer.notifyIncomingCall(call);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        // Instant messages are only logged and are never passed to the observer.
        AsyncLogger.instance.info("======== Incoming pager ======== ");
        AsyncLogger.instance.info("From \t\t: " + prm.getFromUri());
        AsyncLogger.instance.info("To\t\t\t: " + prm.getToUri());
        AsyncLogger.instance.info("Contact\t\t: " + prm.getContactUri());
        AsyncLogger.instance.info("Mimetype\t: " + prm.getContentType());
        AsyncLogger.instance.info("Body\t\t: " + prm.getMsgBody());
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        // Passes the registration status code, reason and expiration unchanged.
        SipService.observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }
}
