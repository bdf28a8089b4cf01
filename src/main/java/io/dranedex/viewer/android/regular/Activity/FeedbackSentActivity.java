/*
 * Shows a confirmation after feedback was posted, with a close button that finishes this screen
 * and returns to the activity beneath it.
 */
package io.dranedex.viewer.android.regular.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import io.dranedex.viewer.android.regular.R;

/**
 * Screen for showing results of feedback sending
 */
public class FeedbackSentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_sent);

        Button closeButton = (Button) findViewById(R.id.feedback_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() removes this screen, and because it is started with NO_HISTORY it would
                // not stay in the back stack anyway.
                FeedbackSentActivity.this.finish();
            }
        });
    }
}
