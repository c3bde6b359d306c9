/*
 * Runs once on its own thread to limit how many files stay in the app's external files directory.
 * It reads the limit from preferences, sorts the files oldest first by modification time and
 * deletes the surplus. Each step is logged through the shared AsyncLogger instance.
 */
package com.pritelor.utils;

import android.content.Context;

import app.log.AsyncLogger;

import com.pritelor.TpQuick.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class RecordCleanupThread extends Thread {
    private Context context;

    public RecordCleanupThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        AsyncLogger.instance.info("in run method");

        String path = context.getExternalFilesDir(null).getPath();
        File directory = new File(path);
        File[] files = directory.listFiles();

        // The limit is stored as a string with default "5"; a non-numeric value makes parseInt
        // throw and ends the thread before anything is deleted.
        int maxCount = Integer.parseInt(MainActivity.preferences.getString("pref_call_record_limit", "5"));
        AsyncLogger.instance.info("TESTING files.length=" + files.length+ "  MaxCount " + maxCount);
        if (files.length > maxCount) {

            // oldest files first, so the surplus at the front gets deleted
            Arrays.sort(files, new LastModifiedComparator());
            // Example: 8 files with a limit of 5 give 3, so files[0] to files[2], the three
            // oldest, are deleted.
            int deleteCount = files.length - maxCount;
            AsyncLogger.instance.info("TESTING deleteCount=" + deleteCount);
            for (int i = 0; i < deleteCount; i++) {
                File file = files[i];
                if(file.exists()) {
                    boolean fileDelete = file.delete();
                    AsyncLogger.instance.info("TESTING fileDelete="+ fileDelete );
                } else {
                    AsyncLogger.instance.info("TESTING File not Exists.");
                }

            }
        }

    }

    /**
     * Orders files by ascending last-modified time, comparing the long values directly, so no
     * difference is ever narrowed to int.
     */
    public static class LastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            long l1 = file1.lastModified();
            long l2 = file2.lastModified();
            boolean x = l1 < l2;

            if (l1 == l2) {
                return 0;
            } else if (x) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
