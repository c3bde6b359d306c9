package com.pritelor.TpQuick;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProvisionServer;

/**
 * The README's start command (not part of the test run): the stand-in server on 127.0.0.1, then
 * MainActivity as the launcher starts it, with an account already set; prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ProvisionServer server = new ProvisionServer("opcode=1234", "footer=Welcome to TpQuick;Calls from 1 cent");
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_username", "alice").putString("pref_key_password", "secret")
                .putString("pref_key_opcode", "1234").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> "Registered".equals(activity.getSupportActionBar().getSubtitle()), 10000);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        String[] names = {"Call log", "Dialpad", "Contacts"};
        StringBuilder shown = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.append(' ').append(names[i]).append(i == tabs.getSelectedTabPosition() ? " (selected)" : "");
        }
        System.out.println(shown);
        System.out.println("Footer: " + ((TextView) activity.findViewById(R.id.dialpad_footer)).getText());
        System.out.println("Status: " + activity.getSupportActionBar().getSubtitle()
                + " (SIP switch " + MainActivity.bssAddress + ":" + MainActivity.bssPort + ")");
        server.stop();
    }
}
