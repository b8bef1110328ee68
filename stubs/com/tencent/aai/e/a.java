package com.tencent.aai.e;

import com.tencent.aai.d.c_2;
import com.tencent.aai.g.b_2;

/**
 * Stand-in for the cloud speech-recognition SDK: the listener that the recogniser reports to.
 * {@link com.tencent.aai.SpeechClient} calls it from its own thread.
 */
public interface a {
    /** The whole result, when recognition ends. */
    void a(b_2 request, String result);

    /** A partial ("slice") result of the sentence being heard. */
    void b(b_2 request, com.tencent.aai.g.c_2 result, int serial);

    /** A failure. */
    void c(b_2 request, com.tencent.aai.d.a clientException, c_2 serverException, String result);

    /** A finished sentence ("segment"). */
    void d(b_2 request, com.tencent.aai.g.c_2 result, int serial);
}
