/*
 * Routes the launch screen. A user who is already registered goes straight to MainActivity, while
 * a new user sees the splash layout and is sent on after a short pause once the parent reports
 * that permissions are granted. The flow relies on the SplashActivity2 callbacks, and Session's
 * registered-user state decides each branch.
 */
package com.pelmezo.android.fullcloud;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.messaging.AnalyticsTracker;
import com.mojing.android.R;

public class SplashActivity extends SplashActivity2 {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips both the redirect and the layout when the intent asks for
        // everything to finish.
        if (isFinishAllRequested(getIntent())) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.mailtime_blue));
        }
        // A registered user never gets the splash layout; this activity finishes right after
        // starting MainActivity.
        if (Session.getInstance().hasRegisteredUser()) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        } else {
            AnalyticsTracker.logFirebaseEvent(this, "View Splash");
            setContentView(R.layout.activity_splash);
        }
    }

    @Override
    public final void launchNextScreen() {
        finish();
    }


    @Override
    public final void onPermissionsGranted() {
        if (!Session.getInstance().hasRegisteredUser()) {
            // Session is checked again after 2000 ms, so a user registered during the pause goes
            // to the tutorial instead of the intro. Nothing is scheduled when a user already
            // exists, since onCreate has already forwarded to MainActivity.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (Session.getInstance().hasRegisteredUser()) {
                        startActivity(TutorialActivity.createIntentWithFlag(SplashActivity.this, false));
                    } else {
                        startActivity(new Intent(SplashActivity.this, IntroActivity.class));
                    }
                    finish();
                }

            }, 2000);
        }
    }

}
