/*
 * Wraps a SpeechClient: start hands it a new b_2 and whatever was last passed to setListener, and
 * stop stops it. running reflects which of the two was called last. release stops the client and
 * drops the listener, so a later start passes null unless setListener is called again.
 */
package com.valmevo.tcqapp.util;

import android.content.Context;

import com.tencent.aai.SpeechClient;
import com.tencent.aai.e.a;
import com.tencent.aai.g.b_2;

/**
 * 语音识别：通过识别 SDK 的客户端识别，并把结果交给监听器
 */
public class AudioRecognizer {
    private final SpeechClient client;
    private a listener = null;
    private boolean running = false;

    public AudioRecognizer(Context context) {
        client = new SpeechClient(context);
    }

    public void setListener(a listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        client.start(new b_2(), listener);
    }

    public void stop() {
        running = false;
        client.stop();
    }

    public boolean isRunning() {
        return running;
    }

    public void release() {
        stop();
        listener = null;
    }
}
