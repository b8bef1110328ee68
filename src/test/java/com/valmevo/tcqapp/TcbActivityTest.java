/*
 * Drives the full-screen prompter TcbActivity, opened the way MainActivity opens it, with its
 * timers on the test clock. The tests cover the countdown, scrolling, pausing, looping, speed,
 * settings saved in float_setting.json, and the script list read from tclist.json. The scroll
 * numbers expect the default speed to move one pixel every 25 ms, so a second of playing scrolls
 * about 40 px.
 */
package com.valmevo.tcqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valmevo.tcqapp.util.FileStorage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TcbActivityTest extends AppTest {
    private static int scrollY(TcbActivity tcb) {
        // The ScrollView's offset shows how far the script has played.
        return ((ScrollView) tcb.findViewById(R.id.scrollview)).getScrollY();
    }

    @Test
    public void playCountsDownThenScrollsAndTapPausesAndBackCloses() {
        TcbActivity tcb = openFullScreen(SCRIPT);
        TextView text = tcb.findViewById(R.id.my_text_view);
        // The screen shows the script trimmed of its final newline.
        assertEquals(SCRIPT.trim(), text.getText().toString());

        tcb.findViewById(R.id.playbtn).performClick();
        advance(10);
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.layout_wg).getVisibility());
        // The default delay is three seconds, and 10 ms in the countdown reads "3S".
        assertEquals("3S", ((TextView) tcb.findViewById(R.id.count_down_tex)).getText().toString());
        advance(2000);
        // The countdown overlay is gone by 2010 ms, and the following second scrolls at least 35
        // px.
        assertEquals(View.GONE, tcb.findViewById(R.id.layout_wg).getVisibility());
        advance(1000);
        assertTrue(scrollY(tcb) >= 35);

        // Tapping the text pauses: the offset stays put and the play button comes back.
        text.performClick();
        int paused = scrollY(tcb);
        advance(1000);
        assertEquals(paused, scrollY(tcb));
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.playbtn).getVisibility());

        // stop_set resumes scrolling from where it paused.
        tcb.findViewById(R.id.stop_set).performClick();
        advance(3000);
        assertTrue(scrollY(tcb) > paused);

        tcb.findViewById(R.id.back).performClick();
        assertTrue(tcb.isFinishing());
        // After the screen is finished and destroyed the offset no longer changes, so closing
        // stops the scroll timer.
        fullScreen.pause().stop().destroy();
        int closed = scrollY(tcb);
        advance(1000);
        assertEquals(closed, scrollY(tcb));
    }

    @Test
    public void tapsDuringTheCountdownAreIgnored() {
        TcbActivity tcb = openFullScreen(SCRIPT);
        tcb.findViewById(R.id.playbtn).performClick();
        advance(500);
        // This tap at 500 ms falls in the countdown and is ignored; had it paused, the offset
        // would still be 0 at 3000 ms.
        tcb.findViewById(R.id.my_text_view).performClick();
        advance(2500);
        assertTrue(scrollY(tcb) > 0);
    }

    @Test
    public void loopStartsAgainFromTheTopAfterTheEnd() {
        TcbActivity tcb = openFullScreen("短稿\n只有两行");
        // autoscroll turns on looping for this short script.
        tcb.findViewById(R.id.autoscroll).performClick();
        tcb.findViewById(R.id.playbtn).performClick();
        int end = tcb.findViewById(R.id.my_text_view).getMeasuredHeight();
        // Two seconds of countdown, plus 25 ms for each pixel of text height, plus 50 ms spare,
        // take the scroll past the end.
        advance(2000 + 25L * end + 50);
        assertEquals("即将从头开始播放", ShadowToast.getTextOfLatestToast());
        // At the end the toast appears, the offset returns to 0, and a new countdown runs before
        // scrolling resumes.
        assertEquals(0, scrollY(tcb));
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.layout_wg).getVisibility());
        advance(3000);
        assertTrue(scrollY(tcb) > 0);
    }

    @Test
    public void higherSpeedGivesAShorterScrollInterval() {
        TcbActivity tcb = openFullScreen(SCRIPT);
        SeekBar speed = tcb.findViewById(R.id.speed);
        // The expected numbers fit one pixel every (101 - progress) ms. At 100 that is 1 ms, so
        // 200 ms gives about 200 px. At 1 it is 100 ms, so one second gives about 10 px. The
        // default of 76 gives the 25 ms used elsewhere.
        speed.setProgress(100);
        tcb.findViewById(R.id.playbtn).performClick();
        advance(2000);
        int start = scrollY(tcb);
        advance(200);
        assertEquals(200, scrollY(tcb) - start, 10);

        // A speed change made while playing takes effect at once.
        speed.setProgress(1);
        start = scrollY(tcb);
        advance(1000);
        assertEquals(10, scrollY(tcb) - start, 1);
    }

    @Test
    public void settingsAreSavedAndRestoredWhenTheScreenOpensAgain() throws Exception {
        TcbActivity tcb = openFullScreen(SCRIPT);
        // Each control below saves at once: speed 90, text size 40, the third colour swatch, which
        // is red, a five-second delay, and mirroring.
        tcb.findViewById(R.id.setbtn).performClick();
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.set_view).getVisibility());
        ((SeekBar) tcb.findViewById(R.id.speed)).setProgress(90);
        ((SeekBar) tcb.findViewById(R.id.txtsize)).setProgress(40);
        ((ViewGroup) tcb.findViewById(R.id.colour)).getChildAt(2).performClick();
        tcb.findViewById(R.id.delay5).performClick();
        tcb.findViewById(R.id.reverse).performClick();
        // hporientation requests landscape now, but the reopened screen below is unspecified, so
        // orientation is not among the saved keys.
        tcb.findViewById(R.id.hporientation).performClick();
        tcb.findViewById(R.id.close_set).performClick();

        assertEquals(View.GONE, tcb.findViewById(R.id.set_view).getVisibility());
        assertEquals("90", ((TextView) tcb.findViewById(R.id.speedlen)).getText().toString());
        assertEquals(-1f, tcb.findViewById(R.id.xxx).getScaleX(), 0f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tcb.getRequestedOrientation());
        JSONObject saved = new JSONObject(FileStorage.read(tcb, "float_setting.json"));
        // Every value is saved as a string, with the colour written as Color.RED's int value.
        assertEquals("{\"speed\":\"90\",\"textsize\":\"40\",\"textcolor\":\"" + Color.RED + "\",\"delay\":\"5\",\"reverse\":\"on\"}", saved.toString());

        Intent again = new Intent(app, TcbActivity.class).putExtra("content", SCRIPT);
        // A second screen built from a plain intent reads the same file and restores speed, text
        // size, colour and mirroring.
        TcbActivity reopened = Robolectric.buildActivity(TcbActivity.class, again).setup().get();
        TextView text = reopened.findViewById(R.id.my_text_view);
        assertEquals(90, ((SeekBar) reopened.findViewById(R.id.speed)).getProgress());
        assertEquals(40f, text.getTextSize(), 0.5f);
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(-1f, reopened.findViewById(R.id.xxx).getScaleX(), 0f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reopened.getRequestedOrientation());
        reopened.findViewById(R.id.playbtn).performClick();
        advance(10);
        // The saved five-second delay shows as "5S".
        assertEquals("5S", ((TextView) reopened.findViewById(R.id.count_down_tex)).getText().toString());

        reopened.findViewById(R.id.noreverse).performClick();
        // noreverse sets the horizontal scale back to 1.
        assertEquals(1f, reopened.findViewById(R.id.xxx).getScaleX(), 0f);
    }

    @Test
    public void anUnreadableSettingsFileKeepsTheDefaultsAndLaterChangesStillSave() throws Exception {
        // A file that isn't JSON leaves the defaults in place: speed 76 and white text.
        FileStorage.write(app, "float_setting.json", "{not json");
        TcbActivity tcb = openFullScreen(SCRIPT);
        assertEquals(76, ((SeekBar) tcb.findViewById(R.id.speed)).getProgress());
        assertEquals(Color.WHITE, ((TextView) tcb.findViewById(R.id.my_text_view)).getCurrentTextColor());

        tcb.findViewById(R.id.delay10).performClick();
        // The next change replaces the file with a new object that holds only that key.
        assertEquals("{\"delay\":\"10\"}", FileStorage.read(tcb, "float_setting.json"));
    }

    @Test
    public void listShowsTheSavedTitlesAndPickingOnePutsItsScriptInPlace() {
        MainActivity main = startMain();
        type(main, "甲稿标题\n甲稿的内容", R.id.open_full);
        // The first script's intent is discarded, since typing it only needs to add it to
        // tclist.json.
        shadowOf(main).getNextStartedActivity();
        type(main, SCRIPT, R.id.open_full);
        TcbActivity tcb = Robolectric.buildActivity(TcbActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tcb.findViewById(R.id.playbtn).performClick();
        // Playing for three seconds first lets the list button be checked for pausing the scroll.
        advance(3000);

        tcb.findViewById(R.id.toclist).performClick();
        int paused = scrollY(tcb);
        advance(500);
        assertEquals(paused, scrollY(tcb));
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, tcb.findViewById(R.id.my_text_view).getVisibility());
        ListView list = tcb.findViewById(R.id.tclist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("甲稿标题", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
        // Titles appear in the order the scripts were saved, each the first line of its script.
        assertEquals("这是第1行提词内容", ((Map<?, ?>) list.getAdapter().getItem(1)).get("title"));

        // Picking an entry puts its full script in the text view and hides the list.
        shadowOf(list).performItemClick(0);
        assertEquals("甲稿标题\n甲稿的内容", ((TextView) tcb.findViewById(R.id.my_text_view)).getText().toString());
        assertEquals(View.GONE, tcb.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.my_text_view).getVisibility());
    }

    @Test
    public void withoutAListFileTheListOpensEmpty() {
        Intent intent = new Intent(app, TcbActivity.class).putExtra("content", SCRIPT);
        // Built directly, without MainActivity, so tclist.json was never written.
        TcbActivity tcb = Robolectric.buildActivity(TcbActivity.class, intent).setup().get();
        tcb.findViewById(R.id.toclist).performClick();
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.list).getVisibility());
        // With no list file no adapter is set at all, rather than an empty one.
        assertNull(((ListView) tcb.findViewById(R.id.tclist)).getAdapter());
    }
}
