/*
 * Drives the account flows through the real activities under Robolectric, against the backend that
 * TestApp sets up and whose port it exposes. Each flow begins with start(), which builds
 * ModelListActivity and passes it to StartApp.follow to get the screen the app shows. signIn then
 * fills the form, clicks a button and waits for the first visible outcome before following on.
 * From there, signInToList and waitForSync carry a flow to a synced model list. The error tests
 * reuse one login activity across several attempts, so each attempt resets the dialog record and
 * checks field errors or the latest dialog's message.
 */
package io.dranedex.viewer.android.regular;

import static io.dranedex.viewer.android.regular.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.regular.Activity.LoginActivity;
import io.dranedex.viewer.android.regular.Activity.ModelListActivity;
import io.dranedex.viewer.android.regular.Activity.WelcomeActivity;
import io.dranedex.viewer.android.regular.Utils.UiUtil;
import io.dranedex.viewer.android.regular.dataModel.SynchronizationModel;
import io.dranedex.viewer.android.regular.dataModel.UserDataModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign in, demo sign-in, welcome, model list with file sync, log out, from the app's start
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends TestApp {

    /**
     * The launcher tests expect a LoginActivity from this when nobody is signed in and a
     * ModelListActivity once a session exists.
     */
    static Activity start() throws Exception {
        return StartApp.follow(Robolectric.buildActivity(ModelListActivity.class).setup().get());
    }

    /** Types the account into the sign-in screen, presses the button and follows the next screen. */
    static Activity signIn(Activity login, String user, String password, int button) throws Exception {
        ((EditText) login.findViewById(R.id.text_login)).setText(user);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        // Clearing the dialog record first means the wait below can only be ended by a dialog from
        // this click, not one left over from an earlier attempt on the same activity.
        ShadowDialog.reset();
        login.findViewById(button).performClick();
        // Three outcomes end the wait: a started activity on success, a dialog for outdated, HTTP
        // or connection errors, or a hidden progress box. If the progress box never appears, as
        // with an empty field, the condition holds at once.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null
                || login.findViewById(R.id.login_progress_box).getVisibility() != android.view.View.VISIBLE);
        // On a failed attempt the tests expect this to give back a LoginActivity.
        return StartApp.follow(login);
    }

    /**
     * Names come from the adapter items' toString in adapter order, so the assertions on the
     * joined list also check the order.
     */
    static List<String> listedModels(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.model_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(view.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /**
     * Sync counts as finished once the status text is non-empty and does not start with
     * "Downloading". An empty status means syncing has not begun yet, and any other final text,
     * including an error, also ends the wait.
     */
    static void waitForSync(Activity list) throws Exception {
        TextView status = (TextView) list.findViewById(R.id.model_list_status);
        waitFor(() -> !status.getText().toString().startsWith("Downloading") && status.getText().length() > 0);
    }

    @Test
    public void launcherShowsSignInWhenNobodyIsSignedIn() throws Exception {
        assertTrue(start() instanceof LoginActivity);
    }

    @Test
    public void signInStoresTheModelsThenWelcomesAndSyncsTheList() throws Exception {
        Activity welcome = signIn(start(), "alice", "secret", R.id.login_do_login_button);
        assertTrue(welcome instanceof WelcomeActivity);

        // The "models" preference must not hold the model names, while the item_info file in the
        // files directory must hold them.
        String stored = welcome.getSharedPreferences("userdata", Context.MODE_PRIVATE).getString("models", "");
        assertFalse(stored.contains("Alice"));
        String itemInfo = new String(Files.readAllBytes(new File(welcome.getFilesDir(), "item_info").toPath()), "UTF-8");
        assertTrue(itemInfo.contains("Alice's V2 scene"));

        welcome.findViewById(R.id.welcome_continue_button).performClick();
        Activity list = StartApp.follow(welcome);
        assertEquals("[Alice's V2 scene]", listedModels(list).toString());
        waitForSync(list);
        // Downloaded files are stored under the MD5 of their full URL. The URL contains the
        // backend port, so the expected name is built at run time.
        String url = "http://127.0.0.1:" + TestApp.backendPort + "/files/v2.geom";
        assertTrue(new File(UiUtil.getModelsDirectory(list), Utils.MD5(url)).isFile());
    }

    @Test
    public void demoSignInListsTheModelsNotExpired() throws Exception {
        Activity welcome = signIn(start(), "", "", R.id.login_demo_button);
        welcome.findViewById(R.id.welcome_continue_button).performClick();
        Activity list = StartApp.follow(welcome);
        // The demo account lists these four in this order, and a model whose files exist but is
        // expired is left out.
        assertEquals("[V2 scene, V1 scene, V0 scene, Broken model]", listedModels(list).toString());
        waitForSync(list);
        assertEquals(list.getString(R.string.download_complete),
                ((TextView) list.findViewById(R.id.model_list_status)).getText().toString());
        // two files for each model not expired
        assertEquals(8, new File(UiUtil.getModelsDirectory(list)).list().length);
    }

    static Activity signInToList(String user, String password) throws Exception {
        Activity welcome = signIn(start(), user, password, R.id.login_do_login_button);
        welcome.findViewById(R.id.welcome_continue_button).performClick();
        return StartApp.follow(welcome);
    }

    @Test
    public void logOutThenSignInAgainSkipsTheWelcomeAndStartShowsTheList() throws Exception {
        // After a completed sign-in, a fresh start() opens the list directly because the session
        // is stored.
        Activity list = signInToList("demo", "demo");
        waitForSync(list);
        assertTrue(start() instanceof ModelListActivity);

        // Logging out starts the next activity asynchronously, so the test waits for it before
        // checking the stored state.
        shadowOf(list).clickMenuItem(R.id.menu_logout);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertFalse(UserDataModel.getSharedModel(list).isLoggedIn());
        Activity login = StartApp.follow(list);
        assertTrue(login instanceof LoginActivity);

        // Signing in again leads straight to the list and skips the welcome screen.
        assertTrue(signIn(login, "demo", "demo", R.id.login_do_login_button) instanceof ModelListActivity);
    }

    /**
     * Returns null when no error is set, so assertEquals(null, ...) checks that a field is clear.
     */
    private static String fieldError(Activity login, int field) {
        CharSequence error = ((EditText) login.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Reads the standard android.R.id.message view of the latest dialog, and fails the test if no
     * dialog was shown.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aSignInCancelledBeforeItRunsReportsTheCancel() {
        // Collects the cancelled flag from each completion call, so "[true]" means exactly one
        // call and that it reported a cancel.
        List<Boolean> cancelled = new ArrayList<>();
        SynchronizationModel.LoginTask task = SynchronizationModel.getSharedModel(RuntimeEnvironment.getApplication())
                .createLoginTask("demo", "demo", new SynchronizationModel.LoginTaskDelegate() {
                    @Override public void onProgressStarted() {}
                    @Override public void onLoginTaskComplete(boolean c, String sessionId, Exception e) { cancelled.add(c); }
                    @Override public void onProgressCompleted() {}
                });
        // The task is cancelled before it is ever executed. Idling the main looper then runs
        // whatever completion was posted.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", cancelled.toString());
    }

    @Test
    public void emptyFieldsAreRequiredLoginFirst() throws Exception {
        Activity login = start();
        // With both fields empty, only the login field gets the required error.
        signIn(login, "", "", R.id.login_do_login_button);
        assertEquals(login.getString(R.string.error_field_required), fieldError(login, R.id.text_login));
        assertEquals(null, fieldError(login, R.id.text_password));

        // The same activity is reused, so this also shows that the login error is cleared once
        // that field is filled.
        signIn(login, "demo", "", R.id.login_do_login_button);
        assertEquals(null, fieldError(login, R.id.text_login));
        assertEquals(login.getString(R.string.error_field_required), fieldError(login, R.id.text_password));
    }

    @Test
    public void unknownLoginAndWrongPasswordAreAnIncorrectAccount() throws Exception {
        Activity login = start();
        assertTrue(signIn(login, "nobody", "demo", R.id.login_do_login_button) instanceof LoginActivity);
        assertEquals(login.getString(R.string.error_incorrect_account), fieldError(login, R.id.text_login));

        ((EditText) login.findViewById(R.id.text_login)).setError(null);
        // The login error was reset just above, so this assertion cannot pass on the error left
        // from the unknown-login attempt.
        assertTrue(signIn(login, "demo", "wrong", R.id.login_do_login_button) instanceof LoginActivity);
        assertEquals(login.getString(R.string.error_incorrect_account), fieldError(login, R.id.text_login));
    }

    @Test
    public void outdatedAppConnectionFailureAndHttpStatusShowADialog() throws Exception {
        Activity login = start();
        // The test expects the backend to answer this account with the outdated-app response.
        signIn(login, "old", "old", R.id.login_do_login_button);
        assertEquals(login.getString(R.string.error_outdated), dialogMessage());

        // Pointing the app at a path with no service makes the backend return HTTP 404, and the
        // dialog message includes that status.
        TestApp.pointAt("http://127.0.0.1:" + TestApp.backendPort + "/nothing/");
        signIn(login, "demo", "demo", R.id.login_do_login_button);
        assertTrue(dialogMessage().contains("404"));

        // Nothing is expected to listen on local port 1, so the request fails to connect and shows
        // the connection error.
        TestApp.pointAt("http://127.0.0.1:1/");
        signIn(login, "demo", "demo", R.id.login_do_login_button);
        assertEquals(login.getString(R.string.error_connection), dialogMessage());
    }
}
