package com.tencent.aai;

import android.content.Context;

import com.tencent.aai.e.a;
import com.tencent.aai.g.b_2;
import com.tencent.aai.g.c_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the cloud speech-recognition SDK's client; its service can't be reached from here.
 * While started, it hears as speech each line that is appended, after the start, to speech.txt in
 * the app's files folder: for each line it reports the first half as a partial result, then the
 * whole line as a sentence result, from its own thread. Stopping ends it with the whole result.
 */
public class SpeechClient {
    private static final long POLL_MS = 50;

    private final File speechFile;
    private volatile Thread worker = null;

    public SpeechClient(Context context) {
        speechFile = new File(context.getFilesDir(), "speech.txt");
    }

    public synchronized void start(final b_2 request, final a listener) {
        if (worker != null) {
            return;
        }
        final long from = speechFile.length();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                listen(request, listener, from);
            }
        }, "speech");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
        }
    }

    private void listen(b_2 request, a listener, long offset) {
        Thread self = Thread.currentThread();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        StringBuilder heard = new StringBuilder();
        int serial = 0;
        try {
            while (worker == self) {
                if (speechFile.length() > offset) {
                    byte[] bytes;
                    try (RandomAccessFile in = new RandomAccessFile(speechFile, "r")) {
                        in.seek(offset);
                        bytes = new byte[(int) (in.length() - offset)];
                        in.readFully(bytes);
                    }
                    offset += bytes.length;
                    for (byte b : bytes) {
                        if (b != '\n') {
                            line.write(b);
                            continue;
                        }
                        String text = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
                        line.reset();
                        if (!text.isEmpty() && worker == self) {
                            listener.b(request, new c_2(text.substring(0, text.length() / 2)), serial);
                            listener.d(request, new c_2(text), serial++);
                            heard.append(text);
                        }
                    }
                }
                Thread.sleep(POLL_MS);
            }
        } catch (InterruptedException e) {
            // stopped while waiting for speech
        } catch (IOException e) {
            listener.c(request, new com.tencent.aai.d.a(e.getMessage()), null, heard.toString());
            return;
        }
        listener.a(request, heard.toString());
    }
}
