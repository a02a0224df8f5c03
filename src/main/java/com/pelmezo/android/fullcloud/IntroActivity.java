/*
 * Intro screen with a black status bar on Lollipop and later. It logs a view event and sets the
 * maximum text size and line spacing of the auto-resizing letter and signature views from
 * dimension resources. Its start button logs an event, opens the tutorial and finishes this
 * screen, so going back does not return here.
 */
package com.pelmezo.android.fullcloud;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.pelmezo.android.fullcloud.messaging.AnalyticsTracker;
import com.pelmezo.android.fullcloud.widget.AutoResizeTextView;
import com.mojing.android.R;

public class IntroActivity extends AppCompatActivity {

  private Button startButton;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro);
    AnalyticsTracker.logFirebaseEvent(this, "View Intro");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(getResources().getColor(R.color.black));

    }

    AutoResizeTextView introLetter = (AutoResizeTextView) findViewById(R.id.intro_letter);
    introLetter.setMaxTextSize(getResources().getDimension(R.dimen.intro_letter_max_size));
    // setLineSpacing takes extra pixels plus a multiplier; a multiplier of 1f means only the
    // dimension value is added.
    introLetter.setLineSpacing(getResources().getDimension(R.dimen.intro_letter_line_spacing), 1f);

    AutoResizeTextView introSignature = (AutoResizeTextView) findViewById(R.id.intro_signature_title);
    introSignature.setMaxTextSize(getResources().getDimension(R.dimen.intro_signature_title_max_size));
    introSignature.setLineSpacing(getResources().getDimension(R.dimen.intro_signature_title_line_spacing), 1f);

    startButton = (Button) findViewById(R.id.btn_start);
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AnalyticsTracker.logCustomEvent(IntroActivity.this, "Intro Start");

        Intent intent = TutorialActivity.createIntentWithFlag(IntroActivity.this, false);
        startActivity(intent);
        finish();
      }
    });
  }
}
