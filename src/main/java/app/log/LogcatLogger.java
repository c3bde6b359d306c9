package app.log;

import android.util.Log;

/**
 * The app's logger: hands each event, on the AsyncLogger thread, to android.util.Log at its level.
 */
public class LogcatLogger extends AsyncLogger {

    private static final String TAG = "TpQuick";

    @Override
    protected void onInfo(LogEvent event) {
        Log.i(TAG, event.message, event.throwable);
    }

    @Override
    protected void onDebug(LogEvent event) {
        Log.d(TAG, event.message, event.throwable);
    }

    @Override
    protected void onTrace(LogEvent event) {
        Log.v(TAG, event.message, event.throwable);
    }

    @Override
    protected void onWarn(LogEvent event) {
        Log.w(TAG, event.message, event.throwable);
    }

    @Override
    protected void onError(LogEvent event) {
        Log.e(TAG, event.message, event.throwable);
    }

    @Override
    protected void onFatal(LogEvent event) {
        Log.e(TAG, "FATAL " + event.message, event.throwable);
    }
}
