/*
 * Mirrors log lines into one on-screen TextView. A lazily created singleton holds the view and
 * appends timestamped lines on the main thread.
 */
package com.mellenor.adplay.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class LogManager {

    private static LogManager instance;
    private TextView logTextView;

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public void setLogTextView(TextView textView) {
        this.logTextView = textView;
    }

    public void appendLog(String message) {
        // Messages sent before a view is set are dropped, not queued.
        if (logTextView != null) {
            // Posting to the main looper lets any thread append. The timestamp is taken when the
            // post runs, not when appendLog is called.
            new Handler(Looper.getMainLooper()).post(() -> {
                String currentTime = DateFormat.getDateTimeInstance().format(new Date());
                // The whole text is rebuilt on each append.
                String newText = logTextView.getText().toString() + "\n" + currentTime + ": " + message;
                logTextView.setText(newText);
            });
        }
    }
}
