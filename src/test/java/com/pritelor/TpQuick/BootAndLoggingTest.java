package com.pritelor.TpQuick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.log.AsyncLogger;
import app.log.LogEvent;
import app.log.LogcatLogger;

@RunWith(RobolectricTestRunner.class)
public class BootAndLoggingTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void bootCompletedStartsMainActivityOnlyWithAutostartOn() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_autostart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void mainActivitySetsTheLogcatLoggerOnceAndItLogsOnItsOwnThread() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AsyncLogger.instance = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        AsyncLogger logger = AsyncLogger.instance;
        assertTrue(logger instanceof LogcatLogger && logger.isAlive());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(logger, AsyncLogger.instance);

        logger.info("logger check");
        assertTrue(TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("TpQuick").stream()
                .anyMatch(l -> l.msg.endsWith("] - logger check")), 5000));
    }

    @Test
    public void loggerDispatchesEachEventToItsLevelsHandlerOnItsThreadAndFiltersByLevel() throws Exception {
        final List<String> handled = new CopyOnWriteArrayList<>();
        AsyncLogger logger = new AsyncLogger() {
            private void on(String handler, LogEvent event) {
                handled.add(handler + " " + event.message.substring(event.message.indexOf("] - ") + 4)
                        + " on " + Thread.currentThread().getName());
            }

            protected void onInfo(LogEvent e) { on("info", e); }
            protected void onDebug(LogEvent e) { on("debug", e); }
            protected void onTrace(LogEvent e) { on("trace", e); }
            protected void onWarn(LogEvent e) { on("warn", e); }
            protected void onError(LogEvent e) { on("error", e); }
            protected void onFatal(LogEvent e) { on("fatal", e); }
        };
        logger.setName("logger");
        logger.setDaemon(true);
        logger.start();
        try {
            logger.info("a");
            logger.error("b", new Exception());
            AsyncLogger.setLevel(AsyncLogger.Level.ERROR);
            logger.info("dropped");
            logger.error("c");
            assertTrue(TestSupport.idleUntil(() -> handled.size() >= 3, 5000));
        } finally {
            AsyncLogger.setLevel(AsyncLogger.Level.ALL);
        }
        Thread.sleep(100);
        assertEquals(Arrays.asList("info a on logger", "error b on logger", "error c on logger"), handled);
    }
}
