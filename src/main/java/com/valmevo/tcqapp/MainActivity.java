/*
 * Takes the script typed on the start screen and opens it either in the full-screen TcbActivity or
 * in FloatingService's window over other apps. Both buttons go through open. It rejects blank text
 * and sends the user to the overlay permission screen when the floating window can't be drawn yet.
 * Otherwise it records the script in tclist.json through FileStorage and then starts the chosen
 * prompter with the text in the "content" extra.
 */
package com.valmevo.tcqapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valmevo.tcqapp.service.FloatingService;
import com.valmevo.tcqapp.util.FileStorage;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页：输入串词，用全屏或悬浮窗提词
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate; open reads the current text from it on each button press.
     */
    private EditText scriptBox = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        scriptBox = findViewById(R.id.script);
        findViewById(R.id.open_full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(false);
            }
        });
        findViewById(R.id.open_float).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(true);
            }
        });
    }

    private void open(boolean floating) {
        String content = scriptBox.getText().toString();
        // Text made only of spaces and line breaks, such as "  \n", trims to empty: a toast is
        // shown and nothing is saved or started.
        if (content.trim().isEmpty()) {
            Toast.makeText(this, "请先输入提词内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // 没有悬浮窗权限时先去系统设置里打开
        if (floating && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            // Returning here leaves the list untouched; once the permission is on, the next press
            // of the same button saves the script and starts the service.
            return;
        }
        addToList(content);
        Intent intent = new Intent(this, floating ? FloatingService.class : TcbActivity.class);
        intent.putExtra("content", content);
        if (floating) {
            startService(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * 把串词加入两个提词界面共用的列表 tclist.json：{"data":{"list":[{"title","content"}]}}，已有的不再加
     */
    private void addToList(String content) {
        try {
            String raw = FileStorage.read(this, "tclist.json");
            // FileStorage.read gives "" for a missing file, which starts a fresh
            // {"data":{"list":[]}}; text that doesn't parse throws JSONException, caught below, so
            // nothing is added or written.
            JSONObject root = raw.isEmpty() ? new JSONObject().put("data", new JSONObject().put("list", new JSONArray())) : new JSONObject(raw);
            JSONArray list = root.getJSONObject("data").getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                // Matching is on the exact, untrimmed text, so the same script with an extra
                // trailing space counts as new.
                if (list.getJSONObject(i).getString("content").equals(content)) {
                    return;
                }
            }
            // The title is the first line after trimming: "  甲\n乙" gives "甲", while the stored
            // content keeps its original spacing.
            list.put(new JSONObject().put("title", content.trim().split("\n")[0]).put("content", content));
            FileStorage.write(this, "tclist.json", root.toString());
        } catch (JSONException | IOException e) {
            // A failed save is only logged, and open still starts the prompter.
            Log.e("standopen", "tclist.json not saved", e);
        }
    }
}
