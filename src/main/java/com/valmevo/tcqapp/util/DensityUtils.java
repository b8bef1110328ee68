/*
 * Two helpers: one converts dp to pixels for the current screen, and one checks whether a given
 * accessibility service class is switched on in secure settings.
 */
package com.valmevo.tcqapp.util;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

public class DensityUtils {

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 is 27.5, plus 0.5,
        // giving 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 系统已开启的无障碍服务里是否有这个类
     */
    public static boolean isAccessibilityEnabled(String serviceClassName, Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        // The setting holds flattened component names separated by ':'.
        // "com.valmevo.tcqapp/.service.FloatingService" unflattens to class
        // com.valmevo.tcqapp.service.FloatingService, and only that full class name is compared.
        for (String service : enabled.split(":")) {
            ComponentName name = ComponentName.unflattenFromString(service);
            if (name != null && name.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }
}
