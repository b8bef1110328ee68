package com.valmevo.tcqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.valmevo.tcqapp.util.FileStorage;

import io.flutter.plugins.imagepicker.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void typedScriptOpensFullScreenAndJoinsList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.script)).setText("第一行\n第二行");
        main.findViewById(R.id.open_full).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TcbActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("第一行\n第二行", started.getStringExtra("content"));
        JSONObject item = new JSONObject(FileStorage.read(main, "tclist.json")).getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("第一行", item.getString("title"));
    }

    @Test
    public void emptyBoxOpensNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_full).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("请先输入提词内容", ShadowToast.getTextOfLatestToast());
    }
}
