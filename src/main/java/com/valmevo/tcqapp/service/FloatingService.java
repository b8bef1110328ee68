/*
 * Shows a scrolling script as a floating overlay window from a started service: onStartCommand
 * takes the script text and a camera flag from the intent, and showOverlay inflates the panel and
 * adds it to the WindowManager. Playback runs on three RxJava intervals that share the playing and
 * aiMode flags: one scrolls the text, one grows a light-gray highlight over the script, and one
 * checks every two seconds whether speech recognition should be stopped. In plain mode the text
 * moves one pixel per tick at a rate set by the speed seekbar. In AI mode the recognizer's result
 * strings reach a main-looper Handler, are matched against the script by longest common substring
 * in handleResult, and move the highlight and scroll targets. Every start passes through
 * toggleListening's countdown, and user choices are saved as strings in a JSON settings file that
 * is read back while the view is built.
 */
package com.valmevo.tcqapp.service;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmevo.tcqapp.MainActivity;
import com.valmevo.tcqapp.R;
import com.valmevo.tcqapp.TcqApplication;
import com.valmevo.tcqapp.util.AppLauncher;
import com.valmevo.tcqapp.util.AudioRecognizer;
import com.valmevo.tcqapp.util.FileStorage;
import com.valmevo.tcqapp.util.DensityUtils;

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

public class FloatingService extends Service {
    /**
     * Tag used only by showOverlay's log lines; the other log calls use their own literal tag.
     */
    public static String logTag = "standopen_log";

    /**
     * Holds the scroll, typing and idle-check subscriptions so the back button can dispose them
     * with one clear(); it is created in buildOverlayView before startAutoScroll, which adds to
     * it.
     */
    private CompositeDisposable disposables;

    /**
     * These views are found in buildOverlayView, and the back button sets several of them back to
     * null.
     */
    private View rootView = null;
    private RelativeLayout panel = null;
    private LinearLayout contentPanel = null;
    /**
     * Stays null until showOverlay adds the window; a non-null value makes showOverlay return at
     * once, and the back button nulls it so a later start builds a fresh overlay.
     */
    private WindowManager windowManager = null;
    /**
     * Live layout of the overlay window: touch moves, resizing, rotation, minimizing and
     * togglePanel all edit it and push it with updateViewLayout.
     */
    private WindowManager.LayoutParams windowParams = null;
    private TextView textView = null;
    private ScrollView scrollView = null;
    private ListView tcListView;
    private LinearLayout listLayout;
    /**
     * Entries parsed from tclist.json; clicking list row i loads entry i's "content" as the
     * script.
     */
    private JSONArray tcList;
    /**
     * Counts two-second idle-check ticks while playing in AI mode; the handler zeroes it on every
     * recognizer result, and above 30 (about a minute of silence) playback pauses.
     */
    private int idleCount = 0;
    /**
     * Period in milliseconds of the scroll tick, set to 101 minus the speed progress; at the
     * default 25 ms plain mode moves 40 pixels per second.
     */
    private int scrollInterval = 25;
    /**
     * Each of these is removed from the composite, which disposes it, before its start method
     * subscribes a replacement.
     */
    private Disposable scrollDisposable;
    private Disposable typeDisposable;
    private Disposable checkDisposable;

    /**
     * Set to true only by the handler's message 100 at the end of the countdown; scroll ticks do
     * nothing while it is false.
     */
    private boolean playing = false;
    /**
     * Chosen on each ACTION_DOWN from whether the touch hit drag_layout: true makes moves resize
     * the panel, false makes them move the whole window.
     */
    private boolean dragging = false;
    /**
     * Degrees applied to panel and contentPanel, cycling through 0, 90, 180 and 270 with the
     * rotate button; resizing and the drag hit-test branch on it.
     */
    private float rotation = 0;
    private RelativeLayout countdownPanel = null;
    private TextView countdownText = null;
    /**
     * True while the countdown runs: toggleListening ignores calls then, and handleResult leaves
     * the recognizer running instead of stopping it.
     */
    private boolean starting = false;
    /**
     * Countdown length in seconds; the buttons set 3, 5 or 10, and a saved "delay" value is
     * applied at build time.
     */
    private int delaySeconds = 3;
    private ImageView minimizeIcon = null;
    /**
     * In plain mode, whether reaching the end of the text scrolls back to the top and starts a new
     * countdown; switching to AI mode turns it off.
     */
    private boolean autoScroll = false;
    /**
     * Each entry becomes one color swatch, in this order, via Color.parseColor.
     */
    String[] colors = new String[]{"#FFFFFF", "#000000", "#FF0000", "#FF5C11", "#FFBD0F", "#F2FF18", "#44FE15", "#1890FF", "#13C2C2", "#391085", "#9E1068"};
    /**
     * The script being shown; set from the intent extra or a list selection, matched by
     * handleResult and highlighted by startTyping.
     */
    String content = "";
    /**
     * Switches scroll ticks from steady scrolling to following the recognized position;
     * toggleListening reloads it from the auto_tc tag before each start or stop.
     */
    private boolean aiMode = false;
    /**
     * Scroll y in pixels that AI-mode ticks move toward, set from the line of the latest match.
     */
    private int scrollTarget = 0;
    /**
     * Character count the gray highlight grows toward.
     */
    private int typeTarget = 0;
    /**
     * Number of leading characters currently drawn gray; a typing tick never leaves it above the
     * script length.
     */
    private int typedCount = 0;
    /**
     * Script position confirmed by what-2 results; it is the base for the next offset and where
     * the indexOf search starts.
     */
    private int matchOffset = 0;

    private AudioRecognizer speechSession = null;

    /**
     * Bound to the main looper so recognizer callbacks and the countdown's completion touch views
     * on the UI thread; what 100 ends the countdown and any other value carries a result string.
     */
    private Handler handler = null;
    /**
     * Taken from the is_camera extra; when true the record icon is hidden.
     */
    private boolean fromCamera = false;
    /**
     * Loaded in buildOverlayView; every saveSetting puts one string value and rewrites the whole
     * object to the file.
     */
    private JSONObject settings = null;

