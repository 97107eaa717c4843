package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

    @Before
    public void setUp() {
        TestHost.install();
    }

    @Test
    public void fadeChainShowsRowsLogoSubtitleInTurnThenOpensHomeAndFinishes() {
        StartupScreen splash = Robolectric.buildActivity(StartupScreen.class).setup().get();
        assertEquals(View.VISIBLE, splash.title1Layout.getVisibility());
        assertEquals(View.INVISIBLE, splash.title2Layout.getVisibility());

        // Stages 1 and 2 fade the first row; row 2 follows, the logo not yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, splash.button2Layout.getVisibility());
        assertEquals(View.INVISIBLE, splash.title4Layout.getVisibility());
        assertEquals(View.INVISIBLE, splash.logoImage.getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (View v : new View[]{splash.title3Layout, splash.button3Layout, splash.title4Layout,
                splash.button4Layout, splash.logoImage, splash.subtitleImage}) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
