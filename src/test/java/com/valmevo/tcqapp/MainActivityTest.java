/*
 * Checks MainActivity's two buttons: the intent each one starts, the detour to the overlay
 * permission screen, the toast for blank text, and how tclist.json grows.
 */
package com.valmevo.tcqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.valmevo.tcqapp.service.FloatingService;
import com.valmevo.tcqapp.util.FileStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private JSONArray savedList() throws Exception {
        // Throws JSONException when the file is missing, since read then returns "".
        return new JSONObject(FileStorage.read(app, "tclist.json")).getJSONObject("data").getJSONArray("list");
    }

    @Test
    public void typedScriptOpensFullScreenAndJoinsTheList() throws Exception {
        MainActivity main = startMain();
        type(main, "第一行\n第二行", R.id.open_full);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TcbActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("第一行\n第二行", started.getStringExtra("content"));
        // The title is the first line only, and the newline is kept in the saved content.
        assertEquals("{\"title\":\"第一行\",\"content\":\"第一行\\n第二行\"}", savedList().getJSONObject(0).toString());
    }

    @Test
    public void floatingAsksForTheOverlayPermissionFirst() throws Exception {
        MainActivity main = startMain();
        ShadowSettings.setCanDrawOverlays(false);
        type(main, "悬浮稿", R.id.open_float);
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.valmevo.tcqapp", asked.getDataString());
        // The first press only asks for the permission; no service starts and nothing is saved,
        // which the single list entry checked below confirms.
        assertNull(shadowOf(main).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        main.findViewById(R.id.open_float).performClick();
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(FloatingService.class.getName(), service.getComponent().getClassName());
        assertEquals("悬浮稿", service.getStringExtra("content"));
        assertEquals(1, savedList().length());
    }

    @Test
    public void emptyBoxOpensNothingAndSaysSo() {
        MainActivity main = startMain();
        type(main, "  \n", R.id.open_full);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("请先输入提词内容", ShadowToast.getTextOfLatestToast());
        // A missing file reads as "", so this shows nothing was written.
        assertEquals("", FileStorage.read(app, "tclist.json"));
    }

    @Test
    public void aScriptAlreadyListedIsNotAddedAgain() throws Exception {
        MainActivity main = startMain();
        type(main, "同一个稿子", R.id.open_full);
        // Pressing again with the same text leaves one entry; a different script makes the second.
        main.findViewById(R.id.open_full).performClick();
        type(main, "另一个稿子", R.id.open_full);
        assertEquals(2, savedList().length());
    }
}
