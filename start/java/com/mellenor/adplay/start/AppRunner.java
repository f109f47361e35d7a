package com.mellenor.adplay.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellenor.adplay.MellenorApplication;

import io.socket.client.Socket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: the main looper's clock follows real time, every
 * activity the app starts is created and resumed in turn, and every one that finishes is destroyed.
 */
public final class AppRunner {
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    // every screen started, also one that finished during the run: a socket it left connecting lives on
    private final List<Activity> started = new ArrayList<>();
    private static final List<AppRunner> RUNNERS = new ArrayList<>();

    private AppRunner() {
        RUNNERS.add(this);
    }

    /** Starts the activity of the intent and the ones it opens, running for the given time. */
    public static AppRunner launch(Intent intent, long millis) {
        AppRunner runner = new AppRunner();
        runner.start(intent);
        runner.run(millis);
        return runner;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> controller : controllers) {
                    controller.get().finish();
                }
            }
            // as on Android: the old screen pauses, the new one comes up, then the old one stops
            ActivityController<? extends Activity> top = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
            if (top != null && !stopped.contains(top)) {
                top.pause();
            }
            controllers.add(Robolectric.buildActivity(type, intent).setup());
            started.add(current());
            if (top != null && !stopped.contains(top)) {
                stopped.add(top.stop());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for the given real time. An activity that the app starts is created
     * right after the message that started it, before the next one, as Android queues its launch.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
            follow();
            while (!main.isIdle()) {
                main.runOneTask();
                follow();
            }
            if (now >= end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the app until done holds, at most the given real time; returns whether it holds. */
    public boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            run(20);
        }
        return done.getAsBoolean();
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                start(next);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                controllers.remove(controller);
                if (!stopped.remove(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
                ActivityController<? extends Activity> top = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
                if (top != null && stopped.remove(top) && !top.get().isFinishing()) {
                    top.restart().resume();
                }
            }
        }
    }

    /**
     * Finishes and destroys every screen that the runners of this test started, so that no screen's
     * threads or sockets reach into the next test.
     */
    public static void closeAll() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens asked for after the test are not opened
        }
        for (AppRunner runner : RUNNERS) {
            for (ActivityController<? extends Activity> controller : runner.controllers) {
                if (!runner.stopped.contains(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
            runner.controllers.clear();
            for (Activity activity : runner.started) {
                closeSockets(activity);
            }
        }
        RUNNERS.clear();
        MellenorApplication app = (MellenorApplication) RuntimeEnvironment.getApplication();
        closeSockets(app);
        app.stopSocketIOClient();
    }

    /**
     * Closes the Socket.IO sockets that the fields of a screen or the app hold: their own teardown
     * disconnects only a connected socket, so one still connecting would reconnect for ever and
     * reach the next test's server.
     */
    public static void closeSockets(Object owner) {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.getType() == Socket.class) {
                try {
                    field.setAccessible(true);
                    Socket socket = (Socket) field.get(owner);
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The activity on top, or null when all have finished. */
    public Activity current() {
        return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
    }

    /** Every text that a shown TextView of the top activity holds, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the top activity's window into a PNG file. */
    public void savePng(String path) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
