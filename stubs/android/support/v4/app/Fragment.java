package android.support.v4.app;

/**
 * Stand-in, not part of the app: Glide 3.7.0 names the old support library's Fragment in an
 * overload of Glide.with. That library is not on this build's class path (the app is on AndroidX),
 * so this empty class lets calls of Glide.with compile. Nothing in the app is one.
 */
public class Fragment {
}
