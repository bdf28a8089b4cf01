/*
 * Collects a name, email, phone, a news opt-in and feedback text, and posts them as a URL-encoded
 * form from a background task. The send button's listener checks that the name is not empty and
 * then starts a FeedbackSender. Its onPreExecute shows the spinner, doInBackground performs the
 * POST and reduces the outcome to 1 or -1, and onPostExecute hides the spinner and either opens
 * FeedbackSentActivity or shows a connection-error toast. The field getters read the widgets each
 * time they are called, so the posted values are whatever the fields hold when the request body is
 * built.
 */
package io.dranedex.viewer.android.regular.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.regular.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Feedback page access screen
 */
public class FeedbackActivity extends AppCompatActivity {

    private Button sendButton;
    private TextView learnMoreTextView;

    private EditText nameEditText;
    private EditText phoneEditText;
    private EditText emailEditText;

    private CheckBox receiveNewsCheckbox;
    private EditText feedbackBodyEditText;

    private ProgressBar progressSpinner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        sendButton = (Button) findViewById(R.id.feedback_send_button);

        learnMoreTextView = (TextView) findViewById(R.id.feedback_learn_more_label);

        nameEditText = (EditText) findViewById(R.id.feedback_name_textfield);
        phoneEditText = (EditText) findViewById(R.id.feedback_phone_textfield);
        emailEditText = (EditText) findViewById(R.id.feedback_email_textfield);

        receiveNewsCheckbox = (CheckBox) findViewById(R.id.feedback_news_checkbox);
        feedbackBodyEditText = (EditText) findViewById(R.id.feedback_body_textfield);

        progressSpinner = (ProgressBar) findViewById(R.id.feedback_progress_spinner);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // reset error
                boolean cancel = false;
                View focusView = null;

                // name is required
                if (TextUtils.isEmpty(getName())) {
                    // Only the name is checked, so email, phone and body may be empty and are
                    // still sent.
                    nameEditText.setError(getString(R.string.error_field_required));
                    focusView = nameEditText;
                    cancel = true;
                } else {
                    // Clears an error left by an earlier failed attempt once the name has been
                    // filled in.
                    nameEditText.setError(null);
                }

                if (!cancel) {
                    new FeedbackSender().execute();
                } else {
                    // focusView is set on the only path that sets cancel to true, so it is
                    // non-null here.
                    focusView.requestFocus();
                }
            }
        });
    }

    private String getName() {
        return nameEditText.getText().toString();
    }

    private String getEmail() {
        return emailEditText.getText().toString();
    }

    private String getPhone() {
        return phoneEditText.getText().toString();
    }

    private Boolean getReceiveNews() {
        return receiveNewsCheckbox.isChecked();
    }

    private String getFeedbackBody() {
        return feedbackBodyEditText.getText().toString();
    }

    private String getFeedbackPostData() throws UnsupportedEncodingException {
        // Builds an application/x-www-form-urlencoded body with each value encoded as UTF-8, so
        // the name "Ann B&C" becomes name=Ann+B%26C and the checkbox becomes receiveNews=true or
        // receiveNews=false.
        return "name=" + URLEncoder.encode(getName(), "UTF-8") + "&"
                + "email=" + URLEncoder.encode(getEmail(), "UTF-8") + "&"
                + "phone=" + URLEncoder.encode(getPhone(), "UTF-8") + "&"
                + "receiveNews=" + URLEncoder.encode(getReceiveNews().toString(), "UTF-8") + "&"
                + "feedback=" + URLEncoder.encode(getFeedbackBody(), "UTF-8");
    }

    /**
     * Feedback sender
     */

    private class FeedbackSender extends AsyncTask<Void, Void, Short> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressSpinner.setVisibility(View.VISIBLE);
            progressSpinner.setIndeterminate(true);
        }

        @Override
        protected Short doInBackground(Void... params) {

            try {
                // The endpoint comes from the viewer.feedbackUrl system property and falls back to
                // the built-in address when that property is unset.
                HttpURLConnection connection = (HttpURLConnection) (new URL(System.getProperty("viewer.feedbackUrl", "https://viewer-feedback.example/feedback")).openConnection());
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // writing
                Utils.PutHttpRequestData(connection, getFeedbackPostData());
                connection.connect();

                // result code
                int responseCode = connection.getResponseCode();
                connection.disconnect();

                // Only 200 counts as success, so any other status, such as 201 or 500, yields -1,
                // the same value as a network failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return 1;
                } else {
                    return -1;
                }
            } catch (IOException e) {
                // An IOException from opening the connection, writing the body or reading the
                // status is reported as the same -1, so the user sees a single generic error.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Short aShort) {
            super.onPostExecute(aShort);
            // The spinner is hidden on both outcomes before branching, so it never stays visible
            // after the request ends.
            progressSpinner.setVisibility(View.GONE);

            // feedback sent window opening
            if (aShort == 1) {

                Intent intent = new Intent(FeedbackActivity.this, FeedbackSentActivity.class);
                // NO_HISTORY keeps the confirmation screen out of the back stack once the user
                // leaves it, so Back does not return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);

            } else { // connection error

                Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
