package com.pritelor.TpQuick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartAppAtBootReceiver extends BroadcastReceiver {
    public StartAppAtBootReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) 
    {
       
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean boot = sp.getBoolean("pref_key_autostart", false);
        
        // Launch the main screen after boot only when autostart is enabled
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && boot) 
        {
                // The new-task flag is required because the activity is started from a receiver
                // context, not an activity.
                Intent i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
        }
    }
}
