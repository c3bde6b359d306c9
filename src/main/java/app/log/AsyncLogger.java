/*
 * Queues log events from any thread and hands them to one consumer thread, which passes each event
 * to an abstract handler for its level. Producer methods check the static level, take a LogEvent
 * from the pool, add it to a lock-free queue and notify this object's monitor. run() waits on that
 * same monitor, polls, dispatches, then recycles the event into the pool. The level and tag
 * settings are static and shared, while the queue belongs to one instance, which callers publish
 * with setInstance and start as a thread. Events queued before start stay queued until run()
 * drains them.
 */
package app.log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AsyncLogger extends Thread {

    private final Queue<LogEvent> queue;
    /**
     * Read directly by callers such as the record cleanup thread; it stays null until setInstance
     * is called.
     */
    public static AsyncLogger instance;
    /**
     * Every producer method compares severities against this threshold, so the default ALL (7)
     * lets every level through and NONE (0) drops everything.
     */
    private static AsyncLogger.Level level = AsyncLogger.Level.ALL;
    /**
     * When false, tag and message are joined into one message string; when true, the tag is kept
     * apart as the event's payload.
     */
    private static boolean splitTags = false;

    public enum Level {

        NONE(0),
        FATAL(1),
        ERROR(2),
        WARN(3),
        INFO(4),
        DEBUG(5),
        TRACE(6),
        ALL(7);

        /**
         * Higher numbers mean more verbose output, and the producer checks depend on this order.
         */
        public final int severity;

        Level(int severity) {
            this.severity = severity;
        }
    }

    public static void setLevel(Level level) {
        AsyncLogger.level = level;
    }

    public static void setInstance(AsyncLogger logger){
       AsyncLogger.instance = logger;
    }

    public AsyncLogger() {
        super();
        this.queue = new ConcurrentLinkedQueue<>();

    }

    private LogEvent nextEvent() {

        return queue.poll();
    }

    protected abstract void onInfo(LogEvent event);

    protected abstract void onDebug(LogEvent event);

    protected abstract void onTrace(LogEvent event);

    protected abstract void onWarn(LogEvent event);

    protected abstract void onError(LogEvent event);

    protected abstract void onFatal(LogEvent event);



    @Override
    public void run() {

        LogEvent le = null;
        while (true) {
            try {
                // Re-polls after every wake-up, so spurious wake-ups are harmless. Polling under the
                // monitor keeps a notify from slipping in between the poll and the wait.
                synchronized (this) {
                    while ((le = nextEvent()) == null) { // null means no event to handle
                        this.wait(); // wait until an event is queued
                    }
                }
                // Events at NONE or ALL match no handler and are only recycled.
                switch (le.level) {
                    case INFO:
                        onInfo(le);
                        break;
                    case DEBUG:
                        onDebug(le);
                        break;
                    case TRACE:
                        onTrace(le);
                        break;
                    case WARN:
                        onWarn(le);
                        break;
                    case ERROR:
                        onError(le);
                        break;
                    case FATAL:
                        onFatal(le);
                        break;
                    default:
                        break;
                }
            } catch (Exception ignore) {

            } finally {
                // Runs whether the handler returned or threw, so one failing handler does not stop
                // the loop; because the event goes back to the pool here, handlers must not keep a
                // reference to it.
                if (le != null) {
                    le.recycle();
                }
            }
        }
    }

    public void info(Object tag, Object msg) {

        // Example: with the threshold at WARN (3), 3 >= 4 fails and the call returns without
        // taking an event.
        if (level.severity >= AsyncLogger.Level.INFO.severity) {
            LogEvent le;
            if (splitTags == true) {
                // Split form: the tag becomes the payload and msg alone becomes the message, which
                // LogEvent then prefixes with the thread name.
                le = LogEvent.obtain(AsyncLogger.Level.INFO, tag, "" + msg, null);
            } else {
                // Joined form, e.g. tag "Net: " and msg 42 give the message "Net: 42".
                le = LogEvent.obtain(AsyncLogger.Level.INFO, "", "" + tag + msg, null);
            }

            // The event is queued before notifying; the consumer finds it whether it is about to
            // poll or already waiting.
            queue.add(le);
            synchronized (this) {
                // notify needs this object's monitor, the same one run() waits on.
                this.notify();
            }
        }
    }

    public void info(Object tag, Object msg, Object param1) {

        if (level.severity >= AsyncLogger.Level.INFO.severity) {
            LogEvent le;
            if (splitTags == true) {
                le = LogEvent.obtain(AsyncLogger.Level.INFO, tag, "" + msg + param1, null);
            } else {
                le = LogEvent.obtain(AsyncLogger.Level.INFO, "" + tag + msg + param1, null);
            }

            queue.add(le);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void info(Object tag, Object msg, Throwable throwable) {

        if (level.severity >= AsyncLogger.Level.INFO.severity) {
            LogEvent le;
            if (splitTags == true) {
                le = LogEvent.obtain(AsyncLogger.Level.INFO, tag, "" + msg, throwable);
            } else {
                le = LogEvent.obtain(AsyncLogger.Level.INFO, "" + tag + msg, throwable);
            }

            queue.add(le);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void error(Object tag, Throwable throwable) {

        // ERROR (2) passes at any threshold of ERROR or higher, so errors still get through when
        // the threshold drops info.
        if (level.severity >= AsyncLogger.Level.ERROR.severity) {
            LogEvent le;
            if (splitTags == true) {
                // With split tags the tag still becomes the message and the payload is empty.
                le = LogEvent.obtain(AsyncLogger.Level.ERROR, "", "" + tag, throwable);
            } else {
                le = LogEvent.obtain(AsyncLogger.Level.ERROR, "" + tag, throwable);
            }
            queue.add(le);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void error(Object tag) {

        if (level.severity >= AsyncLogger.Level.ERROR.severity) {
            LogEvent le;
            if (splitTags == true) {
                le = LogEvent.obtain(AsyncLogger.Level.ERROR, "", "" + tag, null);
            } else {
                le = LogEvent.obtain(AsyncLogger.Level.ERROR, "" + tag, null);
            }
            queue.add(le);
            synchronized (this) {
                this.notify();
            }
        }
    }

    public void info(String tag) {

        if (level.severity >= AsyncLogger.Level.INFO.severity) {
            // Only one string is given, so it is the message in both modes.
            LogEvent le = LogEvent.obtain(AsyncLogger.Level.INFO, "", tag, null);
            queue.add(le);
            synchronized (this) {
                this.notify();
            }
        }
    }
}
