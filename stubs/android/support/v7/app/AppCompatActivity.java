// Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7 is not
// served here): the framework Activity with its own action bar.
package android.support.v7.app;

import android.app.Activity;

/**
 * Lacks AppCompat's support action bar methods.
 */
public class AppCompatActivity extends Activity {
}
