/*
 * Tests FloatingService's window over other apps, on a screen where dp and pixels are equal.
 * openFloating starts the service from the intent MainActivity sends and returns the newest
 * overlay window. drag and resizeCorner turn screen points into touch events on that window, with
 * the corner following the panel's rotation. The tests cover playback, moving, resizing, rotating,
 * minimising and closing, plus saved settings, the script list and app shortcuts. They also cover
 * voice following, which needs both the microphone and the accessibility setting.
 */
package com.valmevo.tcqapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmevo.tcqapp.AppTest;
import com.valmevo.tcqapp.MainActivity;
import com.valmevo.tcqapp.R;
import com.valmevo.tcqapp.util.FileStorage;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A 360 x 800 screen at density 1: the window starts 340 wide and 468 high. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
public class FloatingServiceTest extends AppTest {
    /**
     * Set by openFloating; the last test reads the permission request and the settings intent from
     * it.
     */
    protected MainActivity main;
    protected FloatingService service;

    /** Opens the script in the floating prompter as MainActivity does, and gives its window. */
    protected View openFloating(String script) {
        // Granted first, or the service adds no window, as
        // withoutTheOverlayPermissionNoWindowIsAdded shows.
        ShadowSettings.setCanDrawOverlays(true);
        main = startMain();
        type(main, script, R.id.open_float);
        Intent intent = shadowOf(main).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, and advance(10) lets 10 ms of timers
        // and main-thread work run before the window is looked up.
        service = Robolectric.buildService(FloatingService.class, intent).create().startCommand(0, 1).get();
        advance(10);
        List<View> windows = windows();
        // The last overlay window in the list is the newest one.
        return windows.get(windows.size() - 1);
    }

