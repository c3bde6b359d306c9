// Stand-in for the pjsua2 library (not the real native library): the SIP switch behind it —
// library state, accounts, calls, sound devices and the one thread all callbacks run on.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class StandInSwitch {

    static final Object LOCK = new Object();
    static final long NETWORK_DELAY_MS = 500;

    static final int LIB_NONE = 0;
    static final int LIB_CREATED = 1;
    static final int LIB_INITIALIZED = 2;
    static final int LIB_STARTED = 3;

    // All fields below are guarded by LOCK.
    static int libState = LIB_NONE;
    static int transports;
    static int nextCallId;
    static final List<Account> accounts = new ArrayList<Account>();
    static final List<SwitchCall> calls = new ArrayList<SwitchCall>();
    static final AudioMedia captureDev = new AudioMedia();
    static final AudioMedia playbackDev = new AudioMedia();
    static final AudDevManager audDevManager = new AudDevManager();

    /** Bumped by libDestroy so tasks queued before it are dropped. */
    private static int generation;
    private static ScheduledThreadPoolExecutor worker;
    private static volatile Thread workerThread;

    private StandInSwitch() {
    }

    static void requireLib(int state, String what) throws Exception {
        synchronized (LOCK) {
            if (libState < state) {
                throw new Exception(what + ": pjsua library not ready");
            }
        }
    }

    static void post(Runnable task) {
        schedule(task, 0);
    }

    /** Runs task on the stand-in thread after delayMs, unless the library is destroyed first. */
    static void schedule(final Runnable task, long delayMs) {
        final int gen;
        synchronized (LOCK) {
            gen = generation;
        }
        worker().schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (gen != generation) {
                        return;
                    }
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    static boolean onWorker() {
        return Thread.currentThread() == workerThread;
    }

    /** Waits until the stand-in thread has no task that is due now (delayed tasks stay queued). */
    static void flush() throws InterruptedException {
        final ScheduledThreadPoolExecutor w = worker();
        if (onWorker()) {
            return;
        }
        for (int round = 0; round < 100; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            final boolean[] due = new boolean[1];
            w.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker, so nothing else is dequeued while the queue is looked at.
                    for (Runnable r : w.getQueue()) {
                        if (((Delayed) r).getDelay(TimeUnit.MILLISECONDS) <= 0) {
                            due[0] = true;
                        }
                    }
                    done.countDown();
                }
            });
            if (!done.await(10, TimeUnit.SECONDS) || !due[0]) {
                return;
            }
        }
    }

    /** libDestroy: ends every call and registration without callbacks, drops queued tasks. */
    static void reset() {
        synchronized (LOCK) {
            generation++;
            for (SwitchCall c : calls) {
                c.owner = null;
                c.end();
            }
            calls.clear();
            for (Account a : accounts) {
                a.drop();
            }
            accounts.clear();
            transports = 0;
            libState = LIB_NONE;
        }
    }

    static SwitchCall findCall(int id) {
        for (SwitchCall c : calls) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private static synchronized ScheduledThreadPoolExecutor worker() {
        if (worker == null) {
            worker = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "pjsua-standin");
                    t.setDaemon(true);
                    workerThread = t;
                    return t;
                }
            });
        }
        return worker;
    }
}
