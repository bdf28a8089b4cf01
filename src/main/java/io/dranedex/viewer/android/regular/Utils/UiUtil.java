package io.dranedex.viewer.android.regular.Utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import io.dranedex.viewer.android.regular.Activity.exception.AppIsOutdatedException;
import io.dranedex.viewer.android.regular.Activity.exception.EmptyLoginResponseException;
import io.dranedex.viewer.android.regular.Activity.exception.InvalidHttpResponseCodeException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingAccountException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingLoginOrPasswordException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingModelsException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingSessionIdException;
import io.dranedex.viewer.android.regular.R;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class UiUtil {

    /**
     * Shows a dialog with a readable message for the exception and an OK button.
     */
    public static void showExceptionDialog(Exception exception, Activity activity) {
        String message;
        if (exception instanceof AppIsOutdatedException) {
            message = activity.getString(R.string.error_outdated);
        } else if (exception instanceof MissingAccountException) {
            message = activity.getString(R.string.error_incorrect_account);
        } else if (exception instanceof MissingLoginOrPasswordException) {
            message = activity.getString(R.string.error_field_required);
        } else if (exception instanceof MissingModelsException) {
            message = activity.getString(R.string.error_missing_models);
        } else if (exception instanceof MissingSessionIdException) {
            message = activity.getString(R.string.error_missing_session);
        } else if (exception instanceof EmptyLoginResponseException) {
            message = activity.getString(R.string.error_bad_response);
        } else if (exception instanceof InvalidHttpResponseCodeException) {
            message = activity.getString(R.string.error_server, exception.getLocalizedMessage());
        } else if (exception instanceof SocketException || exception instanceof SocketTimeoutException
                || exception instanceof UnknownHostException) {
            message = activity.getString(R.string.error_connection);
        } else {
            message = exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : exception.toString();
        }

        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static String getApplicationDataBaseDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getModelsDirectory(Context context) {
        return getApplicationDataBaseDirectory(context) + File.separator + "models";
    }
}