    /** The windows shown over other apps. */
    protected List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Only TYPE_APPLICATION_OVERLAY views count, so dialogs and activity windows in the same
        // window manager are left out.
        return views.stream().filter(v -> window(v).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    static WindowManager.LayoutParams window(View root) {
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    /** A finger drag on the window from one point of the screen to another. */
    static void drag(View root, float fromX, float fromY, float toX, float toY) {
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        touch(root, MotionEvent.ACTION_DOWN, fromX, fromY, origin);
        touch(root, MotionEvent.ACTION_MOVE, toX, toY, origin);
        touch(root, MotionEvent.ACTION_UP, toX, toY, origin);
    }

    private static void touch(View root, int action, float x, float y, int[] origin) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // offsetLocation moves the screen point into the root's own coordinates, as a touch on a
        // window placed at that origin would arrive.
        event.offsetLocation(-origin[0], -origin[1]);
        root.dispatchTouchEvent(event);
        // Recycling returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** The middle of the resize corner on the screen, wherever the rotation has put it. */
    static float[] resizeCorner(View root) {
        View corner = root.findViewById(R.id.drag_layout);
        View panel = root.findViewById(R.id.panel);
        float[] middle = {corner.getLeft() + corner.getWidth() / 2f, corner.getTop() + corner.getHeight() / 2f};
        // The panel's matrix applies its rotation, so after a 90 degree turn the corner's middle
        // lands where it is drawn rather than where it was laid out.
        panel.getMatrix().mapPoints(middle);
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        // Adding the panel's offset inside the root and the root's screen origin turns the point
        // into screen coordinates.
        return new float[]{origin[0] + panel.getLeft() + middle[0], origin[1] + panel.getTop() + middle[1]};
    }

    private static int scrollY(View root) {
        return ((ScrollView) root.findViewById(R.id.tc_scroll)).getScrollY();
    }

    @Test
    public void windowShowsTheScriptCountsDownScrollsPausesAndOpensOnce() {
        View root = openFloating(SCRIPT);
        // Unlike TcbActivity, the window shows the script with its final newline kept.
        assertEquals(SCRIPT, ((TextView) root.findViewById(R.id.tc_text)).getText().toString());
        // top_mask is shown while paused and hidden while playing.
        assertEquals(View.VISIBLE, root.findViewById(R.id.top_mask).getVisibility());

        root.findViewById(R.id.middle_play).performClick();
        advance(10);
        assertEquals(View.GONE, root.findViewById(R.id.top_mask).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.countdown_panel).getVisibility());
        assertEquals("3S", ((TextView) root.findViewById(R.id.tv_countdown)).getText().toString());
        advance(3000);
        assertEquals(View.GONE, root.findViewById(R.id.countdown_panel).getVisibility());
        // By 3010 ms the countdown is gone and at least 35 px have scrolled.
        assertTrue(scrollY(root) >= 35);

        root.findViewById(R.id.tc_text).performClick();
        int paused = scrollY(root);
        advance(1000);
        assertEquals(paused, scrollY(root));
        // Tapping the text pauses and brings back the mask; tapping the mask resumes.
        assertEquals(View.VISIBLE, root.findViewById(R.id.top_mask).getVisibility());

        root.findViewById(R.id.top_mask).performClick();
        advance(3000);
        assertTrue(scrollY(root) > paused);

        // A second start command to the running service still leaves one window.
        service.onStartCommand(new Intent().putExtra("content", "另一个稿子"), 0, 2);
        assertEquals(1, windows().size());
    }

    @Test
    public void loopStartsAgainFromTheTopAfterTheEnd() {
        View root = openFloating("短稿\n只有两行");
        root.findViewById(R.id.img_scroll).performClick();
        root.findViewById(R.id.middle_play).performClick();
        int end = root.findViewById(R.id.tc_text).getMeasuredHeight();
        // Two seconds of countdown, 25 ms per pixel of text height and 50 ms spare take the scroll
        // past the end of the looped script.
        advance(2000 + 25L * end + 50);
        assertEquals("即将从头开始播放", ShadowToast.getTextOfLatestToast());
        assertEquals(0, scrollY(root));
        assertEquals(View.VISIBLE, root.findViewById(R.id.countdown_panel).getVisibility());
    }

    @Test
    public void withoutTheOverlayPermissionNoWindowIsAdded() {
        Intent intent = new Intent(app, FloatingService.class).putExtra("content", SCRIPT);
        Robolectric.buildService(FloatingService.class, intent).create().startCommand(0, 1);
        // The overlay permission is not granted here, so the service creates no window.
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dragsMoveAndResizeRotateTurnsMinimiseShrinksAndBackCloses() {
        View root = openFloating(SCRIPT);
        View panel = root.findViewById(R.id.panel);
        int[] bar = new int[2];
        root.findViewById(R.id.drag_layout).getLocationOnScreen(bar);
        // A drag starting 100 px left of the resize corner moves the window; the finger moves 20
        // right and 30 down, and the window ends at x 20, y -170.
        drag(root, bar[0] - 100, bar[1] + 10, bar[0] - 80, bar[1] + 40);
        assertEquals(20, window(root).x);
        assertEquals(-170, window(root).y);

        float[] corner = resizeCorner(root);
        drag(root, corner[0], corner[1], corner[0] - 10, corner[1] + 30);
        // Moving the corner 10 px left and 30 px down gives 350 x 500, up from 340 x 468, so the
        // width grows as the corner moves left.
        assertEquals(350, window(root).width);
        assertEquals(500, window(root).height);

        root.findViewById(R.id.rotate).performClick();
        assertEquals(90f, panel.getRotation(), 0f);
        // Rotating turns the panel 90 degrees and makes the window 350 x 350.
        assertEquals(350, window(root).width);
        assertEquals(350, window(root).height);

        root.findViewById(R.id.minimize_panel).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.minimize_icon).getVisibility());
        assertEquals(60, window(root).width);
        // Minimising hides the panel behind a 60 px wide icon at x 300; restoring brings back the
        // 350 width.
        assertEquals(300, window(root).x);
        root.findViewById(R.id.minimize_icon).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(350, window(root).width);

        root.findViewById(R.id.back).performClick();
        assertTrue(windows().isEmpty());
        // back removes the window, stops the service and starts MainActivity with NEW_TASK, which
        // a start from a service context needs.
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void resizeLimitsFollowTheRotation() {
        View root = openFloating(SCRIPT);
        root.findViewById(R.id.rotate).performClick();
        advance(10);
        float[] corner = resizeCorner(root);
        // Once rotated, a 10 px drag to the left gives 500 x 340, and a further 30 px leaves the
        // width at 500, so 500 is where the rotated width stops.
        drag(root, corner[0], corner[1], corner[0] - 10, corner[1]);
        assertEquals(500, window(root).width);
        assertEquals(340, window(root).height);
        corner = resizeCorner(root);
        drag(root, corner[0], corner[1], corner[0] - 30, corner[1]);
        assertEquals(500, window(root).width);
    }

    @Test
    public void settingsAreSavedAndRestored() throws Exception {
        View root = openFloating(SCRIPT);
        root.findViewById(R.id.toggle_panel).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_panel).getVisibility());
        // Opening the settings panel sets the window height to WRAP_CONTENT, and closing it
        // restores 468.
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window(root).height);
        ((SeekBar) root.findViewById(R.id.alpha_seekbar)).setProgress(50);
        ((SeekBar) root.findViewById(R.id.textsize_seekbar)).setProgress(30);
        ((SeekBar) root.findViewById(R.id.speed_seeker)).setProgress(90);
        ((ViewGroup) root.findViewById(R.id.color_selector)).getChildAt(2).performClick();
        root.findViewById(R.id.delay_5).performClick();
        root.findViewById(R.id.simple_tc).performClick();
        root.findViewById(R.id.close_tc).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.content_panel).getVisibility());
        assertEquals(468, window(root).height);
        // Alpha progress 50 gives a background alpha of 127, which is half of 255 with the .5
        // dropped.
        assertEquals(127, root.findViewById(R.id.top_panel).getBackground().getAlpha());
        // The expected file holds every value as a string, the colour as Color.RED's int, and
        // simple_tc as tctype "scroll".
        assertEquals("{\"alpha\":\"50\",\"textsize\":\"30\",\"speed\":\"90\",\"textcolor\":\"" + Color.RED
                + "\",\"delay\":\"5\",\"tctype\":\"scroll\"}", FileStorage.read(app, "float_setting.json"));

        root.findViewById(R.id.back).performClick();
        // back stops the service, so opening again builds a new window that restores its settings
        // from float_setting.json.
        root = openFloating(SCRIPT);
        TextView text = root.findViewById(R.id.tc_text);
        assertEquals(50, ((SeekBar) root.findViewById(R.id.alpha_seekbar)).getProgress());
        assertEquals(127, root.findViewById(R.id.content_panel).getBackground().getAlpha());
        assertEquals(30f, text.getTextSize(), 0.5f);
        assertEquals(90, ((SeekBar) root.findViewById(R.id.speed_seeker)).getProgress());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // A tag of false on auto_tc records that voice following is off after simple_tc.
        assertEquals(false, root.findViewById(R.id.auto_tc).getTag());
        root.findViewById(R.id.middle_play).performClick();
        advance(10);
        assertEquals("5S", ((TextView) root.findViewById(R.id.tv_countdown)).getText().toString());
    }

    @Test
    public void listShowsTheSavedTitlesAndPickingOneShowsItsScript() {
        ShadowSettings.setCanDrawOverlays(true);
        // A first MainActivity sends the first script through the float button, which adds it to
        // tclist.json; the service it would start is never built.
        type(startMain(), "甲稿标题\n甲稿的内容", R.id.open_float);
        View root = openFloating(SCRIPT);
        root.findViewById(R.id.switch_list).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.list_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tc_text).getVisibility());
        ListView list = root.findViewById(R.id.list);
        // Both scripts are listed, the one saved first at the top.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("甲稿标题", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));

        shadowOf(list).performItemClick(0);
        assertEquals("甲稿标题\n甲稿的内容", ((TextView) root.findViewById(R.id.tc_text)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.list_layout).getVisibility());
    }

    @Test
    public void appShortcutsOpenAnInstalledAppOrSayItIsMissing() {
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.Launcher");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registering an activity with a MAIN and LAUNCHER filter lets getLaunchIntentForPackage
        // find it, so the first shortcut counts as installed.
        packages.addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(wechat, launcher);
        View root = openFloating(SCRIPT);

        root.findViewById(R.id.open_package).performClick();
        ViewGroup apps = root.findViewById(R.id.layout_apps);
        assertEquals(View.VISIBLE, root.findViewById(R.id.image_package).getVisibility());
        // The shortcut row holds eight entries. The first opens the registered package in a new
        // task and hides the row. The second's package has no launch intent, so it gets the toast.
        assertEquals(8, apps.getChildCount());
        apps.getChildAt(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(wechat, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.GONE, root.findViewById(R.id.image_package).getVisibility());

        root.findViewById(R.id.open_package).performClick();
        apps.getChildAt(1).performClick();
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());
    }

    private View playInAiMode(String script) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Lists the service in ENABLED_ACCESSIBILITY_SERVICES in the format isAccessibilityEnabled
        // reads. Turning on auto_tc then proceeds instead of showing the dialog that the last test
        // expects.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.valmevo.tcqapp/.service.FloatingService");
        View root = openFloating(script);
        root.findViewById(R.id.toggle_panel).performClick();
        root.findViewById(R.id.auto_tc).performClick();
        root.findViewById(R.id.close_tc).performClick();
        root.findViewById(R.id.middle_play).performClick();
        // Three seconds take the default countdown to its end.
        advance(3000);
        return root;
    }

    @Test
    public void voiceFollowGreysAndScrollsTheTextAndLongSilencePauses() throws Exception {
        View root = playInAiMode(SCRIPT);
        // Turning on auto_tc saves tctype "ai".
        assertTrue(FileStorage.read(app, "float_setting.json").contains("\"tctype\":\"ai\""));

        TextView text = root.findViewById(R.id.tc_text);
        for (int i = 1; i <= 5; i++) {
            speak("这是第" + i + "行提词内容");
        }
        advance(4000);
        assertEquals(49, greyed(text));
        // The same numbers as the full-screen test: 49 grey characters and three line heights
        // scrolled.
        assertEquals(3 * text.getLineHeight(), scrollY(root));
        assertEquals(View.GONE, root.findViewById(R.id.top_mask).getVisibility());

        advance(60000);
        // A further minute without speech pauses playback and shows the toast.
        assertEquals(View.VISIBLE, root.findViewById(R.id.top_mask).getVisibility());
        assertEquals("长时间没识别到内容，已自动暂停", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechDuringTheCountdownLeavesRecognitionOnAndBackStopsTheTimers() throws Exception {
        View root = playInAiMode(SCRIPT);
        root.findViewById(R.id.tc_text).performClick();
        root.findViewById(R.id.top_mask).performClick();
        speak("这是第1行提词内容");
        advance(3000);
        speak("这是第2行提词内容");
        advance(60);
        // Only 60 ms after the second line two characters are grey, so greying moves forward over
        // timer time rather than all at once.
        assertEquals(2, greyed(root.findViewById(R.id.tc_text)));
        // the greying goes on after the window closes unless back stops it (crashes are checked after each test)
        root.findViewById(R.id.back).performClick();
        // The advance after back would run any greying still scheduled, and resetClock fails the
        // test if that throws.
        advance(1000);
    }

    @Test
    public void theEndOfTheTextPausesAndMatchesAreCutFromTheRecognisedText() throws Exception {
        View root = playInAiMode("0123456789abcdefghijklmnopqrstuvwxyz");
        // The service gives the same longestCommonSubstring results as TcbActivity, with the
        // earlier run winning a tie.
        assertEquals("bcd", service.longestCommonSubstring("abcd", "xbcdy"));
        assertEquals("ab", service.longestCommonSubstring("abxcd", "ab-cd"));
        assertEquals("", service.longestCommonSubstring("abc", "xyz"));
        speak("56789");
        // A partial match keeps playing, while the whole text reaches the end and shows the mask,
        // paused.
        assertEquals(View.GONE, root.findViewById(R.id.top_mask).getVisibility());
        speak("0123456789abcdefghijklmnopqrstuvwxyz");
        assertEquals(View.VISIBLE, root.findViewById(R.id.top_mask).getVisibility());
    }

    @Test
    public void voiceFollowAsksForTheMicrophoneThenLeadsToTheAccessibilitySetting() {
        View root = openFloating(SCRIPT);
        root.findViewById(R.id.toggle_panel).performClick();
        root.findViewById(R.id.auto_tc).performClick();
        assertEquals("请先打开录音权限", ShadowToast.getTextOfLatestToast());
        // The request with code 403 is recorded on main, the activity TcqApplication last saw
        // resume, and the settings panel is closed with nothing saved.
        assertEquals(403, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, root.findViewById(R.id.content_panel).getVisibility());
        assertTrue(FileStorage.read(app, "float_setting.json").isEmpty());

        // Earlier starts are cleared, so the next one read is the settings intent.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        root.findViewById(R.id.toggle_panel).performClick();
        root.findViewById(R.id.auto_tc).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With the microphone granted but the service not listed as enabled, a dialog appears, and
        // its positive button opens the accessibility settings through main.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