    /**
     * Returns null, so clients cannot bind; the overlay works only as a started service, and AI
     * mode is cleared.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        aiMode = false;
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // speechSession is only created when the overlay is built, which needs overlay permission,
        // so it can still be null here.
        aiMode = false;
        if (speechSession != null) {
            speechSession.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(final Intent intent) {
        super.onRebind(intent);
        aiMode = false;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent can be null when the system restarts the service; content and fromCamera then
        // keep their earlier values.
        if (intent != null) {
            // A missing extra leaves content null.
            content = intent.getStringExtra("content");
            fromCamera = intent.getBooleanExtra("is_camera", false);
        }
        aiMode = false;
        // If the overlay is already up, showOverlay returns early, so only the fields change; the
        // displayed text is set in buildOverlayView and on list clicks.
        showOverlay();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Same cleanup as onDestroy: AI mode off and the recognizer stopped if it exists.
        aiMode = false;
        if (speechSession != null) {
            speechSession.stop();
        }
        return super.onUnbind(intent);
    }

    /**
     * Inflates the overlay, sizes it from the screen metrics, wires every listener, creates the
     * recognizer and handler, starts the scroll and idle intervals, then applies saved settings;
     * showOverlay ignores the returned view and uses rootView.
     */
    private View buildOverlayView() {
        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        // Inflated with no parent; the panel sizes below are set directly on each child's
        // RelativeLayout params.
        rootView = LayoutInflater.from(this).inflate(R.layout.layout_overlay, null);
        listLayout = rootView.findViewById(R.id.list_layout);
        tcListView = rootView.findViewById(R.id.list);
        // Needs tcListView and listLayout, which are found just above.
        loadTcList();
        panel = rootView.findViewById(R.id.panel);
        contentPanel = rootView.findViewById(R.id.content_panel);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        // Panel is 20 pixels narrower than the screen and 1.3 times the screen width tall; on a
        // 1080-pixel-wide screen that is 1060 by 1404.
        layoutParams.width = outMetrics.widthPixels - 20;
        layoutParams.height = (int) (outMetrics.widthPixels * 1.3);
        panel.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentPanel.getLayoutParams();
        contentParams.width = outMetrics.widthPixels - 20;
        // The settings panel starts as a square 20 pixels narrower than the screen, 1060 by 1060
        // on a 1080-pixel screen.
        contentParams.height = outMetrics.widthPixels - 20;
        contentPanel.setLayoutParams(contentParams);

        LinearLayout colorSelector = rootView.findViewById(R.id.color_selector);

        // One 20 dp swatch per entry; clicking it recolors the script text.
        for (String color : colors) {
            colorSelector.addView(createColorSwatch(Color.parseColor(color)));
        }

        scrollView = rootView.findViewById(R.id.tc_scroll);
        // Default backgrounds are 35 out of 255 opaque; a saved "alpha" setting overrides the top
        // and content panels further down.
        rootView.findViewById(R.id.top_panel).getBackground().setAlpha(35);
        rootView.findViewById(R.id.content_panel).getBackground().setAlpha(35);
        rootView.findViewById(R.id.countdown_panel).getBackground().setAlpha(200);

        countdownPanel = rootView.findViewById(R.id.countdown_panel);
        textView = rootView.findViewById(R.id.tc_text);
        textView.setText(content);

        // Hides the record icon without freeing its layout space, since INVISIBLE keeps the view's
        // size.
        if (fromCamera) {
            rootView.findViewById(R.id.record_icon).setVisibility(View.INVISIBLE);
        }

        LinearLayout layoutApps = rootView.findViewById(R.id.layout_apps);
        // Icons and package strings are paired by index; the loop runs over appIcons.length, so
        // appPKGS must have at least that many entries.
        int[] appIcons = new int[]{R.mipmap.ic_wechat, R.mipmap.ic_douyin, R.mipmap.ic_kuaishou, R.mipmap.ic_taobao, R.mipmap.ic_huoshan, R.mipmap.ic_meitu, R.mipmap.ic_rixiang, R.mipmap.ic_wuta};
        String[] appPKGS = new String[]{"com.tencent.mm", "com.ss.android.ugc.aweme", "com.smile.gifmaker", "com.taobao.live", "com.lemon.lv", "com.mt.mtxx.mtxx", "com.gorgeous.lite", "com.benqu.wuta"};

        for (int index = 0; index < appIcons.length; index++) {
            layoutApps.addView(createAppIcon(appIcons[index], appPKGS[index]));
        }
        countdownText = rootView.findViewById(R.id.tv_countdown);
        minimizeIcon = rootView.findViewById(R.id.minimize_icon);

        // The click listeners refer to speechSession and handler only when clicked, so wiring them
        // before those are created works.
        bindControls();

        speechSession = new AudioRecognizer(this);
        // The Handler is created before the listener that posts to it, and before any countdown
        // can complete.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // 100 is posted by the countdown's completion: it hides the countdown, marks
                    // playback running and shows the stop icon.
                    if (msg.what == 100) {
                        countdownPanel.setVisibility(View.GONE);
                        playing = true;
                        starting = false;
                        rootView.findViewById(R.id.top_mask).setVisibility(View.GONE);
                        ((ImageView) rootView.findViewById(R.id.middle_play)).setImageResource(playing ? R.mipmap.ic_stop : R.mipmap.ic_play);
                    } else {
                        // Any arriving result counts as activity for the idle check, even one
                        // handleResult then ignores.
                        idleCount = 0;
                        // msg.what is 1 or 2 from the listener and becomes handleResult's flag;
                        // any exception is swallowed so a bad message does not end the service.
                        handleResult(msg.obj.toString(), msg.what);
                    }
                } catch (Exception e) {
                }
            }
        };

        // Overrides b and d post the string from result.b() to the handler with what 1 and what 2,
        // and only what 2 advances matchOffset in handleResult; a and c only log.
        speechSession.setListener(new com.tencent.aai.e.a() {
            @Override
            public void a(com.tencent.aai.g.b_2 request, String message) {
                Log.i("standopen", "onSuccess" + message);
            }

            @Override
            public void b(com.tencent.aai.g.b_2 request, com.tencent.aai.g.c_2 result, int index) {
                if (result != null) {
                    Log.i("standopen", "onSliceSuccess" + result.b());
                    // A new Message per result; sendMessage queues it for the main-looper handler.
                    Message msg = new Message();
                    msg.obj = result.b();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void c(com.tencent.aai.g.b_2 request, com.tencent.aai.d.a clientError, com.tencent.aai.d.c_2 serverError, String message) {
                Log.i("standopen", "onFailure" + message + (clientError != null ? clientError.getMessage() : serverError));
            }

            @Override
            public void d(com.tencent.aai.g.b_2 request, com.tencent.aai.g.c_2 result, int index) {
                if (result != null) {
                    Log.i("standopen", "onSegmentSuccess" + result.b());
                    Message msg = new Message();
                    msg.obj = result.b();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        });

        // One listener on the whole root handles both moving the window and resizing the panel.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // The mode is fixed once per gesture, so a drag that leaves drag_layout
                        // keeps resizing.
                        dragging = isPointInDragLayout((int) event.getRawX(), (int) event.getRawY());
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The panel's RelativeLayout params hold the size; the window params are
                        // then matched to them.
                        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
                        if (dragging) {
                            // resize the panel, taking its current rotation into account
                            float x = lastTouchX - event.getRawX();
                            // At rotation 0, moving the finger left makes x positive and widens
                            // the panel, and moving down grows its height; for example x of 10
                            // takes width 1060 to 1070 if leftMargin plus 1070 stays under the
                            // screen width.
                            float y = event.getRawY() - lastTouchY;
                            // Turned upside down, the panel's edges are mirrored, so both deltas
                            // are subtracted instead of added.
                            if (rotation == 180) {
                                if (panelParams.leftMargin + panelParams.width - (int) x < outMetrics.widthPixels) {
                                    panelParams.width -= (int) x;
                                }
                                if ((panelParams.topMargin + panelParams.height - (int) y) < outMetrics.heightPixels * 0.7) {
                                    // Height never drops below 500 pixels, and the bottom edge
                                    // must stay within 70 percent of the screen height.
                                    panelParams.height = Math.max(panelParams.height - (int) y, 500);
                                }
                                windowParams.height = panelParams.height;
                                windowParams.width = panelParams.width;
                            } else if (rotation == 90) {
                                // At 90 or 270 degrees the panel's height runs across the screen,
                                // so a horizontal drag changes only the height and the window
                                // takes the swapped width and height.
                                if (panelParams.leftMargin + panelParams.height + (int) x < outMetrics.widthPixels) {
                                    panelParams.height = Math.max(panelParams.height + (int) x, 500);
                                }
                                windowParams.height = panelParams.width;
                                windowParams.width = panelParams.height;
                            } else if (rotation == 270) {
                                if (panelParams.leftMargin + panelParams.height - (int) x < outMetrics.widthPixels) {
                                    panelParams.height = Math.max(panelParams.height - (int) x, 500);
                                }
                                windowParams.height = panelParams.width;
                                windowParams.width = panelParams.height;
                            } else {
                                if (panelParams.leftMargin + panelParams.width + (int) x < outMetrics.widthPixels) {
                                    panelParams.width += (int) x;
                                }
                                if ((panelParams.topMargin + panelParams.height + (int) y) < outMetrics.heightPixels * 0.7) {
                                    panelParams.height = Math.max(panelParams.height + (int) y, 500);
                                }
                                windowParams.height = panelParams.height;
                                windowParams.width = panelParams.width;
                            }
                            // The window is resized first, then the panel is asked to lay out at
                            // its new size.
                            windowManager.updateViewLayout(rootView, windowParams);
                            panel.requestLayout();
                        } else {
                            // Outside drag_layout the window itself follows the finger by the raw
                            // screen delta.
                            float x = event.getRawX() - lastTouchX;
                            float y = event.getRawY() - lastTouchY;
                            windowParams.x = windowParams.x + (int) x;
                            windowParams.y = windowParams.y + (int) y;
                            windowManager.updateViewLayout(rootView, windowParams);
                        }
                        // The next move event's delta is measured from here.
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Cleared when the finger lifts; each ACTION_DOWN sets them again.
                        lastTouchX = 0;
                        lastTouchY = 0;
                        dragging = false;
                        break;
                }

                // Every touch on the root is consumed.
                return true;
            }
        });

        bindListeners();
        disposables = new CompositeDisposable();
        startAutoScroll();
        startIdleCheck();
        loadSettings();

        try {
            // Values are stored as strings; one try block covers them all, so a failing key skips
            // the rest in the order speed, textsize, textcolor, delay, tctype, alpha.
            if (settings.has("speed")) {
                int inSpeed = Integer.parseInt(settings.getString("speed"));
                // setProgress fires the speed listener when the value changes, which restarts the
                // scroll interval with this period and saves the value again.
                scrollInterval = 101 - inSpeed;
                ((SeekBar) rootView.findViewById(R.id.speed_seeker)).setProgress(inSpeed);
            }
            if (settings.has("textsize")) {
                int inTextSize = Integer.parseInt(settings.getString("textsize"));
                // The text size seekbar's listener also fires on setProgress and sets the same
                // size.
                textView.setTextSize(inTextSize);
                ((SeekBar) rootView.findViewById(R.id.textsize_seekbar)).setProgress(inTextSize);
            }
            if (settings.has("textcolor")) {
                int inTextcolor = Integer.parseInt(settings.getString("textcolor"));
                // Saved as a signed int from the swatch tag: "#FFFFFF" parses to 0xFFFFFFFF and is
                // stored as "-1".
                textView.setTextColor(inTextcolor);
            }
            if (settings.has("delay")) {
                delaySeconds = Integer.parseInt(settings.getString("delay"));
                // Only the button matching the saved delay gets the selected background.
                rootView.findViewById(R.id.delay_10).setBackgroundResource(delaySeconds == 10 ? R.drawable.btn_selected : R.drawable.btn_all);
                rootView.findViewById(R.id.delay_5).setBackgroundResource(delaySeconds == 5 ? R.drawable.btn_selected : R.drawable.btn_all);
                rootView.findViewById(R.id.delay_3).setBackgroundResource(delaySeconds == 3 ? R.drawable.btn_selected : R.drawable.btn_all);
            }
            if (settings.has("tctype")) {
                String inType = settings.getString("tctype");
                rootView.findViewById(R.id.auto_tc).setBackgroundResource(inType.equals("ai") ? R.drawable.btn_selected : R.drawable.btn_all);
                rootView.findViewById(R.id.simple_tc).setBackgroundResource(inType.equals("scroll") ? R.drawable.btn_selected : R.drawable.btn_all);
                // This tag, not the aiMode field, is what toggleListening reads to decide the
                // mode.
                rootView.findViewById(R.id.auto_tc).setTag(inType.equals("ai"));
                if (inType.equals("ai")) {
                    aiMode = true;
                }
            }
            if (settings.has("alpha")) {
                int inAlpha = Integer.parseInt(settings.getString("alpha"));
                // Percent to the 0 to 255 alpha range with integer division, so 50 gives 127.
                rootView.findViewById(R.id.top_panel).getBackground().setAlpha(inAlpha * 255 / 100);
                rootView.findViewById(R.id.content_panel).getBackground().setAlpha(inAlpha * 255 / 100);
                ((TextView) rootView.findViewById(R.id.tv_alpha)).setText(String.valueOf(inAlpha));
                ((SeekBar) rootView.findViewById(R.id.alpha_seekbar)).setProgress(inAlpha);
            }
        } catch (Exception e) {
        }

        return rootView;
    }

    /**
     * Last raw touch position, used to compute each move's delta.
     */
    float lastTouchX = 0;
    float lastTouchY = 0;


    /**
     * Builds a 40 dp icon with a 15 dp right margin, storing the package name in its tag; a click
     * passes that tag to AppLauncher.launch and then flips image_package between shown and gone.
     */
    private ImageView createAppIcon(int appIcon, String appPKG) {
        ImageView appIconView = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DensityUtils.dp2px(this, 40), DensityUtils.dp2px(this, 40));
        iconParams.setMargins(0, 0, DensityUtils.dp2px(this, 15), 0);
        appIconView.setImageResource(appIcon);
        appIconView.setTag(appPKG);
        appIconView.setLayoutParams(iconParams);
        appIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pkg = (String) v.getTag();
                AppLauncher.launch(FloatingService.this, pkg);
                View packageView = rootView.findViewById(R.id.image_package);
                packageView.setVisibility(packageView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        return appIconView;
    }

    /**
     * Builds the screen rectangle of drag_layout from its reported on-screen location and tests
     * the raw touch point against it.
     */
    private boolean isPointInDragLayout(int x, int y) {
        RelativeLayout dragLayout = rootView.findViewById(R.id.drag_layout);
        int[] location = new int[2];
        dragLayout.getLocationOnScreen(location);
        int dragWidth = dragLayout.getWidth();
        int dragHeight = dragLayout.getHeight();

        Rect dragRect = new Rect(location[0], location[1], location[0] + dragWidth, location[1] + dragHeight);
        // The code treats the reported location as a different corner at each rotation: at 180 the
        // rectangle reaches up and left from it, and at 90 and 270 width and height are swapped.
        if (rotation == 180) {
            dragRect = new Rect(location[0] - dragWidth, location[1] - dragHeight, location[0], location[1]);
        } else if (rotation == 90) {
            dragRect = new Rect(location[0] - dragHeight, location[1], location[0], location[1] + dragWidth);
        } else if (rotation == 270) {
            dragRect = new Rect(location[0], location[1] - dragWidth, location[0] + dragHeight, location[1]);
        }
        Log.i("standopen", location[0] + "|" + location[1] + "|" + x + "|" + y);
        return dragRect.contains(x, y);
    }

    /**
     * Wires the mode buttons, seekbars, close button and delay buttons; it runs before saved
     * settings are applied, so the setProgress calls there reach these listeners.
     */
    private void bindListeners() {
        rootView.findViewById(R.id.simple_tc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain mode: AI off, recognizer stopped, tag cleared so toggleListening stays in
                // plain mode, choice saved.
                aiMode = false;
                speechSession.stop();
                rootView.findViewById(R.id.simple_tc).setBackgroundResource(R.drawable.btn_selected);
                rootView.findViewById(R.id.auto_tc).setBackgroundResource(R.drawable.btn_all);
                rootView.findViewById(R.id.auto_tc).setTag(false);
                saveSetting("tctype", "scroll");
            }
        });

        rootView.findViewById(R.id.auto_tc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without RECORD_AUDIO, a toast is shown, the settings panel toggled and the
                // permission requested; aiMode is left as it was.
                if (ContextCompat.checkSelfPermission(FloatingService.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(FloatingService.this, "请先打开录音权限", Toast.LENGTH_SHORT).show();
                    togglePanel();
                    // A service cannot request permissions itself, so the request goes through the
                    // activity TcqApplication reports as current, with request code 403.
                    ActivityCompat.requestPermissions(((TcqApplication) getApplication()).getCurrentActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 403);
                } else {
                    aiMode = true;
                    // Clears targets, highlight and scroll position before AI mode takes over.
                    handleResult("reset", 0);
                    // toggleListening while playing stops playback; the user starts again in the
                    // new mode.
                    if (playing) {
                        toggleListening();
                    }
                    // The restart-from-top loop belongs to plain mode only.
                    if (autoScroll) {
                        autoScroll = false;
                        ((ImageView) rootView.findViewById(R.id.img_scroll)).setImageResource(autoScroll ? R.mipmap.ic_float_pause : R.mipmap.ic_float_auto);
                    }
                    rootView.findViewById(R.id.auto_tc).setBackgroundResource(R.drawable.btn_selected);
                    rootView.findViewById(R.id.auto_tc).setTag(true);
                    saveSetting("tctype", "ai");
                    rootView.findViewById(R.id.simple_tc).setBackgroundResource(R.drawable.btn_all);
                    // Even with the mode saved, recognition needs the check in
                    // DensityUtils.isAccessibilityEnabled to pass for this class name; otherwise a
                    // toast and the settings dialog appear.
                    if (!DensityUtils.isAccessibilityEnabled(FloatingService.class.getName(), getApplicationContext())) {
                        Toast.makeText(FloatingService.this, "请先打开无障碍权限，只有该权限才可以在悬浮窗中识别语音", Toast.LENGTH_SHORT).show();
                        togglePanel();
                        showPermissionDialog();
                    }
                }
            }
        });

        ((SeekBar) rootView.findViewById(R.id.alpha_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is a percent, scaled to 0 to 255 as at build time.
                rootView.findViewById(R.id.top_panel).getBackground().setAlpha(progress * 255 / 100);
                rootView.findViewById(R.id.content_panel).getBackground().setAlpha(progress * 255 / 100);
                ((TextView) rootView.findViewById(R.id.tv_alpha)).setText(String.valueOf(progress));
                // Saved on every change, including those fired by setProgress while settings load.
                saveSetting("alpha", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((SeekBar) rootView.findViewById(R.id.textsize_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setTextSize(float) takes scaled pixels, so the progress is the size in sp.
                textView.setTextSize(progress);
                ((TextView) rootView.findViewById(R.id.sizeText)).setText(String.valueOf(progress));
                saveSetting("textsize", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((SeekBar) rootView.findViewById(R.id.speed_seeker)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Higher speed means a shorter period: progress 1 gives 100 ms, progress 100 gives
                // 1 ms.
                scrollInterval = 101 - progress;
                ((TextView) rootView.findViewById(R.id.tv_speed)).setText(String.valueOf(progress));
                // An interval's period is fixed at subscription, so a new speed needs a new
                // subscription.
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

        rootView.findViewById(R.id.close_tc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows or hides the settings panel and resizes the window to match.
                togglePanel();
            }
        });

        TextView delay3 = rootView.findViewById(R.id.delay_3);
        TextView delay5 = rootView.findViewById(R.id.delay_5);
        TextView delay10 = rootView.findViewById(R.id.delay_10);
        delay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each delay button selects itself, clears the other two and saves its value; the
                // new length applies from the next countdown.
                delaySeconds = 3;
                rootView.findViewById(R.id.delay_3).setBackgroundResource(R.drawable.btn_selected);
                rootView.findViewById(R.id.delay_5).setBackgroundResource(R.drawable.btn_all);
                rootView.findViewById(R.id.delay_10).setBackgroundResource(R.drawable.btn_all);
                saveSetting("delay", "3");
            }
        });
        delay5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delaySeconds = 5;
                rootView.findViewById(R.id.delay_5).setBackgroundResource(R.drawable.btn_selected);
                rootView.findViewById(R.id.delay_3).setBackgroundResource(R.drawable.btn_all);
                rootView.findViewById(R.id.delay_10).setBackgroundResource(R.drawable.btn_all);
                saveSetting("delay", "5");
            }
        });
        delay10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delaySeconds = 10;
                rootView.findViewById(R.id.delay_10).setBackgroundResource(R.drawable.btn_selected);
                rootView.findViewById(R.id.delay_5).setBackgroundResource(R.drawable.btn_all);
                rootView.findViewById(R.id.delay_3).setBackgroundResource(R.drawable.btn_all);
                saveSetting("delay", "10");
            }
        });
    }

    /**
     * Wires the playback, navigation and layout buttons; each acts on the fields shared with the
     * scroll ticks and toggleListening.
     */
    private void bindControls() {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the script starts or stops playback.
                toggleListening();
            }
        });

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation is reset before the window is removed, then the fields are nulled so a
                // later showOverlay builds again and pending ticks find scrollView null.
                panel.setRotation(0);
                contentPanel.setRotation(0);
                windowManager.removeView(rootView);
                windowManager = null;
                rootView = null;
                textView = null;
                scrollView = null;
                panel = null;
                contentPanel = null;
                playing = false;
                autoScroll = false;
                // clear() disposes every interval and leaves the composite usable.
                disposables.clear();
                speechSession.stop();
                // Stops this service, then opens the main activity; NEW_TASK is required to start
                // an activity from a service context.
                stopService(new Intent(FloatingService.this, FloatingService.class));
                Intent homeIntent = new Intent(FloatingService.this, MainActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
        });

        rootView.findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings panel is hidden because its square size no longer fits after
                // turning.
                contentPanel.setVisibility(View.GONE);
                rotation = rotation + 90;
                // Adding 90 to 270 gives 360, which wraps to 0.
                rotation = rotation >= 360 ? 0 : rotation;
                panel.setRotation(rotation);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
                // Both panel sides become the smaller one so the turned panel fits the same square
                // window; 1060 by 1404 becomes 1060 by 1060.
                layoutParams.width = layoutParams.height = Math.min(layoutParams.width, layoutParams.height);
                windowParams.height = layoutParams.height;
                windowParams.width = layoutParams.width;
                windowManager.updateViewLayout(rootView, windowParams);
                panel.setLayoutParams(layoutParams);

                contentPanel.setRotation(rotation);
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentPanel.getLayoutParams();
                // The settings panel is squared to the window's smaller side as well.
                contentParams.width = contentParams.height = Math.min(windowParams.width, windowParams.height);
                contentPanel.setLayoutParams(contentParams);
            }
        });

        rootView.findViewById(R.id.toggle_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });

        rootView.findViewById(R.id.img_scroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In AI mode this button resets the match and highlight; in plain mode it toggles
                // the restart-from-top loop and its icon.
                if (aiMode) {
                    handleResult("reset", 0);
                } else {
                    autoScroll = !autoScroll;
                    ((ImageView) rootView.findViewById(R.id.img_scroll)).setImageResource(autoScroll ? R.mipmap.ic_float_pause : R.mipmap.ic_float_auto);
                }
            }
        });

        rootView.findViewById(R.id.middle_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the mask only when about to start; stopping shows it again inside
                // toggleListening.
                if (!playing) {
                    rootView.findViewById(R.id.top_mask).setVisibility(View.GONE);
                }
                toggleListening();
            }
        });

        rootView.findViewById(R.id.top_mask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same behavior as the middle play button, so tapping the mask starts playback.
                if (!playing) {
                    rootView.findViewById(R.id.top_mask).setVisibility(View.GONE);
                }
                toggleListening();
            }
        });

        rootView.findViewById(R.id.switch_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before switching between the script and the list.
                if (playing) {
                    toggleListening();
                }
                rootView.findViewById(R.id.top_mask).setVisibility(View.VISIBLE);
                ((ImageView) rootView.findViewById(R.id.middle_play)).setImageResource(playing ? R.mipmap.ic_stop : R.mipmap.ic_play);
                // Flips between the saved-script list and the script text.
                if (listLayout.getVisibility() == View.GONE) {
                    listLayout.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                } else {
                    listLayout.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        });

        rootView.findViewById(R.id.minimize_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only when not already minimized; hides both panels and shrinks the window
                // to a 60 dp square at the right screen edge.
                if (minimizeIcon.getVisibility() == View.GONE) {
                    rootView.findViewById(R.id.panel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.content_panel).setVisibility(View.GONE);
                    minimizeIcon.setVisibility(View.VISIBLE);
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(outMetrics);
                    int iconWidth = DensityUtils.dp2px(FloatingService.this, 60);
                    windowParams.height = iconWidth;
                    windowParams.width = iconWidth;
                    // x is the screen width minus the icon size, putting the icon's right edge at
                    // the screen edge.
                    windowParams.x = outMetrics.widthPixels - iconWidth;
                    windowManager.updateViewLayout(rootView, windowParams);
                }
            }
        });

        minimizeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the main panel only; the settings panel stays hidden until toggled.
                rootView.findViewById(R.id.panel).setVisibility(View.VISIBLE);
                minimizeIcon.setVisibility(View.GONE);
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(outMetrics);
                // The restored window is a square 10 pixels narrower than the screen, 5 pixels in
                // from the left.
                windowParams.height = outMetrics.widthPixels - 10;
                windowParams.width = outMetrics.widthPixels - 10;
                windowParams.x = 5;
                windowManager.updateViewLayout(rootView, windowParams);
            }
        });

        rootView.findViewById(R.id.open_package).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips image_package between shown and gone, as each app icon click does.
                View packageView = rootView.findViewById(R.id.image_package);
                packageView.setVisibility(packageView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds a 20 dp square of the given color, keeping the int in its tag for the click handler.
     */
    private View createColorSwatch(final int colorInt) {
        View supportColor = new View(FloatingService.this);
        int size = DensityUtils.dp2px(FloatingService.this, 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // The left margin is 20 raw pixels, not converted from dp.
        params.setMargins(20, 0, 0, 0);
        supportColor.setLayoutParams(params);
        supportColor.setBackgroundColor(colorInt);
        supportColor.setTag(colorInt);
        supportColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked because the back button sets textView to null.
                if (textView != null) {
                    textView.setTextColor((Integer) supportColor.getTag());
                    // Saved as the decimal form of the signed color int, which Integer.parseInt
                    // reads back at build time.
                    saveSetting("textcolor", String.valueOf(supportColor.getTag()));
                }
            }
        });
        return supportColor;
    }

    /**
     * Starts, or restarts with the current scrollInterval, the tick that moves the script while
     * playing.
     */
    private void startAutoScroll() {
        if (scrollDisposable != null) {
            // Removing from the composite disposes the old interval, so only one scroll tick runs.
            disposables.remove(scrollDisposable);
        }
        // First tick is immediate; ticks are produced off the main thread and handled on it.
        scrollDisposable = Observable.interval(0, scrollInterval, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Throwable {
                        // Ticks do nothing while stopped or after the back button has nulled
                        // scrollView.
                        if (scrollView != null && playing) {
                            int y = scrollView.getScrollY();
                            if (aiMode) {
                                // follow the recognised position, faster the further behind
                                if (y >= textView.getMeasuredHeight() || y >= scrollTarget) {
                                    if (y >= textView.getMeasuredHeight()) {
                                        toggleListening();
                                    }
                                } else {
                                    int diff = scrollTarget - y;
                                    // One pixel per tick while under 100 pixels behind, otherwise
                                    // diff/100 plus one; 450 pixels behind gives a step of 5.
                                    scrollView.smoothScrollTo(0, y + (diff < 100 ? 0 : (diff / 100)) + 1);
                                }
                            } else if (y >= textView.getMeasuredHeight()) {
                                // At the end in plain mode nothing moves unless the restart loop
                                // is on.
                                if (autoScroll) {
                                    Toast.makeText(FloatingService.this, "即将从头开始播放", Toast.LENGTH_SHORT).show();
                                    scrollView.smoothScrollTo(0, 0);
                                    // The first call stops playback and the second starts a fresh
                                    // countdown from the top.
                                    toggleListening();
                                    toggleListening();
                                }
                            } else {
                                // Plain mode moves one pixel per tick.
                                scrollView.smoothScrollTo(0, y + 1);
                            }
                        }
                    }
                });
        disposables.add(scrollDisposable);
    }

    /**
     * Replaces the typing interval, which every 60 ms grays one more character until typedCount
     * passes typeTarget.
     */
    private void startTyping() {
        if (typeDisposable != null) {
            disposables.remove(typeDisposable);
        }
        typeDisposable = Observable.interval(0, 60, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Throwable {
                        // Runs one step past the target: from 10 with a target of 14, five ticks
                        // take it to 15 and later ticks do nothing.
                        if (typedCount <= typeTarget) {
                            typedCount++;
                            Log.i("standopen", String.valueOf(typedCount));
                            SpannableString spannableString = new SpannableString(content);
                            // Clamped so the span never runs past the script end.
                            if (typedCount > content.length()) {
                                typedCount = content.length();
                            }
                            // Grays the first typedCount characters of a fresh copy of the script,
                            // so earlier spans are dropped.
                            spannableString.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, typedCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textView.setText(spannableString);
                        }
                    }
                });
        disposables.add(typeDisposable);
    }

    /**
     * Starts the two-second check that keeps the recognizer off outside AI mode and pauses AI
     * playback after a long silence.
     */
    private void startIdleCheck() {
        if (checkDisposable != null) {
            disposables.remove(checkDisposable);
        }
        checkDisposable = Observable.interval(0L, 2L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Throwable {
                        // The recognizer is stopped whenever AI mode is off.
                        if (!aiMode && speechSession.isRunning()) {
                            speechSession.stop();
                        }
                        if (playing && aiMode) {
                            idleCount++;
                            // More than 30 two-second ticks, about 62 seconds, with no result.
                            if (idleCount > 30) {
                                speechSession.stop();
                                Toast.makeText(FloatingService.this, "长时间没识别到内容，已自动暂停", Toast.LENGTH_SHORT).show();
                                // Playing is true here, so this call stops playback.
                                toggleListening();
                            }
                        }
                    }
                });
        disposables.add(checkDisposable);
    }

    /**
     * Shows a two-button dialog pointing the user to the accessibility settings; it is built on
     * the application context, since a service has no activity window.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setTitle("权限申请")
                .setMessage("智能语音提示需要打开无障碍权限\n1.点击\"前去开启\"按钮\n2.在\"已下载应用\"里选择\"秒提词\"应用\n3.将 使用\"秒提词提词器\" 修改为开启状态")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("前去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system accessibility settings through the current activity;
                        // any failure is swallowed.
                        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        try {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ((TcqApplication) getApplication()).getCurrentActivity().startActivity(i);
                        } catch (Exception e) {
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        // A dialog from a non-activity context can only appear as an overlay window type.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
    }


    /**
     * Builds the overlay and adds it as an application overlay window, unless one is already
     * shown.
     */
    private void showOverlay() {
        Log.i(logTag, "show");
        if (windowManager != null) {
            return;
        }
        // Without overlay permission nothing is built, so speechSession and every view stay null.
        if (Settings.canDrawOverlays(this)) {
            Log.i(logTag, "show111");
            // The view is built before windowParams exists; its listeners read windowParams only
            // when events arrive.
            buildOverlayView();
            windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            windowParams = new WindowManager.LayoutParams();
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            // Not focusable, so key input goes to the app below, and not touch-modal, so touches
            // outside the window pass through.
            windowParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowParams.format = PixelFormat.RGBA_8888;
            // The window starts at the same 20-pixels-narrower width and 1.3-times-width height as
            // the panel.
            windowParams.width = outMetrics.widthPixels - 20;
            windowParams.height = (int) (outMetrics.widthPixels * 1.3);
            windowParams.y = -200;
            windowManager.addView(rootView, windowParams);
            // The height is set again and pushed with updateViewLayout once the view is attached,
            // before the panel is laid out.
            windowParams.height = (int) (outMetrics.widthPixels * 1.3);
            windowManager.updateViewLayout(rootView, windowParams);
            panel.requestLayout();
        }
    }

    /**
     * Starts with an empty object so later lookups and saves work; an empty or unreadable file
     * leaves it empty.
     */
    private void loadSettings() {
        settings = new JSONObject();
        try {
            String inSettings = FileStorage.read(this, "float_setting.json");
            if (!inSettings.isEmpty()) {
                settings = new JSONObject(inSettings);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads tclist.json, expecting data.list to hold objects with title and content, and shows the
     * titles; any failure leaves the list without entries and prints the stack trace.
     */
    private void loadTcList() {
        String in = FileStorage.read(this, "tclist.json");
        try {
            JSONObject temp = new JSONObject(in);
            tcList = temp.getJSONObject("data").getJSONArray("list");

            List<Map<String, String>> listItem = new ArrayList<Map<String, String>>();
            for (int i = 0; i < tcList.length(); i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("title", tcList.getJSONObject(i).getString("title"));
                listItem.add(map);
            }
            // Maps each row's "title" to the title view of list_item.
            SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, listItem, R.layout.list_item, new String[]{"title"}, new int[]{R.id.title});
            tcListView.setAdapter(mSimpleAdapter);
            tcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Resets the match in AI mode or scrolls to the top in plain mode before
                        // swapping scripts.
                        if (aiMode) {
                            handleResult("reset", 0);
                        } else {
                            scrollView.smoothScrollTo(0, 0);
                        }
                        JSONObject tempLine = tcList.getJSONObject(i);
                        content = tempLine.getString("content");
                        textView.setText(content);
                        // Selecting a script closes the list and shows the text again.
                        listLayout.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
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
     * Puts one string value and writes the whole settings object; failures are ignored, so the
     * change may last only in memory.
     */
    private void saveSetting(String key, String value) {
        try {
            settings.put(key, value);
            FileStorage.write(this, "float_setting.json", settings.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Opens or closes the settings panel, resizing the window to fit each state.
     */
    private void togglePanel() {
        if (contentPanel.getVisibility() == View.GONE) {
            // Opening lets the window wrap its content so the settings panel below the main panel
            // fits.
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            RelativeLayout.LayoutParams panelLayoutParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentPanel.getLayoutParams();
            contentParams.width = contentParams.height = Math.min(panelLayoutParams.width, panelLayoutParams.height);
            // The settings panel is sized from the main panel's smaller side, then cut to 70
            // percent tall; 1060 becomes 742.
            contentParams.height *= 0.7;
            contentPanel.setLayoutParams(contentParams);
        } else {
            RelativeLayout.LayoutParams panelLayoutParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
            // Closing shrinks the window back to the main panel's height.
            windowParams.height = panelLayoutParams.height;
        }

        windowManager.updateViewLayout(rootView, windowParams);
        // Visibility flips after the window size is updated.
        contentPanel.setVisibility(contentPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }


    /**
     * Starts playback through a countdown or stops it at once, depending on playing.
     */
    private void toggleListening() {
        // Calls during the countdown are ignored, so a second tap cannot start two countdowns.
        if (starting) {
            return;
        }
        if (rootView != null) {
            TextView auto = rootView.findViewById(R.id.auto_tc);
            if (auto != null) {
                Object autoMode = auto.getTag();
                if (autoMode != null) {
                    // The auto_tc tag is the stored mode choice and overrides the field.
                    aiMode = (boolean) autoMode;
                }
            }
        }
        if (!playing) {
            starting = true;
            if (aiMode) {

                // AI mode cannot start without the accessibility check passing; starting is reset
                // and the settings dialog shown.
                if (!DensityUtils.isAccessibilityEnabled(FloatingService.class.getName(), getApplicationContext())) {
                    starting = false;
                    Toast.makeText(this, "请先打开无障碍权限，只有该权限才可以在悬浮窗中识别语音", Toast.LENGTH_SHORT).show();
                    if (contentPanel.getVisibility() != View.GONE) {
                        togglePanel();
                    }
                    showPermissionDialog();
                    return;
                }
                // Idle count restarts so the silence timer measures from this start.
                idleCount = 0;
                // In AI mode the recognizer starts as the countdown begins; handleResult keeps it
                // running while starting is true.
                speechSession.start();
            }
            // count down before playback starts
            Observable.intervalRange(0, delaySeconds, 0, 1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<Long>() {
                        // intervalRange emits 0 up to delaySeconds minus 1, one per second from
                        // now.
                        @Override
                        public void accept(Long aLong) throws Throwable {
                            // With delaySeconds 3 the label reads 3S, 2S, then 1S.
                            countdownText.setText(delaySeconds - aLong + "S");
                            countdownPanel.setVisibility(View.VISIBLE);
                        }
                    })
                    .doOnComplete(new Action() {
                        @Override
                        public void run() throws Throwable {
                            // Completion hands off to the handler's what 100 branch, which sets
                            // playing and clears starting.
                            Message msg = new Message();
                            msg.obj = 1;
                            msg.what = 100;
                            handler.sendMessage(msg);
                        }
                    })
                    .subscribe();
        } else {
            // Stopping needs no countdown: the recognizer stops and the mask and play icon return.
            playing = false;
            speechSession.stop();
            rootView.findViewById(R.id.top_mask).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.middle_play)).setImageResource(playing ? R.mipmap.ic_stop : R.mipmap.ic_play);
        }
    }

    // Longest common substring of the two strings, by dynamic programming.
    public String longestCommonSubstring(String str1, String str2) {

        // table[i][j] holds the length of the common run ending at str1[i-1] and str2[j-1]; for
        // "abcde" and "xbcdy" it reaches 3 at i = 4, giving "bcd".
        int len1 = str1.length();
        int len2 = str2.length();
        int result = 0;
        int end = 0;
        int[][] table = new int[len1 + 1][len2 + 1];
        for (int i = 1; i <= len1; i++) {
            for (int j = 1; j <= len2; j++) {
                if (str1.charAt(i - 1) == str2.charAt(j - 1)) {
                    table[i][j] = table[i - 1][j - 1] + 1;
                    // Strictly greater keeps the first longest run found by position in str1.
                    if (table[i][j] > result) {
                        result = table[i][j];
                        end = i;
                    }
                }
            }
        }
        // With no shared character, result and end stay 0 and the empty string is returned.
        return str1.substring(end - result, end);
    }

    // Moves the highlight and scroll target to where the recognised speech matches the script.
    private void handleResult(String resultString, int flag) {
        // "reset" is a command, not a result: targets, highlight and scroll go back to the start.
        if (resultString.equals("reset")) {
            scrollTarget = 0;
            typeTarget = 0;
            matchOffset = 0;
            typedCount = 0;
            scrollView.smoothScrollTo(0, 0);
            textView.setText(content);
            return;
        }
        // Results after playback stops switch the recognizer off, except during the countdown.
        if (!playing) {
            // During the countdown the session stays on for the play that follows.
            if (!starting) {
                speechSession.stop();
            }
            return;
        }
        // The result is matched against the whole script; matches shorter than two characters are
        // ignored.
        String commonString = longestCommonSubstring(resultString, content);
        if (commonString.length() < 2) {
            return;
        }
        // The new position is the confirmed offset plus the result's length; with matchOffset 20
        // and an 8-character result, offset is 28.
        int offset = matchOffset + resultString.length();
        typeTarget = offset;
        if (flag == 2) {
            // The match is searched for from the confirmed offset onward.
            int finalIndex = content.indexOf(commonString, matchOffset);
            if (finalIndex > 0) {
                int distance = (finalIndex + commonString.length()) - typeTarget;
                // Only a small forward correction is applied: if the match ends at 35 and the
                // target is 28, the distance 7 moves the target to 35.
                if (distance > 2 && distance < 10) {
                    typeTarget += distance;
                }
            }
            // Only what-2 results move the confirmed offset; what-1 results preview the highlight
            // from the same base.
            matchOffset = typeTarget;
        }
        // The scroll line comes from offset, before any correction above.
        int targetLine = textView.getLayout().getLineForOffset(offset);
        if (targetLine >= 3) {
            scrollTarget = (targetLine - 1) * textView.getLineHeight();
        }
        // Restarts typing so the highlight grows toward the new target.
        startTyping();
        // Within two characters of the script end, playback stops.
        if (offset + 2 >= content.length()) {
            toggleListening();
        }
    }

}
