package io.dranedex.viewer.android.regular;

import static io.dranedex.viewer.android.regular.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import io.dranedex.viewer.android.regular.Activity.FeedbackActivity;
import io.dranedex.viewer.android.regular.Activity.FeedbackSentActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending feedback from the model list's menu, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest extends TestApp {

    private static Activity send(Activity form, String name) throws Exception {
        ((EditText) form.findViewById(R.id.feedback_name_textfield)).setText(name);
        ((EditText) form.findViewById(R.id.feedback_email_textfield)).setText("ann@mail.example");
        ((EditText) form.findViewById(R.id.feedback_body_textfield)).setText("Nice & fast");
        form.findViewById(R.id.feedback_send_button).performClick();
        View spinner = form.findViewById(R.id.feedback_progress_spinner);
        waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        return StartApp.follow(form);
    }

    @Test
    public void feedbackFromTheListMenuIsSentAndTheSentScreenClosesBackToTheForm() throws Exception {
        Activity list = AccountJobsTest.signInToList("alice", "secret");
        shadowOf(list).clickMenuItem(R.id.menu_feedback);
        Activity form = StartApp.follow(list);
        assertTrue(form instanceof FeedbackActivity);

        Activity sent = send(form, "Ann Lee");
        assertTrue(sent instanceof FeedbackSentActivity);
        String log = new String(Files.readAllBytes(new File(TestApp.backendData, "feedback.log").toPath()), "UTF-8");
        assertTrue(log.contains("\"name\":\"Ann Lee\"") && log.contains("\"feedback\":\"Nice & fast\""));

        sent.findViewById(R.id.feedback_close_button).performClick();
        assertTrue(sent.isFinishing());
        assertFalse(form.isFinishing());
    }

    @Test
    public void emptyNameIsRequiredAndNothingIsSent() throws Exception {
        Activity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.feedback_name_textfield)).setText("");
        form.findViewById(R.id.feedback_send_button).performClick();
        assertEquals(form.getString(R.string.error_field_required),
                ((EditText) form.findViewById(R.id.feedback_name_textfield)).getError().toString());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.findViewById(R.id.feedback_progress_spinner).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        TestApp.pointAt("http://127.0.0.1:1/");
        Activity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertTrue(send(form, "Ann") instanceof FeedbackActivity);
        assertEquals(form.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
    }
}
