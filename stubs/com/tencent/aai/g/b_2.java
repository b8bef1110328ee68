package com.tencent.aai.g;

/** Stand-in for the cloud speech-recognition SDK: one recognition request. */
public class b_2 {
}
