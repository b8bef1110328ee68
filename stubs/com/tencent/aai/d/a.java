package com.tencent.aai.d;

/** Stand-in for the cloud speech-recognition SDK: a failure on the client side. */
public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
