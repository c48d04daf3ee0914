// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a plain
// android.app.Activity, nothing more.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the real AppCompatActivity, which extends FragmentActivity and
 * supplies getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
