/*
 * Mutable log record reused through a static pool: obtain hands out a pooled event or builds a new
 * one, and it puts the calling thread's name in front of the message. recycle clears the event and
 * returns it to the pool. Producers obtain events on their own threads while the logger thread
 * recycles them, so every pool access synchronizes on the pool list.
 */
package app.log;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

public class LogEvent {

    public AsyncLogger.Level level;
    public String message;
    public Object payload;
    public Throwable throwable;
    public String threadName;
    // recycled events waiting for reuse
    public static LinkedList<LogEvent> pool = new LinkedList<>();
    /**
     * Only the constructors increment it, so it counts events allocated, not events reused from
     * the pool.
     */
    private static AtomicLong counter = new AtomicLong(0);

    private LogEvent(AsyncLogger.Level level, Object payload, String message, Throwable throwable) {
        this.level = level;
        counter.incrementAndGet();
        threadName = Thread.currentThread().getName();
        // Example: thread "main" and message "x" give "[main] - x".
        this.message = "[" + threadName + "] - " + message;
        this.throwable = throwable;
    }

    private LogEvent(AsyncLogger.Level level, String message, Throwable throwable) {
        this.level = level;
        counter.incrementAndGet();
        threadName = Thread.currentThread().getName();
        this.message = "[" + threadName + "] - " +  message;
        this.throwable = throwable;

    }

    public static LogEvent obtain(AsyncLogger.Level level, Object payload, String message, Throwable throwable) {

        // The pool has no size limit; it grows to the largest number of events ever in flight at
        // once.
        synchronized (pool) {
            if (pool.isEmpty()) {
                return new LogEvent(level, payload, message, throwable);
            }
            LogEvent e = pool.remove();
            e.onReuse();
            e.level = level;
            e.threadName = Thread.currentThread().getName();
            e.message = "[" + e.threadName + "] - " + message;
            e.payload = payload;
            e.throwable = throwable;
            return e;
        }
    }

    public static LogEvent obtain(AsyncLogger.Level level, String message, Throwable throwable) {
        synchronized (pool) {
            if (pool.isEmpty()) {
                return new LogEvent(level, message, throwable);
            }
            LogEvent e = pool.remove();
            e.onReuse();
            e.level = level;
            e.threadName = Thread.currentThread().getName();
            e.message = "[" + e.threadName +"] - " +message;
            e.throwable = throwable;
            return e;
        }
    }

    /**
     * Called by the logger thread after dispatch; a later obtain may hand this event out again, so
     * no one may use it after this call.
     */
    public void recycle() {
        clear();
        synchronized (pool) {
            pool.add(this);
        }
    }

    public void onReuse() {
    }

    public void clear() {
        level = AsyncLogger.Level.NONE;
        message = null;
        throwable = null;
        threadName = null;
    }



}
