package com.jt18565.kyss;

import android.os.Bundle;
import android.widget.TextView;

import com.jt18565.aAdv.async.AbstractInteractiveThread;
import com.jt18565.aAdv.ui.AbstractActivity;
import com.jt18565.aAdv.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Simple log view.
 */
public class LogViewActivity extends AbstractActivity {

    /** Listener registered with the reader thread while this activity is started. */
    private LocgCatListener logCatListener;

    /** @see com.jt18565.aAdv.ui.AbstractActivity#onCreate(android.os.Bundle) */
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(KyssConstants.getLogTag(), "LogViewActivity:onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_view_activity);

        // The reader thread keeps a single listener, so each new activity replaces the previous
        // one and only the latest receives new lines.
        logCatListener = new LocgCatListener() {

            /** @see com.jt18565.kyss.LogViewActivity.LocgCatListener#onNewEvents(java.lang.String) */
            public void onNewEvents(final String newLines) {
                Log.d(KyssConstants.getLogTag(), "onNewEvents: " + newLines);
                // onNewEvents runs on the logcat reader thread, so the view update must be posted
                // to the UI thread.
                runOnUiThread(new Runnable() {

                    public void run() {
                        TextView view = (TextView) findViewById(R.id.log_view_text);
                        if (view != null) {
                            view.append(newLines);
                            Log.d(KyssConstants.getLogTag(),
                                    "onNewEvents: appended");
                        }
                    }
                });
            }
        };
    }

    /** @see android.app.Activity#onStart */
    public void onStart() {
        Log.d(KyssConstants.getLogTag(), "LogViewActivity:onStart");
        super.onStart();

        // fill log text view with content of log buffer and register listener for later lines
        LogCatThread logCatThread = LogCatThread.getInstance();
        String log;
        synchronized (logCatThread.log) {
            log = logCatThread.read();
            logCatThread.setLogCatListener(logCatListener);
        }
        // The buffer holds every line since the thread started, so setText replaces the view
        // content rather than adding a copy.
        TextView view = (TextView) findViewById(R.id.log_view_text);
        if (view != null) {
            view.setText(log);
        }
    }

    /** @see android.app.Activity#onStop */
    public void onStop() {
        LogCatThread logCatThread = LogCatThread.getInstance();
        synchronized (logCatThread.log) {
            if (logCatThread.getLogCatListener() == logCatListener) {
                logCatThread.setLogCatListener(null);
            }
        }
        super.onStop();
    }

    /** Interface for log cat events listener. */
    public interface LocgCatListener {

    	/**
         * Called when new log events appear.
         * 
         * @param newLines
         *            lines appended to log
         */
        public void onNewEvents(String newLines);
    }

    /** Thread observing log cat and reporting new log events. */
    protected static class LogCatThread extends AbstractInteractiveThread {

    	/** Thread instance. */
        private static LogCatThread logCatThread = null;
        /** Logcat process. */
        private Process logcatProc = null;
        /** Log buffer. */
        private StringBuilder log = new StringBuilder();

        /** Log cat listener. */
        private LocgCatListener logCatListener = null;

        /** Creates new instance of thread. */
        private LogCatThread() {
            super();
        }

        /**
         * Returns singleton LogCatThread, if needed instantiated.
         * 
         * @return LogCatThread singleton
         */
        public static LogCatThread getInstance() {
            // The first call creates and starts the reader thread; later calls return that same
            // running thread.
            if (logCatThread == null) {
                logCatThread = new LogCatThread();
                logCatThread.start();
            }
            return logCatThread;
        }

        /** @see java.lang.Thread#run() */
        public void run() {
            BufferedReader reader = null;
            try {
                final String[] runtimeParameters = {
                        "logcat", "AndroidRuntime:E " + KyssConstants.getLogTag() + ":I *:S"};
                Log.d(KyssConstants.getLogTag(), "LogCatThread:run "
                        + Arrays.toString(runtimeParameters));
                logcatProc = Runtime.getRuntime().exec(runtimeParameters);
                reader = new BufferedReader(new InputStreamReader(logcatProc
                        .getInputStream()));

                String line = null;
                final String lineSep = System.getProperty("line.separator");
                // When readLine returns null the loop sleeps 100 ms and polls again. An interrupt
                // ends it either here or through InterruptedException from the sleep.
                while (!isInterrupted()) {
                    line = reader.readLine();
                    while (line != null) {
                        // Appending and notifying under the buffer lock means read() never sees a
                        // half-written line. The listener is called while that lock is held.
                        synchronized (log) {
                            log.append(line);
                            log.append(lineSep);
                            if (getLogCatListener() != null) {
                                getLogCatListener().onNewEvents(line + lineSep);
                            }
                        }
                        line = reader.readLine();
                    }
                    Thread.sleep(100);
                }
            } catch (final IOException ioex) {
                Log.w(KyssConstants.getLogTag(), "Error while reading log",
                        ioex);
            } catch (final InterruptedException ieex) {
                Log.w(KyssConstants.getLogTag(),
                        "Interrupted while reading log", ieex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException ioex) {
                        Log.w(KyssConstants.getLogTag(),
                                "Error while closing buffer", ioex);
                    }
                }
            }
        }

        /**
         * Reads log operation, that is atomic return of log buffer.
         * 
         * @return log passed to log cat observer
         */
        public String read() {
            // The snapshot is taken under the same lock the reader thread appends with.
            synchronized (log) {
                return log.toString();
            }
        }

        /**
         * Returns log cat listener.
         * 
         * @return log cat listener
         */
        public LocgCatListener getLogCatListener() {
            return logCatListener;
        }

        /**
         * Sets log cat listener.
         * 
         * @param logCatListener
         *            log cat listener
         */
        public void setLogCatListener(LocgCatListener logCatListener) {
            this.logCatListener = logCatListener;
        }
    }
}
