/*
 * Checks the splash's fade chain. After create() only the first title row is visible. Bringing the
 * activity to visible runs the seven fades back to back on the looper's clock, after which the
 * splash starts StartActivity once and finishes.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AnimationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

    @Before
    public void setUp() {
        TestHost.install();
    }

    @Test
    public void fadeChainShowsRowsLogoSubtitleInTurnThenOpensHomeAndFinishes() {
        // Only create() runs, so nothing has been shown yet and no fade has started.
        ActivityController<StartupScreen> controller = Robolectric.buildActivity(StartupScreen.class).create();
        StartupScreen splash = controller.get();
        View[] later = {splash.title2Layout, splash.button2Layout, splash.title3Layout, splash.button3Layout,
                splash.title4Layout, splash.button4Layout, splash.logoImage, splash.subtitleImage};
        assertEquals(View.VISIBLE, splash.title1Layout.getVisibility());
        for (View v : later) {
            assertEquals(View.INVISIBLE, v.getVisibility());
        }
        long start = SystemClock.uptimeMillis();

        // Shown, the screen draws its frames and the seven fades run one after another.
        controller.start().postCreate(null).resume().visible();
        for (View v : later) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        // The duration is read from the same resource the screen uses. For example, a 500 ms fade
        // requires at least 3500 ms to have passed.
        long fade = AnimationUtils.loadAnimation(splash, R.anim.fade_in).getDuration();
        assertTrue(SystemClock.uptimeMillis() - start >= 7 * fade);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A second null read proves the home screen was started exactly once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
