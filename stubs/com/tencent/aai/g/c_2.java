package com.tencent.aai.g;

/** Stand-in for the cloud speech-recognition SDK: one recognition result. */
public class c_2 {
    private final String text;

    public c_2(String text) {
        this.text = text;
    }

    /** The recognised text. */
    public String b() {
        return text;
    }
}
