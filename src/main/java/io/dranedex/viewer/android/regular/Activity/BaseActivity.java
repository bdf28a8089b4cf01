package io.dranedex.viewer.android.regular.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import io.dranedex.viewer.android.engine.ModelInfo;
import io.dranedex.viewer.android.regular.Activity.exception.MissingModelsException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingSessionIdException;
import io.dranedex.viewer.android.regular.dataModel.ModelResponseParameters;
import io.dranedex.viewer.android.regular.dataModel.UserDataModel;

/**
 * A base activity for some features reuse
 */
public class BaseActivity extends AppCompatActivity {

    protected UserDataModel userDataModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before using userDataModel. The getStored...OrLogout
        // helpers read it and would throw on null otherwise.
        userDataModel = UserDataModel.getSharedModel(this);
    }

    /**
     * Tries to extract stored models information or invokes logout with exception
     *
     * @return Models information array, or null, if cannot retrieve it
     */
    @Nullable
    protected ModelInfo[] getStoredModelInfosOrLogout() {

        // using stored variables
        ModelResponseParameters params = userDataModel.getStoredModelResponseParameters();

        // A missing parameters object and a parameters object without model infos both report the
        // same MissingModelsException.
        if (params != null) {

            ModelInfo[] infos = params.getModelInfos();

            if (infos != null) {
                return infos;

            } else {

                // Starting the login screen does not stop this activity, so callers must check for
                // null and stop their own work.
                openLoginScreenWithException(new MissingModelsException());
                return null;
            }
        } else {

            openLoginScreenWithException(new MissingModelsException());
            return null;
        }
    }

    /**
     * Returns the stored user ID as the session id. When it is null, this opens the login screen
     * with MissingSessionIdException and returns null.
     */
    @Nullable
    protected String getStoredSessionIdOrLogout() {
        String sessionId = userDataModel.getStoredUserID();

        if (sessionId != null) {

            return sessionId;
        } else {

            openLoginScreenWithException(new MissingSessionIdException());
            return null;
        }
    }

    /**
     * Open the login screen
     */
    protected void openLoginScreen() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. The pair empties the back stack, so
        // login becomes the only activity and Back cannot return here.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
    }

    /**
     * Open login activity with exception object passed to be processed
     *
     * @param exception object to be passed (essential for error message understanding)
     */
    protected void openLoginScreenWithException(Exception exception) {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // LoginActivity reads this extra by the same key and shows it in a dialog. The value
        // travels as a Serializable.
        loginIntent.putExtra(LoginActivity.EXCEPTION_OBJECT, exception);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
    }

}
