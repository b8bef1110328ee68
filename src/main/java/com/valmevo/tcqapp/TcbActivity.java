/*
 * Shows a script in a scroll view and moves it in one of two modes: a timer scrolls it at a fixed
 * pace, or speech recognition results are matched against the script to scroll it and gray out the
 * part already read. toggleRecording is the single start/pause path; starting runs a countdown and
 * only then sets listening. Three RxJava interval timers (scroll, highlight, silence) run all the
 * time, read the shared fields (listening, aiMode, scrollTarget, highlightEnd, highlightCount) on
 * each tick, and are held in one CompositeDisposable that onDestroy disposes. Recognizer callbacks
 * post messages to a main-looper Handler, which passes the text to handleRecognizedText. Every
 * setting change is written as JSON to a file, and onCreate restores it at the end.
 */
package com.valmevo.tcqapp;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmevo.tcqapp.util.AudioRecognizer;
import com.valmevo.tcqapp.util.DensityUtils;
import com.valmevo.tcqapp.util.FileStorage;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback state is held in two flags: starting is true only during the countdown, and listening
 * is true only after the countdown completes; both false means paused. The timers are not stopped
 * on pause; each tick checks these flags instead.
 */
public class TcbActivity extends AppCompatActivity
{
    private ListView tcListView;
    private LinearLayout listPanel;//显示串词列表的view
    /**
     * Entries parsed from the list file, indexed the same as the rows of tcListView, so a clicked
     * position reads its content straight from here.
     */
    private JSONArray tcList;

    private CompositeDisposable disposables;//用来管理订阅
    private Disposable scrollTimer;//自动滚动过程的计时器
    private Disposable highlightTimer;//识别的内容本地匹配定位并高亮的计时器
    private Disposable silenceTimer;//长时间静音计时器

    private LinearLayout settingsPanel = null;
    private TextView contentView = null;
    private ScrollView scrollView = null;
    private int scrollIntervalMs = 25;//滚动间隔（毫秒），由速度滑动条取反得到
    private boolean listening = false;//是否正在播放
    private RelativeLayout countdownLayout = null;
    private TextView countdownText = null;
    private boolean starting = false;//是否倒计时中
    private int delaySeconds = 3;//开始播放之前倒计时的时间，默认3，有3，5，10三个选择
    /**
     * Each entry is parsed with Color.parseColor in onCreate and becomes one swatch, in this
     * order.
     */
    String[] colors = {"#FFFFFF", "#000000", "#FF0000", "#FF5C11", "#FFBD0F", "#F2FF18", "#44FE15", "#1890FF", "#13C2C2", "#391085", "#9E1068"};
    private boolean autoScroll = false;//滚到底部后是否从头循环播放
    private boolean aiMode = false;//是否ai模式，此模式使用语音识别数据去滚动屏幕，而非自动播放
    private int scrollTarget = 0;//在ai模式下，滚动的目标位置
    private int highlightEnd = 0;//识别内容在串词中的结束位置，高亮到此处为止
    private int highlightCount = 0;//当前已高亮的字数，逐字递增
    private int silenceSeconds = 0;//静音计数，每2秒加一，超过30次自动停止识别
    private int matchedOffset = 0;//仅当识别的是一句话的时候更新，作为下一次匹配的起始位置
    private String content = "";//当前串词内容
    private ReverseLayout reverseLayout = null;//控制反转显示的布局
    /**
     * Holds every saved key as a string value; saveSetting rewrites the whole object to the file
     * on each change.
     */
    private JSONObject settings = null;

    // SDK 识别实例
    private AudioRecognizer recognizer = null;
    // Tip: 所有的 UI 操作都在 uithread 中进行。
    private Handler uiHandler = null;

