/*
 * Base class for the Robolectric tests. Before each test it points RxJava's computation and io
 * schedulers at one TestScheduler, so timers move only when advance is called. It also collects
 * errors RxJava couldn't deliver, and these must still be empty after the test. Helpers open the
 * prompters through MainActivity's own buttons, so the intents and tclist.json match what the app
 * produces, and they read back grey text.
 */
package com.valmevo.tcqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the screens' RxJava timers on a test clock (the main thread stays Robolectric's looper), and
 * starts them the way MainActivity does.
 */
public abstract class AppTest {
    /** Forty lines of script, "这是第1行提词内容" and on. */
    protected static final String SCRIPT = longScript();

    /**
     * Shared by both schedulers, so io and computation work advance together.
     */
    protected final TestScheduler clock = new TestScheduler();
    protected Application app;
    /** Errors thrown in the timers' subscribers, which would crash the app. */
    protected final List<Throwable> crashes = new ArrayList<>();
    /** The full-screen prompter that openFullScreen opened last. */
    protected ActivityController<TcbActivity> fullScreen;

    /**
     * Each line ends in "\n", so the text ends with one; TcbActivity shows it trimmed, while the
     * floating window shows it unchanged.
     */
    private static String longScript() {
        StringBuilder script = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            script.append("这是第").append(i).append("行提词内容\n");
        }
        return script.toString();
    }

    @Before
    public void useTestClock() {
        // The handlers are set before any screen starts, so timers created in onCreate already run
        // on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
        RxJavaPlugins.setErrorHandler(crashes::add);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void resetClock() {
        // Reset comes before the check, so a failing assertion doesn't leave the handlers in place
        // for the next test.
        RxJavaPlugins.reset();
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    /** Lets ms of timer time pass, running on the main thread what the timers post to it. */
    protected void advance(long ms) {
        // Steps of at most 10 ms, with the looper idled after each, so main-thread work posted by
        // one tick runs before the next; advance(25) moves 10, then 10, then 5.
        for (long step = 0; step < ms; step += 10) {
            clock.advanceTimeBy(Math.min(10, ms - step), TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the script into MainActivity and presses one of its buttons. */
    protected void type(MainActivity main, String script, int button) {
        ((EditText) main.findViewById(R.id.script)).setText(script);
        main.findViewById(button).performClick();
    }

    /** Opens the script in the full-screen prompter as MainActivity does. */
    protected TcbActivity openFullScreen(String script) {
        MainActivity main = startMain();
        type(main, script, R.id.open_full);
        Intent intent = shadowOf(main).getNextStartedActivity();
        fullScreen = Robolectric.buildActivity(TcbActivity.class, intent).setup();
        return fullScreen.get();
    }

    /** How many characters of the text are grey. */
    protected static int greyed(TextView text) {
        if (!(text.getText() instanceof Spanned)) {
            return 0;
        }
        Spanned spanned = (Spanned) text.getText();
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        // Takes the end of the first colour span, which equals the grey count when that span
        // starts at the beginning of the text; plain text or no span gives 0.
        return spans.length == 0 ? 0 : spanned.getSpanEnd(spans[0]);
    }

    /** Speaks a line to the speech stand-in and waits until the screen has handled its results. */
    protected void speak(String line) throws IOException, InterruptedException {
        // The line is appended to speech.txt. The wait then polls in real time, not on the test
        // clock, for a "standopen" log message reading "onSegmentSuccess" followed by the line,
        // and fails after five seconds.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "speech.txt"), true)) {
            out.write(line + "\n");
        }
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("standopen").stream().noneMatch(l -> l.msg.equals("onSegmentSuccess" + line))) {
            assertTrue("no speech result for " + line, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // The extra 100 ms and the looper idle let whatever the result posted to the main thread
        // run before the test reads the screen.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
