package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in, not part of the app: Glide 3.7.0 names the old support library's FragmentActivity in
 * an overload of Glide.with and in an instanceof check. That library is not on this build's class
 * path (the app is on AndroidX), so this empty class lets calls of Glide.with compile and run.
 * Nothing in the app is one.
 */
public class FragmentActivity extends Activity {
}