    /**
     * 处理识别结果：在串词中匹配定位，然后滚屏并高亮
     */
    private void handleRecognizedText(String text, int type) {
        // The literal "reset" is a command sent by this class's own callers, not speech. It zeroes
        // all four positions, redraws the plain text and restarts the highlight timer so the gray
        // span begins again from 0.
        if (text.equals("reset"))//重置：回到开头并清除高亮
        {
            scrollTarget = 0;
            highlightEnd = 0;
            matchedOffset = 0;
            highlightCount = 0;
            scrollView.smoothScrollTo(0, 0);
            contentView.setText(content);
            startHighlight();
            return;
        }
        // A result that arrives while not listening never moves the text. While paused it stops
        // the recognizer; during the countdown the recognizer stays on for the play that follows.
        if (!listening) {
            if (!starting) {
                recognizer.stop();
            }
            return;
        }
        // The match only gates the result here (one character or none is ignored); its text is
        // used again below only for sentence results.
        String match = longestCommonSubstring(text, content);//第一步，在识别内容和串词之间匹配最长子串，少于两个字视为无效则返回
        if (match.length() < 2) {
            return;
        }
        // The new position assumes the recognized text was read straight on from the last
        // confirmed offset. Example: matchedOffset 10 and a 6-character result give end = 16.
        int start = matchedOffset;
        int end = start + text.length();
        highlightEnd = end;//如果不是一句话的识别，则以这个为准
        if (type == 2)//一句话的识别结果：用本地匹配的位置修正偏移
        {
            // The search starts at matchedOffset, so an earlier repeat of the same words in the
            // script is not matched.
            int index = content.indexOf(match, matchedOffset);
            // A match at index 0 is not used for correction, and neither is a miss (-1).
            if (index > 0)//index找到是大于0的
            {
                int endIndex = index + match.length();
                int offset = endIndex - highlightEnd;
                // Example: end 16, match found at 14 with length 5 gives endIndex 19 and offset 3,
                // so highlightEnd becomes 19. An offset of 2 or less, 10 or more, or a negative
                // one leaves highlightEnd at 16.
                if (offset > 2 && offset < 10)//只在偏移较小时修正
                {
                    highlightEnd = highlightEnd + offset;
                }
            }
            // Only sentence results (type 2) move the base offset. Partial results (type 1) are
            // all measured from the same offset, so a growing partial result extends end without
            // adding up.
            matchedOffset = highlightEnd;//更新匹配偏移位置
        }
        int scrollLine = contentView.getLayout().getLineForOffset(end);
        if (scrollLine >= 3)//第二步，滚屏，行号从0开始计算，所以3就是第4行
        {
            scrollLine = scrollLine - 1;
            scrollTarget = scrollLine * contentView.getLineHeight();
        }
        startHighlight();//第三步，高亮
        // Example: with 200 characters of content, an end of 198 or more pauses playback, because
        // listening is true at this point.
        if ((end + 2) >= content.length())//第四步，滚到页尾结束
        {
            toggleRecording();
        }
    }

