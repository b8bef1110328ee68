package com.tencent.aai.d;

/** Stand-in for the cloud speech-recognition SDK: a failure reported by the speech service. */
public class c_2 extends Exception {
}
