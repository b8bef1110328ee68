/*
 * Starts another app's launcher activity from any Context, or shows a toast when the package
 * manager has no launch intent for that package.
 */
package com.valmevo.tcqapp.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AppLauncher {

    /**
     * 在新任务中打开应用的启动页，未安装时提示
     */
    public static void launch(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Toast.makeText(context, "未安装该应用", Toast.LENGTH_SHORT).show();
            return;
        }
        // NEW_TASK lets this start from a context that is not an activity, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
