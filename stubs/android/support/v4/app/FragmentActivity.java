/*
 * Stand-in for the support library's FragmentActivity: a framework Activity whose f()
 * (getSupportFragmentManager) hands on to the framework's FragmentManager.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** getSupportFragmentManager */
    public FragmentManager f() {
        return new FragmentManager(getFragmentManager());
    }
}
