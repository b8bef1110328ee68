/*
 * Tests TcbActivity's voice-following mode, where recognised speech greys the script up to the
 * matched point and scrolls toward it. Each test grants the microphone, switches to ai_tc and
 * plays. It then feeds speech with speak and reads back the grey count and scroll offset.
 * longestCommonSubstring is also checked directly, along with the pause after a minute of silence
 * and the path taken without the microphone.
 */
package com.valmevo.tcqapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valmevo.tcqapp.util.FileStorage;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TcbVoiceTest extends AppTest {
    /**
     * Thirty-six distinct characters, so any spoken run appears in exactly one place in the text.
     */
    static final String LETTERS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private TcbActivity playInAiMode(String script) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TcbActivity tcb = openFullScreen(script);
        tcb.findViewById(R.id.ai_tc).performClick();
        tcb.findViewById(R.id.playbtn).performClick();
        // Two seconds cover the countdown, as in the scrolling tests.
        advance(2000);
        return tcb;
    }

    @Test
    public void speechGreysTheTextUpToItsMatchAndScrollsTowardIt() throws Exception {
        TcbActivity tcb = playInAiMode(SCRIPT);
        TextView text = tcb.findViewById(R.id.my_text_view);
        for (int i = 1; i <= 5; i++) {
            speak("这是第" + i + "行提词内容");
        }
        advance(4000);
        // five lines of 9 spoken characters, the fourth corrected by 3 to the text's own position
        assertEquals(49, greyed(text));
        assertEquals(3 * text.getLineHeight(), ((ScrollView) tcb.findViewById(R.id.scrollview)).getScrollY());

        tcb.findViewById(R.id.tc_tc).performClick();
        // Switching to tc_tc saves tctype "scroll", and speech written afterwards no longer greys
        // anything.
        assertTrue(FileStorage.read(tcb, "float_setting.json").contains("\"tctype\":\"scroll\""));
        int before = greyed(text);
        // Written directly rather than through speak, which would wait for a recognition result
        // log; 300 ms of real time are allowed before checking.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "speech.txt"), true)) {
            out.write("这是第6行提词内容\n");
        }
        Thread.sleep(300);
        advance(1000);
        assertEquals(before, greyed(text));
    }

    @Test
    public void speechDuringTheCountdownLeavesRecognitionOn() throws Exception {
        TcbActivity tcb = playInAiMode(SCRIPT);
        // Tapping the text pauses and play restarts the countdown, and the first line is spoken
        // during that countdown.
        tcb.findViewById(R.id.my_text_view).performClick();
        tcb.findViewById(R.id.playbtn).performClick();
        speak("这是第1行提词内容");
        advance(2000);
        speak("这是第2行提词内容");
        advance(1000);
        // The test expects 10 grey characters once both lines are spoken.
        assertEquals(10, greyed(tcb.findViewById(R.id.my_text_view)));
    }

    @Test
    public void longestCommonSubstringIsCutFromTheRecognisedText() {
        TcbActivity tcb = openFullScreen(LETTERS);
        // A tie keeps the earlier run: "abxcd" and "ab-cd" share both "ab" and "cd", and "ab" is
        // returned; with no shared character the result is "".
        assertEquals("bcd", tcb.longestCommonSubstring("abcd", "xbcdy"));
        assertEquals("ab", tcb.longestCommonSubstring("abxcd", "ab-cd"));
        assertEquals("", tcb.longestCommonSubstring("abc", "xyz"));
    }

    @Test
    public void sentencesCorrectTheEstimateOnlyByThreeToNineAndPartialsKeepTheBase() throws Exception {
        TcbActivity tcb = playInAiMode(LETTERS);
        TextView text = tcb.findViewById(R.id.my_text_view);
        speak("56789");
        advance(1000);
        // "56789" ends ten characters into the text, and the test expects 11 grey.
        assertEquals(11, greyed(text));
        speak("uvwxy");
        advance(1000);
        // "uvwxy" ends 35 characters in, far ahead of 11, yet the count grows only by its five
        // characters to 16, and playing continues.
        assertEquals(16, greyed(text));
        assertEquals(View.GONE, tcb.findViewById(R.id.playbtn).getVisibility());
    }

    @Test
    public void theEndOfTheTextPauses() throws Exception {
        TcbActivity tcb = playInAiMode(LETTERS);
        // Speaking the whole text reaches its end, and the visible play button shows the screen
        // has paused.
        speak("0123456789abcdefghijklmnopqrstuvwxyz");
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.playbtn).getVisibility());
    }

    @Test
    public void aboutAMinuteWithoutSpeechPauses() {
        TcbActivity tcb = playInAiMode(SCRIPT);
        advance(60000);
        // Still playing after 60 s of silence; by 62.1 s it has paused and shown the toast.
        assertEquals(View.GONE, tcb.findViewById(R.id.playbtn).getVisibility());
        advance(2100);
        assertEquals(View.VISIBLE, tcb.findViewById(R.id.playbtn).getVisibility());
        assertEquals("长时间没识别到内容，已自动暂停", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheMicrophoneItAsksAndStaysOff() {
        TcbActivity tcb = openFullScreen(SCRIPT);
        tcb.findViewById(R.id.ai_tc).performClick();
        assertEquals("请先打开录音权限", ShadowToast.getTextOfLatestToast());
        // Without RECORD_AUDIO the screen asks with request code 403, shows the toast and saves no
        // tctype; play then falls back to plain scrolling.
        assertEquals(403, shadowOf(tcb).getLastRequestedPermission().requestCode);
        assertFalse(FileStorage.read(tcb, "float_setting.json").contains("tctype"));
        tcb.findViewById(R.id.playbtn).performClick();
        advance(3000);
        assertTrue(((ScrollView) tcb.findViewById(R.id.scrollview)).getScrollY() > 0);
    }
}
