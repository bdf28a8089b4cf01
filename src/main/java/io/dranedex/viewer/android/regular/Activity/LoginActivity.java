package io.dranedex.viewer.android.regular.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.dranedex.viewer.android.regular.Activity.exception.EmptyModelsResponseException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingAccountException;
import io.dranedex.viewer.android.regular.R;
import io.dranedex.viewer.android.regular.Utils.UiUtil;
import io.dranedex.viewer.android.regular.dataModel.SynchronizationModel;
import io.dranedex.viewer.android.regular.dataModel.UserDataModel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Login activity class. Contains all the fields for user account information
 */
public class LoginActivity extends BaseActivity {
    /**
     * Name of the object to be passed to login activity as an exception (probably containing some of the information for error dialog)
     */
    public static final String EXCEPTION_OBJECT = "exception";

    // refs
    private Button loginButton;
    private Button demoButton;

    private EditText loginEditText;
    private EditText passwordEditText;

    private View progressBox;
    private ProgressBar progressBar;

    // ref to data model
    private SynchronizationModel syncModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate sets userDataModel, which launchModelsOrWelcoming reads later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // getting UI refs
        loginButton = (Button) findViewById(R.id.login_do_login_button);
        demoButton = (Button) findViewById(R.id.login_demo_button);

        loginEditText = (EditText) findViewById(R.id.text_login);
        passwordEditText = (EditText) findViewById(R.id.text_password);

        progressBox = findViewById(R.id.login_progress_box);
        progressBar = (ProgressBar) findViewById(R.id.login_progress_bar);

        // model ref
        syncModel = SynchronizationModel.getSharedModel(this);

        // config
        configureViews();

        // presenting errors (if had any)
        Serializable exceptionObj = getIntent().getSerializableExtra(EXCEPTION_OBJECT);

