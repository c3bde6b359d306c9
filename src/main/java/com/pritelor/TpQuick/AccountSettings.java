package com.pritelor.TpQuick;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

/**
 * Stores an account config and its buddy list under an "Account" container, with buddies as a
 * "buddies" array inside it. Both load and save follow this layout.
 */
class AccountSettings {

    public AccountConfig accountConfig = new AccountConfig();
    public ArrayList<BuddyConfig> buddies = new ArrayList<BuddyConfig>();

    public void load(ContainerNode node) {
        try {
            ContainerNode acc_node = node.readContainer("Account");
            accountConfig.readObject(acc_node);
            ContainerNode buddy_node = acc_node.readArray("buddies");
            // Clearing before reading keeps repeated loads from duplicating buddies. Any read
            // failure is swallowed, and the entries read before it remain.
            buddies.clear();
            while (buddy_node.hasUnread()) {
                BuddyConfig buddyCfg = new BuddyConfig();
                buddyCfg.readObject(buddy_node);
                buddies.add(buddyCfg);
            }
        } catch (Exception e) {
        }
    }

    public void save(ContainerNode node) {
        try {
            ContainerNode acc_node = node.writeNewContainer("Account");
            accountConfig.writeObject(acc_node);
            ContainerNode buddies_node = acc_node.writeNewArray("buddies");
            for (int i = 0; i < buddies.size(); i++) {
                buddies.get(i).writeObject(buddies_node);
            }
        } catch (Exception e) {
        }
    }
}
