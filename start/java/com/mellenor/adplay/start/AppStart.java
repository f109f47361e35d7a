package com.mellenor.adplay.start;

import android.content.Intent;
import android.util.Log;

import com.mellenor.adplay.activity.LaunchActivity;

import adplaystub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, against the stand-in server (README):
 * mvn test -Dtest=AppStart -Dstart.seconds=20 -Dtest.redirect=false
 * It launches LaunchActivity, runs the main looper, prints the app's log and the texts of the
 * screen it ends on, and saves that screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class);
            AppRunner runner = AppRunner.launch(intent, Long.getLong("start.seconds", 20) * 1000);
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.type >= Log.INFO) {
                    System.out.println("LOG " + item.tag + ": " + item.msg);
                }
            }
            System.out.println("SCREEN " + (runner.current() == null ? "none" : runner.current().getClass().getSimpleName()));
            for (String text : runner.texts()) {
                System.out.println("TEXT " + text);
            }
            if (runner.current() != null) {
                String png = System.getProperty("build.dir", "target") + "/screen.png";
                runner.savePng(png);
                System.out.println("PNG " + png);
            }
        } finally {
            server.stop();
        }
    }
}