        // Any other serializable value under the key, or no value at all, is ignored without a
        // dialog.
        if (exceptionObj != null && exceptionObj instanceof Exception) {

            Exception loginException = (Exception) exceptionObj;

            UiUtil.showExceptionDialog(loginException, this);
        }
    }

    /**
     * Performs configuration of the main screen
     */
    private void configureViews() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performDemoLogin();
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

                // if done editing
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // The Done action on the password field follows the same path as the login
                    // button.
                    attemptLogin();
                }

                // Returning false leaves the action unconsumed, so the editor still applies its
                // default handling.
                return false;
            }
        });
    }

    /**
     * Attempt login method. Checks, if username/password pair fits the constraints of fields and tries to perform login
     */
    private void attemptLogin() {
        // Reset errors.
        loginEditText.setError(null);
        passwordEditText.setError(null);

        // hiding keyboard
        View view = getCurrentFocus();

        // getCurrentFocus returns null when no view has focus, and then there is no keyboard to
        // hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Store values at the time of the login attempt.
        String login = loginEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // The login task starts only when both fields are non-empty.
        if (performFieldValuesValidation(login, password)) {
            performLogin(login, password);
        }
    }

    /**
     * This is the second step after a successful login. The session id from the login task is used
     * to download models. The session id and the response are stored only after the download
     * succeeds, so a failed download writes nothing.
     */
    private void performModelLoading(final String sessionId) {
        final UserDataModel userModel = UserDataModel.getSharedModel(this);

        modelsTask = syncModel.createDownloadModelsTask(sessionId, new SynchronizationModel.DownloadModelsTaskDelegate() {
            @Override
            public void onModelsTaskComplete(boolean taskCancelled, JSONObject response, Exception exception) {

                // A cancelled task produces no message and no error on the fields.
                if (!taskCancelled) {

                    if (exception == null) { // models answer was received and parsed successfully

                        try {
                            // If either store call throws, the exception is dropped and no next
                            // screen is opened. In that case the session id may already be stored
                            // without the models response.
                            userModel.storeUserID(sessionId);
                            userModel.storeModelsResponse(response);

                            // opening models list activity
                            launchModelsOrWelcoming();
                        } catch (Exception e) {
                            // this catching is redundant
                        }
                    } else {

                        // An empty models response is presented the same way as a missing account:
                        // as an incorrect-account error on the login field.
                        if (exception instanceof EmptyModelsResponseException) {
                            loginEditText.setError(getString(R.string.error_incorrect_account));
                            loginEditText.requestFocus();
                        } else {
                            UiUtil.showExceptionDialog(exception, LoginActivity.this);
                        }
                    }
                } else {
                    // do nothing, because this is a user-called task cancel
                }
            }

            @Override
            public void onProgressStarted() {
                // The progress box is shared by the login task and the models task.
                progressBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressCompleted() {
                // INVISIBLE, not GONE, so the layout keeps its space and the screen does not
                // shift.
                progressBox.setVisibility(View.INVISIBLE);
            }
        });

        // executing models download task
        modelsTask.execute();
    }

    /**
     * Method creates login task delegate. It is a delegate, cause several different task needs to have the same delegate callbacks
     *
     * @return Delegate for sync model
     */
    private SynchronizationModel.LoginTaskDelegate createLoginDelegate() {
        // Regular and demo login share this delegate, so both continue into performModelLoading
        // with the session id they receive.
        return new SynchronizationModel.LoginTaskDelegate() {
            @Override
            public void onLoginTaskComplete(boolean taskCancelled, String sessionId, Exception exception) {

                // telling final things to login activity
                if (!taskCancelled) {

                    if (exception == null) {

                        performModelLoading(sessionId);
                    } else {

                        if (exception instanceof MissingAccountException) {
                            loginEditText.setError(getString(R.string.error_incorrect_account));
                            loginEditText.requestFocus();
                        } else {
                            UiUtil.showExceptionDialog(exception, LoginActivity.this);
                        }
                    }
                } else {
                    // do nothing, because this is a user-called task cancel
                }
            }

            @Override
            public void onProgressStarted() {
                progressBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressCompleted() {
                progressBox.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Shows models activity or welcoming activity.
     * If user had already seen welcoming activity, no need to show it for him once again
     */
    private void launchModelsOrWelcoming() {

        // When the preview was already seen, the model list opens directly. Otherwise the welcome
        // screen opens first. Both receive the downloadFiles extra set to true.
        if (userDataModel.getPreviewSeen()) { // need to show models

            Intent modelsIntent = new Intent(LoginActivity.this, ModelListActivity.class);
            modelsIntent.putExtra("downloadFiles", true);
            // No flags are set and finish is not called, so the login screen stays on the back
            // stack beneath the next screen.
            startActivity(modelsIntent);
        } else { // launch welcoming

            Intent welcomeIntent = new Intent(LoginActivity.this, WelcomeActivity.class);
            welcomeIntent.putExtra("downloadFiles", true);
            startActivity(welcomeIntent);
        }
    }

    /**
     * Logs in using demo account
     */
    private void performDemoLogin() {

        // take login task from model (through factory method) and executes it
        loginTask = syncModel.createDemoLoginTask(createLoginDelegate());
        loginTask.execute();
    }

    /**
     * Performs a general login, according the login and password fields
     *
     * @param login    Login string
     * @param password Password string
     */
    private void performLogin(String login, String password) {

        // take login task from model (through factory method) and executes it
        loginTask = syncModel.createLoginTask(login, password, createLoginDelegate());
        loginTask.execute();
    }

    /**
     * These hold only the most recently created task. Starting a new login replaces the reference.
     */
    private SynchronizationModel.LoginTask loginTask;
    private SynchronizationModel.DownloadModelsTask modelsTask;

    /**
     * Returns true only when both fields are non-empty. The login field is checked first, so the
     * password error appears only when a login was entered, and at most one field gets an error
     * and focus.
     */
    private boolean performFieldValuesValidation(String login, String password) {
        //TODO: add validation checks

        boolean cancel = false;
        View focusView = null;

        // Check for a valid login.
        if (TextUtils.isEmpty(login)) {
            loginEditText.setError(getString(R.string.error_field_required));
            focusView = loginEditText;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password) && !cancel) {
            passwordEditText.setError(getString(R.string.error_field_required));
            focusView = passwordEditText;
            cancel = true;
        }

        if (cancel) {
            // focusView is always set when cancel is true.
            focusView.requestFocus();
        }

        return !cancel;
    }
}
