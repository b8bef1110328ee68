package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, the base of TcbActivity. The real library
 * can't be built here (its resources and R clash with the first commit's androidx.appcompat
 * R$string), so this is a plain Activity.
 */
public class AppCompatActivity extends Activity {
}
