package com.cydelor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.challenge.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app's screens under Robolectric the way Android runs them: each activity an activity
 * starts is built and brought up in turn (the one below is paused), a finishing activity is
 * destroyed and hands its result to the one that started it for a result, which resumes. The
 * main looper runs (its clock moving on) while network answers arrive on other threads.
 */
public final class AppRunner {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen parent;
        final int requestCode;
        boolean gone;

        Screen(ActivityController<? extends Activity> controller, Screen parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> screens = new ArrayList<>();
    /** Intents for other apps (gallery, browser, share), oldest first. */
    private final List<Intent> external = new ArrayList<>();

    /** Starts the app as the launcher does (APP is already created by Robolectric). */
    public static AppRunner launch(Class<? extends Activity> launcher) {
        AppRunner runner = new AppRunner();
        runner.start(new Intent(RuntimeEnvironment.getApplication(), launcher), -1);
        return runner;
    }

    /** The activity on screen: the newest one not finished. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).gone && !screens.get(i).controller.get().isFinishing()) {
                return screens.get(i).controller.get();
            }
        }
        return null;
    }

    /** The newest activity of that class built so far (it may have finished since). */
    public <T extends Activity> T last(Class<T> type) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (type.isInstance(screens.get(i).controller.get())) {
                return type.cast(screens.get(i).controller.get());
            }
        }
        return null;
    }

    /** The oldest intent started for another app not taken yet, or null. */
    public Intent nextExternal() {
        return external.isEmpty() ? null : external.remove(0);
    }

    /** Runs the app until the condition holds (10 s at most). */
    public void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; on screen: " + top());
                }
                step();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until nothing new has happened for a while (about a second). */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * One round: the main looper runs 100 ms of its clock, then started and finished screens are
     * followed. True when a screen came or went.
     */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        boolean changed = false;
        for (Screen screen : new ArrayList<>(screens)) {
            Activity activity = screen.controller.get();
            if (!screen.gone && activity.isFinishing()) {
                screen.gone = true;
                changed = true;
                screen.controller.pause().stop().destroy();
                if (screen.parent != null && !screen.parent.gone && screen.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(screen.parent.controller.get())
                            .callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (screen.parent != null && !screen.parent.gone && top() == screen.parent.controller.get()) {
                    screen.parent.controller.resume();
                }
            }
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        if (!screens.isEmpty()) {
            ShadowActivity any = shadowOf(screens.get(0).controller.get());
            ShadowActivity.IntentForResult next;
            while ((next = any.getNextStartedActivityForResult()) != null) {
                started.add(next);
            }
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        }
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult next : started) {
            start(next.intent, next.requestCode);
            changed = true;
        }
        return changed;
    }

    /** A finger drags the view (a picker wheel) down by a third of its height and lifts; it settles on an earlier item. */
    public void dragDown(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 3f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 2 * y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, 2 * y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 2 * y, 0));
        for (int i = 0; i < 20; i++) {
            step();
            view.computeScroll(); // as drawing the screen does each frame
        }
    }

    /** A finger drags along the view (a seek bar) from x fromX to x toX, through its middle, and lifts. */
    public void drag(View bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** A drag across the top card of the match cards; the first drag each way asks first, and the user confirms. */
    public void swipe(View cards, float dx) {
        Dialog before = ShadowDialog.getLatestDialog();
        long t = SystemClock.uptimeMillis();
        float x = cards.getWidth() / 2f, y = cards.getHeight() / 2f;
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide != before && guide.isShowing()) {
            guide.findViewById(R.id.tv_tips_dialog_confirm).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            external.add(intent); // for another app (gallery, browser, share)
            return;
        }
        Activity below = top();
        Screen parent = null;
        for (Screen s : screens) {
            if (s.controller.get() == below) {
                parent = s;
            }
        }
        if (below != null) {
            parent.controller.pause();
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), parent, requestCode);
        screens.add(screen);
        screen.controller.setup();
    }
}
