/*
 * Reads and replaces whole UTF-8 text files in the app's files directory, addressed by file name.
 */
package com.valmevo.tcqapp.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 读写应用私有目录下的文本文件
 */
public class FileStorage {

    /**
     * 文件的内容，文件不存在或读不出时为 ""
     */
    public static String read(Context context, String name) {
        try {
            return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file also lands here, so callers treat "" as no data.
            return "";
        }
    }

    /**
     * 用 text 替换文件的内容
     */
    public static void write(Context context, String name, String text) throws IOException {
        // Creates the file if needed and truncates it first; failures reach the caller as
        // IOException.
        Files.write(new File(context.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
