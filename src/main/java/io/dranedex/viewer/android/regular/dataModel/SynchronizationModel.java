/*
 * Logs a user in, lists the user's models and keeps a local folder of model files in step with
 * that list, talking to the server over HTTP and running each job as an AsyncTask. The shared
 * instance hands out these tasks through its create methods and lends them its UserDataModel,
 * which supplies the supported formats and receives the session id. Callers chain the tasks:
 * LoginTask yields a session id, DownloadModelsTask turns it into a JSON model list, and
 * DownloadFilesTask takes ModelInfo entries, deletes stale files, checks free space and downloads
 * missing ones. Each task calls onProgressStarted on the UI thread before its work and reports its
 * outcome to its delegate on the UI thread afterwards.
 */
package io.dranedex.viewer.android.regular.dataModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;

import io.dranedex.viewer.android.engine.ModelInfo;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.regular.Activity.exception.AppIsOutdatedException;
import io.dranedex.viewer.android.regular.Activity.exception.EmptyLoginResponseException;
import io.dranedex.viewer.android.regular.Activity.exception.EmptyModelsResponseException;
import io.dranedex.viewer.android.regular.Activity.exception.InsufficientSpaceException;
import io.dranedex.viewer.android.regular.Activity.exception.InvalidHttpResponseCodeException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingAccountException;
import io.dranedex.viewer.android.regular.Activity.exception.MissingLoginOrPasswordException;
import io.dranedex.viewer.android.regular.Activity.exception.TaskCancelledException;
import io.dranedex.viewer.android.regular.Utils.Constants;
import io.dranedex.viewer.android.regular.Utils.UiUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class SynchronizationModel {

    /**
     * Created lazily by getSharedModel while holding lock, so concurrent first calls still build
     * only one instance.
     */
    private static SynchronizationModel instance = null;
    private static Object lock = new Object();

    /**
     * Credentials that createDemoLoginTask feeds into the normal login flow.
     */
    private static final String DEMO_LOGIN = "demo", DEMO_PASSWORD = "demo";

    /**
     * The context is used only on the first call, when the instance is built; later calls return
     * the existing instance and ignore their argument.
     */
    public static SynchronizationModel getSharedModel(Context context){

        synchronized (lock) {
            if (SynchronizationModel.instance == null) {
                SynchronizationModel.instance = new SynchronizationModel(context);
            }
            return SynchronizationModel.instance;
        }

    }

    private SharedPreferences gpuPrefs;
    private UserDataModel userDataModel;

    /**
     * The UserDataModel fetched here is shared by every task this instance creates:
     * DownloadModelsTask reads formats from it and writes the session id back.
     */
    private SynchronizationModel(Context context) {
        userDataModel = UserDataModel.getSharedModel(context);

    }

    /**
     * An existing "SID" entry in the "authentication"
     * preferences is removed, and commit() writes it synchronously. If the key is absent, nothing
     * is written.
     */
    public static void removeOldModelMSID(Context activity) {
        SharedPreferences authPreferences = activity.getSharedPreferences("authentication", Context.MODE_PRIVATE);
        String tempMsid = authPreferences.getString("SID", null);
        if (tempMsid != null) {
            authPreferences.edit().remove("SID").commit();
        }
    }

    public LoginTask createLoginTask(String login, String password, LoginTaskDelegate delegate){
        return new LoginTask(login, password, delegate);
    }

    public LoginTask createDemoLoginTask(LoginTaskDelegate delegate){
        return  new LoginTask(DEMO_LOGIN, DEMO_PASSWORD, delegate);
    }

    public LogoutTask createLogoutTask(String sessionId, LogoutTaskDelegate delegate){
        return new LogoutTask(sessionId, delegate);
    }

    /**
     * The supported formats are read when the task is created, not when it runs, and are sent to
     * the server as the compression parameter.
     */
    public DownloadModelsTask createDownloadModelsTask(String sessionId, DownloadModelsTaskDelegate delegate){
        String supportedFormats = userDataModel.getSupportedFormats();
        return new DownloadModelsTask(sessionId, supportedFormats, delegate);
    }

    /**
     * The base directory is used only to measure free space; files are stored and deleted in the
     * models directory.
     */
    public DownloadFilesTask createDownloadFilesTask(ModelInfo[] modelInfos, Context context, DownloadFilesTaskDelegate delegate){
        String applicationBaseDirectory = UiUtil.getApplicationDataBaseDirectory(context);
        String modelsDirectory = UiUtil.getModelsDirectory(context);
        return new DownloadFilesTask(modelInfos, modelsDirectory, applicationBaseDirectory, delegate);
    }

    /**
     * Carries the background result to the UI thread; sessionId holds the hash returned by
     * loginRequest and stays null when exception is set.
     */
    private class LoginTaskResult{

        public String sessionId;
        public Exception exception;
    }

    /**
     * Rejects empty credentials locally, asks the server for the account's salt and derives the
     * session id from the password and that salt.
     */
    public class LoginTask extends AsyncTask<Void, Integer, LoginTaskResult>{

        private String login, password;
        private LoginTaskDelegate delegate;

        private LoginTask(String login, String password, LoginTaskDelegate delegate){
            this.login = login;
            this.password = password;
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (delegate != null){
                delegate.onProgressStarted();
            }
        }

        @Override
        protected LoginTaskResult doInBackground(Void... params) {
            LoginTaskResult result = new LoginTaskResult();

            try {

                // Failing here throws before any network access, so an empty login or password
                // costs no request.
                if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)){
                    throw new MissingLoginOrPasswordException();
                }

                result.sessionId = loginRequest(login, password);

            } catch (Exception ex){
                result.exception = ex;
            }

            return result;
        }

        /**
         * AsyncTask calls onPostExecute only when the task was not cancelled, so isCancelled()
         * passed here is false; the delegate learns progress ended before it gets the outcome.
         */
        @Override
        protected void onPostExecute(LoginTaskResult result) {
            super.onPostExecute(result);

            if (delegate != null) {
               delegate.onProgressCompleted();
               delegate.onLoginTaskComplete(isCancelled(), result.sessionId, result.exception);
            }

        }

        @Override
        protected void onCancelled(LoginTaskResult result) {
            super.onCancelled(result);

            if (delegate != null){
                delegate.onProgressCompleted();
                // result is null when the task was cancelled before doInBackground ran
                delegate.onLoginTaskComplete(isCancelled(), result == null ? null : result.sessionId, result == null ? null : result.exception);
            }

        }

        /**
         * Posts the login, checks for HTTP 200, then parses the form-encoded reply; the session id
         * returned is SHA-256 of the password joined with the decoded salt, so any parse or status
         * problem surfaces as an exception instead.
         */
        private String loginRequest(String login, String password) throws Exception{

            URL url = new URL(Constants.getBaseURL(), "alogin");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Only the login is sent; the password is combined with the salt on the device.
            String requestData = "login=" + URLEncoder.encode(login, "UTF-8");
            Utils.PutHttpRequestData(connection, requestData);

            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new InvalidHttpResponseCodeException(connection.getResponseCode(), connection.getResponseMessage() +
                        " (" + connection.getResponseCode() + ") ");

            String response = Utils.GetHttpResponseDataAsString(connection);
            // A reply such as "Salt=a%2Bb&Outdated=false" splits into two key/value parts; the
            // first gives lowKey "salt" and value "a%2Bb", decoded to "a+b", so the result is
            // SHA-256 of password + "a+b".
            String[] structFields = response.split("&");
            String part, value, passwordHash = null;
            String lowKey = "";
            int ndx;
            for (int i = 0; i < structFields.length; i++) {
                part = structFields[i];
                // Empty parts, such as the one left by a trailing "&", are skipped rather than
                // treated as malformed.
                if (part == null || part.length() <= 0)
                    continue;
                ndx = part.indexOf('=');
                if (ndx < 0)
                    throw new EmptyLoginResponseException();

                lowKey = part.substring(0, ndx).toLowerCase(); //keys are lower-cased to avoid capital / lower case mismatch
                value = part.substring(ndx+1);
                // If salt appears more than once, the last one wins; unknown keys are ignored.
                if (lowKey.equals("salt"))
                    passwordHash = Utils.EvalSHA256(password + URLDecoder.decode(value, "UTF-8"));
                else if (lowKey.equals("outdated"))
                    if (value.toLowerCase().equals("true"))
                        throw new AppIsOutdatedException();
            }

            // A reply with no salt key means the server knows no such account.
            if (passwordHash == null)
                throw new MissingAccountException();

            return passwordHash;
        }

    }

    public interface LoginTaskDelegate{

        public void onProgressStarted();
        public void onLoginTaskComplete(boolean cancelled, String sessionId, Exception exception);
        public void onProgressCompleted();
    }

    /**
     * Sends the session id to the logout endpoint; the outcome is the exception caught in the
     * background, or null on success.
     */
    public class LogoutTask extends AsyncTask<Void, Integer, Exception>{

        private String sessionId;
        private LogoutTaskDelegate delegate;

        private LogoutTask(String sessionId, LogoutTaskDelegate delegate){
            this.sessionId = sessionId;
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (delegate != null){
                delegate.onProgressStarted();
            }
        }

        @Override
        protected Exception doInBackground(Void... params) {

            try{

                logoutRequest(sessionId);
            } catch (Exception e){
                // Returning the exception instead of throwing lets it reach the UI thread as the
                // task result.
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            if (delegate != null){
                delegate.onProgressCompleted();
                delegate.onLogoutTaskComplete(isCancelled(), e);
            }

        }

        /**
         * The exception forwarded here is null both on success and when the task was cancelled
         * before doInBackground ran.
         */
        @Override
        protected void onCancelled(Exception e) {
            super.onCancelled(e);

            if (delegate != null){
                delegate.onProgressCompleted();
                delegate.onLogoutTaskComplete(isCancelled(), e);
            }

        }

        private void logoutRequest(String msid) throws Exception {

            URL url = new URL(Constants.getBaseURL(), "alogout");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The version field is fixed at 1; only the HTTP status of the reply is checked and
            // its body is not read.
            String requestData = "sid=" + URLEncoder.encode(msid, "UTF-8") + "&version=1";
            Utils.PutHttpRequestData(connection, requestData);
            connection.connect();
            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new InvalidHttpResponseCodeException(connection.getResponseCode(), connection.getResponseMessage() +
                        " (" + connection.getResponseCode() + ") ");
            }
        }
    }

    public interface LogoutTaskDelegate {
        public void onProgressStarted();
        public void onLogoutTaskComplete(boolean cancelled, Exception exception);
        public void onProgressCompleted();
    }

    /**
     * Fetches the model list for a session and parses it into a JSONObject; failures are kept in
     * exception and the result is then null.
     */
    public class DownloadModelsTask extends AsyncTask<Void, Integer, JSONObject>{

        private String sessionId, compression;
        private DownloadModelsTaskDelegate delegate;
        /**
         * Written on the background thread and read in onPostExecute or onCancelled; AsyncTask
         * makes the background writes visible to those UI-thread callbacks.
         */
        private Exception exception;

        private DownloadModelsTask(String sessionId, String compression, DownloadModelsTaskDelegate delegate){
            this.sessionId = sessionId;
            this.compression = compression;
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (delegate != null) {
                delegate.onProgressStarted();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            try {
                // A missing session id is reported with the same exception type as a missing login
                // or password.
                if (TextUtils.isEmpty(sessionId)){
                    throw new MissingLoginOrPasswordException();
                }
                String models = modelsRequest(sessionId, compression);
                return new JSONObject(models);
            } catch (Exception ex){
                exception = ex;
            }

            return null;

        }

        /**
         * The session id is stored whether or not the request succeeded, but only when a delegate
         * is set; the outcome is delivered before onProgressCompleted, the reverse of LoginTask's
         * order.
         */
        @Override
        protected void onPostExecute(JSONObject models) {
            super.onPostExecute(models);
            if (delegate != null) {

                userDataModel.storeUserID(sessionId);
                delegate.onModelsTaskComplete(isCancelled(), models, exception);
                delegate.onProgressCompleted();
            }

        }

        /**
         * A cancelled task always reports null models, even if the request had finished.
         */
        @Override
        protected void onCancelled(JSONObject models) {
            super.onCancelled(models);
            if (delegate != null){
                delegate.onModelsTaskComplete(isCancelled(), null, exception);
                delegate.onProgressCompleted();
            }

        }

        private String modelsRequest(String msid, String compression) throws Exception{

            URL url = new URL(Constants.getBaseURL(), "amodels");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The session id is URL-encoded but the compression value is appended as given.
            String requestData = "sid=" + URLEncoder.encode(msid, "UTF-8") + "&compression=" + compression;
            Utils.PutHttpRequestData(connection, requestData);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new InvalidHttpResponseCodeException(connection.getResponseCode(), connection.getResponseMessage() +
                        " (" + connection.getResponseCode() + ") ");

            String response = Utils.GetHttpResponseDataAsString(connection);

            // An empty body and the literal reply "outdated" (any letter case) are turned into
            // specific exceptions before the body is handed to the JSON parser.
            if (response.length() == 0)
                throw new EmptyModelsResponseException();
            if (response.toLowerCase().equals("outdated"))
                throw new AppIsOutdatedException();

            return response;
        }
    }

    public interface DownloadModelsTaskDelegate{
        public void onProgressStarted();
        public void onModelsTaskComplete(boolean cancelled, JSONObject models, Exception exception);
        public void onProgressCompleted();
    }

    /**
     * Keeps the models directory matching the unexpired models: files no longer needed are
     * deleted, the sizes of missing ones are requested, and they are downloaded only if they fit
     * in free space.
     */
    public class DownloadFilesTask extends AsyncTask<Void, Integer, DownloadFilesTaskResult>{

        /**
         * 512 * 1024 = 524288 bytes of head-room that must remain free on top of the estimated
         * download size.
         */
        private static final long SIZE_ESTIMATION_THRESHOLD = 512*1024;

        private ModelInfo[] modelInfos;
        private String modelsDirectoryPath;
        private Handler mainThreadHandler;
        /**
         * Total of the successful size estimates; it stays 0 until the free-space check passes,
         * and it is the denominator for progress reports.
         */
        private long estimatedSize = 0;
        /**
         * Running count of bytes received across all files; it grows on the background thread
         * through trackProgress.
         */
        private long completedSize = 0;
        private DownloadFilesTaskDelegate delegate;
        private String applicationBaseDirectoryPath;

        public DownloadFilesTask(ModelInfo[] modelInfos, String modelsDirectoryPath, String applicationBaseDirectoryPath, DownloadFilesTaskDelegate delegate) {
            this.modelInfos = modelInfos;
            this.modelsDirectoryPath = modelsDirectoryPath;
            this.applicationBaseDirectoryPath = applicationBaseDirectoryPath;
            this.delegate = delegate;
            // Bound to the main looper so progress callbacks run on the UI thread while downloads
            // are still in progress.
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (delegate != null) {
                delegate.onProgressStarted();
            }
        }

        @Override
        protected DownloadFilesTaskResult doInBackground(Void... params) {

            DownloadFilesTaskResult.Status status = DownloadFilesTaskResult.Status.Completed;

            // The result of mkdir is ignored; an existing directory is fine.
            new File(modelsDirectoryPath).mkdir();

            List<String> fileUrls = getRequiredUrlsList();
            List<String> filePaths = getExistingFilesList();
            List<FileDownloadTicket> filesForDownload = new ArrayList<>();
            ArrayList<String> filesForDeletion = new ArrayList<>();

            // Fills filesForDownload and filesForDeletion in place from the required URLs and the
            // names currently on disk.
            determineFileActions(fileUrls, filePaths, filesForDownload, filesForDeletion);

            int downloadedFiles = 0;

            // IMPORTANT: free space determination and files deletion are located inside try/catch section
            // as they may lead to interrupting the task which triggers TaskCancelledException
            try {
                // Deletion runs before free space is measured, so space freed by stale files
                // counts toward the new downloads.
                cancelIfNeeded();
                removeFiles(filesForDeletion);

                long freeSpace = determineFreeSpace();

                long estimatedFileSizes = 0;
                List<FileDownloadTicket> newFileDownloadTickets = new ArrayList<>();
                // Each missing file gets a HEAD request; files whose size cannot be read are left
                // out of the download list but still count in totalFiles below.
                for (FileDownloadTicket ticket:filesForDownload) {
                    cancelIfNeeded();
                    SizeEstimationResult res = fileSizeRequest(ticket.url);
                    if (res.estimatedSuccessfully){
                        newFileDownloadTickets.add(ticket);
                        estimatedFileSizes += res.estimation;
                    }
                }

                // Example: estimates of 3000000 bytes plus 524288 need 3524288 free; with 3400000
                // available the task ends as InsufficientSpace and nothing is downloaded.
                if (estimatedFileSizes + SIZE_ESTIMATION_THRESHOLD > freeSpace) {
                    throw new InsufficientSpaceException();
                }
                this.estimatedSize = estimatedFileSizes;

                // A file whose download fails does not stop the loop; only cancellation leaves it
                // early.
                for (FileDownloadTicket ticket : newFileDownloadTickets) {
                    cancelIfNeeded();
                    if (downloadFile(ticket)) downloadedFiles++;
                }

            } catch (TaskCancelledException e) {
                status = DownloadFilesTaskResult.Status.Cancelled;
            }
            catch (InsufficientSpaceException e) {
                status = DownloadFilesTaskResult.Status.InsufficientSpace;
            }

            // failedFiles counts every missing file that was not downloaded: 5 missing, 1 without
            // a size estimate and 3 downloaded gives 2 failed.
            int totalFiles = filesForDownload.size();
            int failedFiles = totalFiles - downloadedFiles;

            DownloadFilesTaskResult result = new DownloadFilesTaskResult(failedFiles, downloadedFiles);
            result.status = status;

            return result;
        }



        @Override
        protected void onPostExecute(DownloadFilesTaskResult result) {
            super.onPostExecute(result);

            if (delegate != null) {
                delegate.onProgressCompleted();
                delegate.onDownloadTaskComplete(result);
            }

        }

        /**
         * Unlike onPostExecute, this path reports only the result and does not call
         * onProgressCompleted; the result may be null if cancellation came before doInBackground
         * ran.
         */
        @Override
        protected void onCancelled(DownloadFilesTaskResult result) {
            super.onCancelled(result);

            if (delegate != null){
                delegate.onDownloadTaskComplete(result);
            }

        }

        /**
         * Turns AsyncTask cancellation into an exception so doInBackground can leave its loops
         * through one catch block.
         */
        private void cancelIfNeeded() throws TaskCancelledException {
            if (isCancelled()){
                throw new TaskCancelledException();
            }
        }

        /**
         * The posted runnable reads estimatedSize and completedSize when it runs, so it may report
         * a total that already includes later increments.
         */
        private void trackProgress(long incrementSize){

            completedSize += incrementSize;

            if (delegate != null) {

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onDownloadProgress(estimatedSize, completedSize);
                    }
                });
            }

        }

        /**
         * Downloads into "<name>.part" and renames it to "<name>" only after a complete copy, so a
         * file under its final name is only ever a finished download; returns whether that copy
         * succeeded.
         */
        private boolean downloadFile(FileDownloadTicket fileDownloadTicket){
            boolean result = false;

            Uri uriPartFile = Uri.parse(modelsDirectoryPath + File.separator + fileDownloadTicket.filename + ".part");
            Uri uriFinalFile = Uri.parse(modelsDirectoryPath + File.separator + fileDownloadTicket.filename);

            try {
                URL url = new URL(fileDownloadTicket.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");

                conn.setRequestProperty("Accept-Encoding", "gzip");

                conn.setDoInput(true);
                conn.setDoOutput(false);

                conn.connect();

                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new InvalidHttpResponseCodeException(conn.getResponseCode(), conn.getResponseMessage() +
                            " (" + conn.getResponseCode() + ") ");

                InputStream in = new BufferedInputStream(conn.getInputStream());

                // The stream is unzipped only when the server says it sent gzip, since
                // Accept-Encoding merely allows it.
                String encoding = conn.getHeaderField("Content-Encoding");
                if (encoding != null && "gzip".compareToIgnoreCase(encoding) == 0)
                    in = new GZIPInputStream(in);

                // A leftover part file from an earlier attempt is removed so the copy starts from
                // an empty file.
                File partialCreateFile = new File(uriPartFile.getPath());
                if (partialCreateFile.exists())
                    partialCreateFile.delete();

                partialCreateFile.createNewFile();

                OutputStream out = new FileOutputStream(uriPartFile.getPath());

                // Each chunk copied is passed to trackProgress, so completedSize grows as bytes
                // arrive rather than per file.
                result = Utils.FromStreamToStream(in, out, this, new Utils.IProgressInc() {
                    @Override
                    public void ProgressInc(int inc) {
                        trackProgress(inc);
                    }
                });

                out.close();

                // The return value of renameTo is not checked, so result stays true even if the
                // rename does not happen.
                if (result) {
                    File partialFile = new File(uriPartFile.getPath());
                    File finalFile = new File(uriFinalFile.getPath());
                    partialFile.renameTo(finalFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any failure, including an exception before the copy, removes the final-named file.
            if (!result){
                new File(uriFinalFile.getPath()).delete();
            }

            return result;
        }

        /**
         * Free bytes for the app's filesystem, computed as available blocks times block size.
         */
        private long determineFreeSpace(){

            StatFs fs = new StatFs(applicationBaseDirectoryPath);

            return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        }

        /**
         * Names are resolved against the models directory; deletion results are not checked.
         */
        private void removeFiles(List<String> fileNames) {

            for (String filename : fileNames) {
                File file = new File(modelsDirectoryPath, filename);
                file.delete();
            }
        }

        /**
         * Each URL maps to a local name equal to the MD5 of the URL; a URL whose name is not on
         * disk needs downloading, and a stored file whose name is not among the required names is
         * deleted.
         */
        private void determineFileActions(List<String> sourceURLs, List<String> storedFilenames, List<FileDownloadTicket> filesForDownload, List<String> filesForDeletion){
            Map<String, String> fileUrisToNamesMap = new HashMap<>();
            for (String fileUrl:sourceURLs) {
                fileUrisToNamesMap.put(fileUrl, Utils.MD5(fileUrl));
            }
            filesForDownload.clear();
            // A URL listed twice yields two tickets, because existence is checked before any
            // download starts.
            for (String fileUrl:sourceURLs) {
                String encodedURLName = fileUrisToNamesMap.get(fileUrl);
                if (! new File(modelsDirectoryPath, encodedURLName).exists()) {
                    filesForDownload.add(new FileDownloadTicket(fileUrl, encodedURLName));
                }
            }

            filesForDeletion.clear();
            // Leftover "<md5>.part" files and files of expired models match no required name, so
            // both land in the deletion list.
            for (String fileName:storedFilenames) {
                if (! fileUrisToNamesMap.containsValue(Uri.parse(fileName).getLastPathSegment())) {
                    filesForDeletion.add(fileName);
                }
            }
        }

        private List<String> getExistingFilesList(){

            File directory = new File(modelsDirectoryPath);

            String[] filesNamesArray = directory.list();
            return new ArrayList<>(Arrays.asList(filesNamesArray));
        }

        /**
         * Only models whose expirationTime is later than ModelInfo.ServerTime contribute, each
         * adding both its geometry and its textures URL.
         */
        private List<String> getRequiredUrlsList(){

            ArrayList<String> result = new ArrayList<>();

            for (ModelInfo modelInfo:modelInfos) {
                if (modelInfo.expirationTime > ModelInfo.ServerTime) {
                    result.add(modelInfo.geometryFile);
                    result.add(modelInfo.texturesFile);
                }
            }

            return result;
        }

        /**
         * Asks with HEAD for the size carried in the "Content-Full-size" header; any failure,
         * including a missing header making parseLong throw, yields estimation 0 with
         * estimatedSuccessfully false.
         */
        private SizeEstimationResult fileSizeRequest(String url) {
            long result = 0;
            boolean isOK = false;
            try {
                URL urlEx = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlEx.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("HEAD");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setDoInput(true);
                connection.setDoOutput(false);

                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new InvalidHttpResponseCodeException(connection.getResponseCode(), connection.getResponseMessage() +
                            " (" + connection.getResponseCode() + ") ");

                String sizeString = connection.getHeaderField("Content-Full-size");
                result = Long.parseLong(sizeString);
                isOK = true;
            } catch (Exception ex) {
                // size could not be determined; the file is skipped
                result = 0;
            }
            return new SizeEstimationResult(result, isOK);
        }

        /**
         * estimation is meaningful only when estimatedSuccessfully is true; otherwise it is 0.
         */
        private class SizeEstimationResult {
            public long estimation;
            public boolean estimatedSuccessfully;
            public SizeEstimationResult(long estimation, boolean estimatedSuccessfully) {
                this.estimation = estimation;
                this.estimatedSuccessfully = estimatedSuccessfully;
            }
        }

        /**
         * filename is the MD5-derived local name that determineFileActions computed for url.
         */
        private class FileDownloadTicket{

            public Exception exception = null;
            public String url;
            public String filename;

            public FileDownloadTicket(String url, String filename) {
                this.url = url;
                this.filename = filename;
            }
        }
    }

    /**
     * onDownloadProgress is delivered on the main thread through the task's handler, between
     * onProgressStarted and the completion callback.
     */
    public interface DownloadFilesTaskDelegate{
        public void onProgressStarted();
        public void onDownloadTaskComplete(DownloadFilesTaskResult result);
        public void onDownloadProgress(long estimatedSize, long completedSize);
        public void onProgressCompleted();
    }

}
