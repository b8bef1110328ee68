package com.valmevo.tcqapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valmevo.tcqapp.service.FloatingService;

import io.flutter.plugins.imagepicker.R;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class Scratch2Test {
    static void touch(View root, int action, float x, float y, int[] r) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        e.offsetLocation(-r[0], -r[1]);
        root.dispatchTouchEvent(e);
    }
    @Test
    public void explore() {
        TestScheduler s = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(x -> s);
        RxJavaPlugins.setIoSchedulerHandler(x -> s);
        ShadowSettings.setCanDrawOverlays(true);
        Intent in = new Intent().putExtra("content", "第一行\n第二行");
        FloatingService svc = Robolectric.buildService(FloatingService.class, in).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl swm = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm);
        System.out.println("views=" + swm.getViews());
        View root = swm.getViews().get(swm.getViews().size() - 1);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        System.out.println("lp=" + lp.width + "x" + lp.height + " @" + lp.x + "," + lp.y + " root=" + root.getWidth() + "x" + root.getHeight());
        View drag = root.findViewById(R.id.drag_layout);
        int[] loc = new int[2]; drag.getLocationOnScreen(loc);
        System.out.println("drag at " + loc[0] + "," + loc[1] + " " + drag.getWidth() + "x" + drag.getHeight());
        long t = SystemClock.uptimeMillis();
        int[] r = new int[2]; root.getLocationOnScreen(r);
        System.out.println("root at " + r[0] + "," + r[1]);
        float x = loc[0] + 5, y = loc[1] + 5;
        touch(root, MotionEvent.ACTION_DOWN, x, y, r);
        touch(root, MotionEvent.ACTION_MOVE, x - 20, y + 30, r);
        touch(root, MotionEvent.ACTION_UP, x - 20, y + 30, r);
        shadowOf(Looper.getMainLooper()).idle();
        lp = (WindowManager.LayoutParams) root.getLayoutParams();
        System.out.println("after resize lp=" + lp.width + "x" + lp.height + " @" + lp.x + "," + lp.y);
        touch(root, MotionEvent.ACTION_DOWN, 10, loc[1] + 5, r);
        touch(root, MotionEvent.ACTION_MOVE, 30, loc[1] + 25, r);
        touch(root, MotionEvent.ACTION_UP, 30, loc[1] + 25, r);
        lp = (WindowManager.LayoutParams) root.getLayoutParams();
        System.out.println("after move lp=" + lp.width + "x" + lp.height + " @" + lp.x + "," + lp.y);
        root.findViewById(R.id.middle_play).performClick();
        s.advanceTimeBy(3000, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        s.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView sv = root.findViewById(R.id.tc_scroll);
        System.out.println("mask=" + root.findViewById(R.id.top_mask).getVisibility() + " y=" + sv.getScrollY());
    }
}
