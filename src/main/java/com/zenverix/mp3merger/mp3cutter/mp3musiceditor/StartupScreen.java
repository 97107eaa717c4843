/*
 * Plays a chain of fade-in animations on a splash screen, then hands over to StartActivity. Each
 * animation's end callback shows the next views and starts the next animation: row 1, then rows 2,
 * 3 and 4, then the logo image, then the subtitle image. When the seventh animation ends,
 * StartActivity is started and this screen finishes, so back does not return to it.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.BaseActivity;

public class StartupScreen extends BaseActivity {

    /**
     * Four title rows and four button rows, revealed in pairs as the sequence advances.
     */
    public LinearLayout title1Layout,title2Layout,title3Layout,title4Layout,button1Layout,button2Layout,button3Layout, button4Layout;
    public ImageView logoImage,subtitleImage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_screen);
        title1Layout = (LinearLayout) findViewById(R.id.t1);
        title2Layout = (LinearLayout) findViewById(R.id.t2);
        title3Layout = (LinearLayout) findViewById(R.id.t3);
        title4Layout = (LinearLayout) findViewById(R.id.t4);
        button1Layout = (LinearLayout) findViewById(R.id.b1);
        button2Layout = (LinearLayout) findViewById(R.id.b2);
        button3Layout = (LinearLayout) findViewById(R.id.b3);
        button4Layout = (LinearLayout) findViewById(R.id.b4);
        logoImage = (ImageView) findViewById(R.id.i1);
        subtitleImage = (ImageView) findViewById(R.id.i2);
        // Seven separate Animation instances are loaded from the same resource because each
        // carries its own listener. Reusing one instance would give every step the same callback
        // and break the chain.
        Animation animFadein = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.fade_in);
        final Animation animFadein2 = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.fade_in);
        final Animation animFadein3 = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.fade_in);
        final Animation animFadein4 = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.fade_in);
        final Animation animFadein5 = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.fade_in);
        final Animation animFadein6 = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.fade_in);
        final Animation animFadein7 = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.fade_in);

        // Row 1 is shown at once, but only its title runs the first fade; button 1 first fades
        // together with title 1 in the second step.
        title1Layout.setVisibility(View.VISIBLE);
        button1Layout.setVisibility(View.VISIBLE);
        title1Layout.startAnimation(animFadein);

        // Setting the listener after startAnimation is enough, because the animation only begins
        // on a later draw pass, after onCreate returns.
        animFadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fades row 1 again with the second animation, so the title fades twice and the
                // chain moves on only when this second fade ends.
                title1Layout.setVisibility(View.VISIBLE);
                title1Layout.startAnimation(animFadein2);
                button1Layout.setVisibility(View.VISIBLE);
                button1Layout.startAnimation(animFadein2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animFadein2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // From here each step reveals the next row and runs the next animation on both of
                // its views.
                title2Layout.setVisibility(View.VISIBLE);
                button2Layout.setVisibility(View.VISIBLE);
                title2Layout.startAnimation(animFadein3);
                button2Layout.startAnimation(animFadein3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animFadein3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                title3Layout.setVisibility(View.VISIBLE);
                button3Layout.setVisibility(View.VISIBLE);
                title3Layout.startAnimation(animFadein4);
                button3Layout.startAnimation(animFadein4);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animFadein4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                title4Layout.setVisibility(View.VISIBLE);
                button4Layout.setVisibility(View.VISIBLE);
                title4Layout.startAnimation(animFadein5);
                button4Layout.startAnimation(animFadein5);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animFadein5.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After row 4 the logo fades in, and the subtitle image follows in the next step.
                logoImage.setVisibility(View.VISIBLE);
                logoImage.startAnimation(animFadein6);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animFadein6.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                subtitleImage.setVisibility(View.VISIBLE);
                subtitleImage.startAnimation(animFadein7);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animFadein7.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Last step: opens the home screen and finishes this one so it leaves the back
                // stack.
                Intent i = new Intent(StartupScreen.this, StartActivity.class);
                startActivity(i);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