    /**
     * 开始/暂停播放，都是走到这里执行
     */
    private void toggleRecording() {
        // Taps during the countdown are ignored, so a second tap cannot start a second countdown.
        if (starting) {
            return;
        }
        if (!listening) {
            // In AI mode the recognizer starts before the countdown. handleRecognizedText leaves
            // it running while starting is true, so speech during the countdown is not dropped.
            if (aiMode) {
                //ai模式时静音计数器从0计数，用来在长时间静音的时候自动关闭ai
                if (ContextCompat.checkSelfPermission(TcbActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(TcbActivity.this, "请先打开录音权限", Toast.LENGTH_SHORT).show();
                    // Without the permission, playback does not start; the user has to tap play
                    // again after granting it.
                    ActivityCompat.requestPermissions(TcbActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 403);
                    return;
                }
                silenceSeconds = 0;
                recognizer.start();
            }
            starting = true;
            findViewById(R.id.playbtn).setVisibility(View.GONE);
            // The countdown emits delaySeconds ticks one second apart, the first at once. With a
            // delay of 3 it shows 3S, 2S and 1S, and completion follows the last tick; only then
            // does listening become true.
            Observable.intervalRange(0L, delaySeconds, 0L, 1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<Long>() {
                        @Override
                        public void accept(Long t) throws Throwable {
                            countdownText.setText((delaySeconds - t) + "S");
                            countdownLayout.setVisibility(View.VISIBLE);
                        }
                    })
                    .doOnComplete(new Action() {
                        @Override
                        public void run() throws Throwable {
                            countdownLayout.setVisibility(View.GONE);
                            listening = true;
                            starting = false;
                        }
                    }).subscribe();
        } else {
            // Pausing takes effect at once, with no countdown, and shows the play button again.
            listening = false;
            if (aiMode) {
                recognizer.stop();
            }
            findViewById(R.id.playbtn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 创建颜色选择块
     */
    private View createColorSwatch(int color) {
        // A 20 dp square filled with the color; clicking it applies that color to the script text
        // and saves it.
        View view = new View(TcbActivity.this);
        int sizeInPixels = DensityUtils.dp2px(this, 20); // 20dp
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeInPixels, sizeInPixels);
        // This margin is 20 pixels, not dp, unlike the square's size.
        params.setMargins(20, 0, 0, 0); // left, top, right, bottom
        view.setLayoutParams(params);
        view.setBackgroundColor(color);
        // The color int is kept in the tag and saved as a decimal string. Opaque colors are
        // negative ints, e.g. #FFFFFF is -1, which Integer.parseInt reads back in onCreate.
        view.setTag(color); // 存储颜色以便稍后使用
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentView != null) {
                    contentView.setTextColor((int) view.getTag());
                    saveSetting("textcolor", String.valueOf((int) view.getTag()));
                }
            }
        });
        return view;
    }

    /**
     * Any read or parse failure leaves settings as an empty object, so onCreate restores nothing
     * and the defaults stay in place.
     */
    private void loadSettings() {
        settings = new JSONObject();
        try {
            // An empty file content is treated as "no settings" rather than parsed.
            String raw = FileStorage.read(this, "float_setting.json");
            if (!raw.isEmpty()) {
                settings = new JSONObject(raw);
            }
        } catch (Exception e) {
        }
    }

    private void bindListeners() {
        findViewById(R.id.close_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.set_view).setVisibility(View.GONE);
            }
        });

        // Switching to plain scroll mode stops the recognizer at once, even during playback; the
        // scroll timer then moves the text one pixel per tick.
        findViewById(R.id.tc_tc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aiMode = false;
                recognizer.stop();
                findViewById(R.id.tc_tc).setBackgroundResource(R.drawable.btn_selected);
                findViewById(R.id.ai_tc).setBackgroundResource(R.drawable.btn_all);
                saveSetting("tctype", "scroll");
            }
        });
        findViewById(R.id.ai_tc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AI mode is only entered once the microphone permission is granted; 403 is the
                // request code passed to the system.
                if (ContextCompat.checkSelfPermission(TcbActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(TcbActivity.this, "请先打开录音权限", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(TcbActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 403);
                    return;
                }
                aiMode = true;
                saveSetting("tctype", "ai");
                // Entering AI mode clears any earlier position and highlight, so recognition
                // starts matching from the top of the script.
                handleRecognizedText("reset", 0);
                // If playback is already running, the recognizer starts now; otherwise
                // toggleRecording starts it on the next play.
                if (listening) {
                    recognizer.start();
                }
                // Looping from the top is a scroll-mode feature, so it is turned off and its icon
                // reset.
                if (autoScroll) {
                    autoScroll = false;
                    ((ImageView) findViewById(R.id.autoscroll)).setImageResource(autoScroll ? R.mipmap.ic_float_pause : R.mipmap.ic_float_auto);
                }
                findViewById(R.id.ai_tc).setBackgroundResource(R.drawable.btn_selected);
                findViewById(R.id.tc_tc).setBackgroundResource(R.drawable.btn_all);

            }
        });

        // Both mirror buttons update the layout, swap which button looks selected and save "on" or
        // "off".
        findViewById(R.id.noreverse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reverseLayout.setReverse(false);
                findViewById(R.id.noreverse).setBackgroundResource(R.drawable.btn_selected);
                findViewById(R.id.reverse).setBackgroundResource(R.drawable.btn_all);
                saveSetting("reverse", "off");
            }
        });

        findViewById(R.id.reverse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reverseLayout.setReverse(true);
                findViewById(R.id.reverse).setBackgroundResource(R.drawable.btn_selected);
                findViewById(R.id.noreverse).setBackgroundResource(R.drawable.btn_all);
                saveSetting("reverse", "on");
            }
        });

        ((SeekBar) findViewById(R.id.txtsize)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value is applied as the text size in sp
                // (TextView.setTextSize(float)) and saved as a string.
                contentView.setTextSize(progress);
                ((TextView) findViewById(R.id.textsizelen)).setText(String.valueOf(progress));
                saveSetting("textsize", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ((SeekBar) findViewById(R.id.speed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A higher speed gives a shorter tick. Example: progress 76 gives 25 ms per tick,
                // and at one pixel per tick that is 40 px per second.
                scrollIntervalMs = 101 - progress;
                ((TextView) findViewById(R.id.speedlen)).setText(String.valueOf(progress));
                // The interval is fixed when the Observable is created, so the timer is rebuilt
                // for a new speed to take effect.
                startAutoScroll();
                saveSetting("speed", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The delay choice only affects the next countdown; one already running keeps its length.
        TextView delay3 = findViewById(R.id.delay3);
        TextView delay5 = findViewById(R.id.delay5);
        TextView delay10 = findViewById(R.id.delay10);
        delay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delaySeconds = 3;
                findViewById(R.id.delay3).setBackgroundResource(R.drawable.btn_selected);
                findViewById(R.id.delay5).setBackgroundResource(R.drawable.btn_all);
                findViewById(R.id.delay10).setBackgroundResource(R.drawable.btn_all);
                saveSetting("delay", "3");
            }
        });
        delay5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delaySeconds = 5;
                findViewById(R.id.delay5).setBackgroundResource(R.drawable.btn_selected);
                findViewById(R.id.delay3).setBackgroundResource(R.drawable.btn_all);
                findViewById(R.id.delay10).setBackgroundResource(R.drawable.btn_all);
                saveSetting("delay", "5");
            }
        });


        delay10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delaySeconds = 10;
                findViewById(R.id.delay10).setBackgroundResource(R.drawable.btn_selected);
                findViewById(R.id.delay5).setBackgroundResource(R.drawable.btn_all);
                findViewById(R.id.delay3).setBackgroundResource(R.drawable.btn_all);
                saveSetting("delay", "10");
            }
        });

    }

    /**
     * Expects an object with data.list, an array whose entries have a title and a content. Any
     * parse error, including one entry without a title, is caught below and the list gets no
     * adapter.
     */
    private void loadTcList() {
        String jsonString = FileStorage.read(this, "tclist.json");
        try {
            JSONObject mainObject = new JSONObject(jsonString);
            JSONObject dataObject = mainObject.getJSONObject("data");
            tcList = dataObject.getJSONArray("list");
            List<Map<String, String>> data = new ArrayList<>();

            for (int i = 0; i < tcList.length(); i++) {
                JSONObject obj = tcList.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("title", obj.getString("title"));
                data.add(map);
            }
            SimpleAdapter adapter = new SimpleAdapter(
                    this,
                    data,
                    R.layout.list_item,
                    new String[]{"title"},
                    new int[]{R.id.title}
            );
            tcListView.setAdapter(adapter);
            tcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The position is reset before content is replaced. The reset draws the
                        // old text, which the setText below then overwrites.
                        if (aiMode) {
                            handleRecognizedText("reset", 0);
                        } else {
                            scrollView.smoothScrollTo(0, 0);
                        }
                        JSONObject obj = tcList.getJSONObject(position);
                        // The content is trimmed so that matching offsets and the highlight start
                        // at the first visible character.
                        content = obj.getString("content").trim();
                        contentView.setText(content);
                        listPanel.setVisibility(View.GONE);
                        contentView.setVisibility(View.VISIBLE);
                        findViewById(R.id.playbtn).setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed put or write is silently dropped; the value still applies for this session but is
     * not restored next time.
     */
    private void saveSetting(String key, String value) {
        try {
            settings.put(key, value);
            FileStorage.write(this, "float_setting.json", settings.toString());
        } catch (Exception e) {
        }
    }

    /**
     * 启动静音计时器
     */
    private void startSilenceWatch() {
        // CompositeDisposable.remove also disposes the removed timer, so only one silence timer
        // runs at a time.
        if (silenceTimer != null) {
            disposables.remove(silenceTimer);//移除旧的计时器
        }
        // Ticks every 2 seconds, with the first at once, and runs for the life of the activity.
        silenceTimer = Observable.interval(0L, 2L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Throwable {
                        // Outside AI mode, a recognizer still running is stopped on the next tick,
                        // for example after switching modes.
                        if (!aiMode) {
                            //非ai模式下不需要识别，若仍在识别则停止
                            if (recognizer.isRunning()) {
                                recognizer.stop();
                            }
                        }
                        if (listening && aiMode) {
                            silenceSeconds++;
                            // silenceSeconds is reset by every message the uiHandler receives. If
                            // nothing arrives for 31 ticks (about 62 seconds of playback),
                            // recognition stops and playback pauses through toggleRecording.
                            if (silenceSeconds > 30) {
                                recognizer.stop();
                                Toast.makeText(TcbActivity.this, "长时间没识别到内容，已自动暂停", Toast.LENGTH_SHORT).show();
                                toggleRecording();
                            }
                        }
                    }
                });
        disposables.add(silenceTimer);
    }

    /**
     * 启动自动滚屏计时器，间隔由滑动条的速度值换算
     */
    private void startAutoScroll() {
        // Removing the old timer disposes it, so a speed change never leaves two scroll timers
        // running.
        if (scrollTimer != null) {
            disposables.remove(scrollTimer);
        }
        // The period is read once here, which is why the speed listener calls this method again.
        scrollTimer = Observable.interval(0L, scrollIntervalMs, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Throwable {
                        if (scrollView != null && listening) {
                            int currentScrollY = scrollView.getScrollY();
                            if (!aiMode) //非ai模式：每次滚动1像素
                            {
                                // Scroll mode moves one pixel per tick until the scroll position
                                // reaches the measured text height.
                                if (currentScrollY < contentView.getMeasuredHeight()) {
                                    scrollView.smoothScrollTo(0, currentScrollY + 1);
                                } else if (autoScroll) {
                                    Toast.makeText(TcbActivity.this, "即将从头开始播放", Toast.LENGTH_SHORT).show();
                                    scrollView.smoothScrollTo(0, 0);
                                    toggleRecording();
                                    toggleRecording();
                                }
                            } else {
                                // AI mode chases scrollTarget, moving faster when it is far away.
                                // Example: 350 px behind gives inc = 3, so 4 px per tick; under
                                // 100 px it moves 1 px per tick. Once at or past the target it
                                // waits.
                                if (currentScrollY < contentView.getMeasuredHeight() && currentScrollY < scrollTarget) {
                                    int offset = scrollTarget - currentScrollY;
                                    int inc = offset < 100 ? 0 : offset / 100;  // 距离目标越远滚得越快
                                    scrollView.smoothScrollTo(0, currentScrollY + inc + 1);
                                } else if (currentScrollY >= contentView.getMeasuredHeight()) {
                                    toggleRecording();
                                }
                            }
                        }
                    }
                });
        disposables.add(scrollTimer);
    }

    /**
     * 启动逐字高亮计时器
     */
    private void startHighlight() {
        // Restarting replaces the old highlight timer; each recognition result calls this method.
        if (highlightTimer != null) {
            disposables.remove(highlightTimer);
        }
        highlightTimer = Observable.interval(0L, 60L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Throwable {
                        // Each 60 ms tick grays one more character until highlightCount passes
                        // highlightEnd. Example: count 10 and end 19 take 10 ticks (about 600 ms)
                        // to catch up, after which ticks do nothing.
                        if (highlightCount <= highlightEnd) {
                            highlightCount++;
                            Log.i("standopen", String.valueOf(highlightCount));
                            // The span is rebuilt over the whole content each tick, so the gray
                            // part always starts at character 0.
                            SpannableString spannableString = new SpannableString(content);
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GRAY);
                            // The end is capped below content.length() so the span never runs past
                            // the text, and at 0 for empty content.
                            spannableString.setSpan(colorSpan, 0, highlightCount >= content.length() ? Math.max(0, content.length() - 1) : highlightCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            contentView.setText(spannableString);
                        }
                    }
                });
        disposables.add(highlightTimer);
    }

    /**
     * 识别出的字符串和总内容字符串对比取出两者之间的最长子串
     */
    public String longestCommonSubstring(String str1, String str2) {
        // Dynamic programming over every pair of positions: dp[i][j] is the length of the common
        // run ending at str1[i-1] and str2[j-1]. Time and memory grow with len1 * len2, and here
        // str2 is the whole script.
        int len1 = str1.length();
        int len2 = str2.length();
        int maxLen = 0;
        int endIndex = 0;
        int[][] dp = new int[len1 + 1][len2 + 1];
        for (int i = 1; i <= len1; i++) {
            for (int j = 1; j <= len2; j++) {
                if (str1.charAt(i - 1) == str2.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1] + 1;
                    // Strict greater-than keeps the earliest longest run found in str1 when two
                    // runs tie.
                    if (dp[i][j] > maxLen) {
                        maxLen = dp[i][j];
                        endIndex = i;
                    }
                }
            }
        }
        // With no common character, maxLen and endIndex stay 0 and the result is "". Example:
        // "今天天气" and "明天天气好" give "天天气".
        return str1.substring(endIndex - maxLen, endIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, so this call stays ahead of
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tcb);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The mirror layout is looked up first, because the mirror buttons and the settings
        // restore below call it.
        reverseLayout = this.findViewById(R.id.xxx);
        LinearLayout parentLayout = findViewById(R.id.colour);
        // One swatch per entry in colors is appended to the color row, in array order.
        for (String hex : colors) {
            parentLayout.addView(createColorSwatch(Color.parseColor(hex)));
        }
        // The screen stays on while the script is shown; onDestroy clears this flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The script comes from the launching intent; the displayed text is trimmed below.
        content = this.getIntent().getStringExtra("content");
        settingsPanel = findViewById(R.id.set_view);
        scrollView = findViewById(R.id.scrollview);
        countdownLayout = findViewById(R.id.layout_wg);
        // Alpha is on a 0 to 255 scale, so the settings panel is nearly opaque and the countdown
        // overlay a little more see-through.
        settingsPanel.getBackground().setAlpha(240);
        countdownLayout.getBackground().setAlpha(200);
        contentView = findViewById(R.id.my_text_view);
        countdownText = findViewById(R.id.count_down_tex);
        listPanel = findViewById(R.id.list);
        tcListView = findViewById(R.id.tclist);
        contentView.setText(content.trim());
        // 各种绑定
        findViewById(R.id.setbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsPanel.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The orientation buttons only request landscape or portrait and swap their backgrounds;
        // the choice is not saved.
        findViewById(R.id.hporientation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                findViewById(R.id.hporientation).setBackgroundResource(R.drawable.btn_all);
                findViewById(R.id.vporientation).setBackgroundColor(Color.TRANSPARENT);
            }
        });
        findViewById(R.id.vporientation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                findViewById(R.id.vporientation).setBackgroundResource(R.drawable.btn_all);
                findViewById(R.id.hporientation).setBackgroundColor(Color.TRANSPARENT);
            }
        });
        // The stop button, a tap on the text and the play button all go through toggleRecording,
        // so they share the countdown and pause rules.
        findViewById(R.id.stop_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        findViewById(R.id.playbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        // In AI mode this button sends the text back to the top and clears the highlight; in
        // scroll mode it switches looping at the bottom.
        findViewById(R.id.autoscroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aiMode) {
                    handleRecognizedText("reset", 0);
                } else {
                    autoScroll = !autoScroll;
                    ((ImageView) findViewById(R.id.autoscroll)).setImageResource(autoScroll ? R.mipmap.ic_float_pause : R.mipmap.ic_float_auto);
                }
            }
        });

        findViewById(R.id.toclist).setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                // Opening or closing the list pauses playback first. After this step listening is
                // false in every case, so the play icon is set.
                if (listening) {
                    toggleRecording();
                }
                ((ImageView) findViewById(R.id.playbtn)).setImageResource(listening ? R.mipmap.ic_stop : R.mipmap.ic_play);
                if (listPanel.getVisibility() == View.GONE) {
                    listPanel.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                    findViewById(R.id.playbtn).setVisibility(View.GONE);

                } else {
                    listPanel.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                    findViewById(R.id.playbtn).setVisibility(View.VISIBLE);
                }
            }
        });
        // The recognizer is created before bindListeners and the setListener call below, both of
        // which use it.
        recognizer = new AudioRecognizer(this);
        bindListeners();
        loadTcList();
        // The composite must exist before startAutoScroll and before the settings restore, where
        // setProgress can fire the speed listener, which adds a timer to it.
        disposables = new CompositeDisposable();


        startAutoScroll();
        // Recognition callbacks post here so that handleRecognizedText and all view changes run on
        // the main thread.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 在这里做 UI 操作。
                silenceSeconds = 0;//收到识别结果，静音计数置零，重新从0开始计算静音时间

                // msg.what carries the result type: 1 for results posted from b and 2 for those
                // posted from d, and only 2 moves matchedOffset.
                handleRecognizedText(msg.obj.toString(), msg.what);
            }
        };

        // Tip: 监听语音实时识别结果，并通知重绘 UI。
        recognizer.setListener(new com.tencent.aai.e.a() {
            @Override
            public void a(com.tencent.aai.g.b_2 request, String message) {
                // Tip: 返回识别结果，这里仅仅是把返回结果打印在控制台。
                Log.i("standopen", "onSuccess" + message);

            }

            // Posts result.b() to the main thread as type 1 whenever result is non-null.
            @Override
            public void b(com.tencent.aai.g.b_2 request, com.tencent.aai.g.c_2 result, int serialNum) {
                if (result != null) {
                    Log.i("standopen", "onSliceSuccess" + result.b());
                    // 实时传回识别结果, 并通过 UI 进行呈现。
                    Message msg = new Message();
                    msg.obj = result.b();
                    msg.what = 1;
                    uiHandler.sendMessage(msg);

                }
            }

            // Posts result.b() as type 2, the kind handleRecognizedText uses to correct and
            // advance matchedOffset.
            @Override
            public void d(com.tencent.aai.g.b_2 request, com.tencent.aai.g.c_2 result, int serialNum) {
                if (result != null) {
                    Log.i("standopen", "onSegmentSuccess" + result.b());
                    // 实时传回识别结果, 并通过 UI 进行呈现。
                    Message msg = new Message();
                    msg.obj = result.b();
                    msg.what = 2;
                    uiHandler.sendMessage(msg);
                }
            }

            // Failures are only logged: playback keeps running and the silence timer eventually
            // pauses it if no results arrive.
            @Override
            public void c(com.tencent.aai.g.b_2 request, com.tencent.aai.d.a clientException, com.tencent.aai.d.c_2 serverException, String message) {
                // Tip: 识别失败，仅打印日志。
                Log.i("standopen", "onFailure" + message + (clientException != null ? clientException.getMessage() : serverException));
            }
        });
        // The silence timer is started once here and runs until onDestroy disposes it.
        startSilenceWatch();
        // Settings are read after every listener is bound, so restoring a SeekBar's progress also
        // runs its listener.
        loadSettings();


        // One try covers every key, so a value that fails to parse stops the restore of the keys
        // after it.
        try {
            // setProgress fires the speed listener when the value changes, which saves the same
            // value again and rebuilds the scroll timer with the restored interval.
            if (settings.has("speed")) {
                int speed = Integer.parseInt(settings.getString("speed"));
                scrollIntervalMs = 101 - speed;
                ((SeekBar) this.findViewById(R.id.speed)).setProgress(speed);
            }
            if (settings.has("textsize")) {
                int textSize = Integer.parseInt(settings.getString("textsize"));
                contentView.setTextSize(textSize);
                ((SeekBar) this.findViewById(R.id.txtsize)).setProgress(textSize);
            }
            // The color is stored as the decimal string of a signed int (see createColorSwatch),
            // so parseInt reads it back directly.
            if (settings.has("textcolor")) {
                int textcolor = Integer.parseInt(settings.getString("textcolor"));
                contentView.setTextColor(textcolor);
            }
            if (settings.has("delay")) {
                delaySeconds = Integer.parseInt(settings.getString("delay"));
                findViewById(R.id.delay10).setBackgroundResource(delaySeconds == 10 ? R.drawable.btn_selected : R.drawable.btn_all);
                findViewById(R.id.delay5).setBackgroundResource(delaySeconds == 5 ? R.drawable.btn_selected : R.drawable.btn_all);
                findViewById(R.id.delay3).setBackgroundResource(delaySeconds == 3 ? R.drawable.btn_selected : R.drawable.btn_all);
            }
            // A saved AI mode only sets the flag and button look; the recognizer is not started
            // until play is pressed.
            if (settings.has("tctype")) {
                String tctype = settings.getString("tctype");
                findViewById(R.id.ai_tc).setBackgroundResource(tctype.equals("ai") ? R.drawable.btn_selected : R.drawable.btn_all);
                findViewById(R.id.tc_tc).setBackgroundResource(tctype.equals("scroll") ? R.drawable.btn_selected : R.drawable.btn_all);
                findViewById(R.id.ai_tc).setTag(tctype.equals("ai"));
                if (tctype.equals("ai")) {
                    aiMode = true;
                }
            }
            // Only "on" mirrors the layout; the default is left in place otherwise, while both
            // buttons take their look from the saved value.
            if (settings.has("reverse")) {
                String reverse = settings.getString("reverse");
                if (reverse.equals("on")) {
                    reverseLayout.setReverse(true);
                }
                findViewById(R.id.reverse).setBackgroundResource(reverse.equals("on") ? R.drawable.btn_selected : R.drawable.btn_all);
                findViewById(R.id.noreverse).setBackgroundResource(reverse.equals("off") ? R.drawable.btn_selected : R.drawable.btn_all);
            }
        } catch (Exception e) {

        }


    }

    @Override
    protected void onDestroy() {
        // aiMode is cleared before the timers are disposed, so a tick already on its way no longer
        // drives the recognizer in AI mode.
        aiMode = false;
        // Disposing the composite stops the scroll, highlight and silence timers together.
        disposables.dispose();
        if (recognizer != null) {
            recognizer.release();
        }
        Window window = getWindow();
        // Clears the keep-screen-on flag set in onCreate.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

}
