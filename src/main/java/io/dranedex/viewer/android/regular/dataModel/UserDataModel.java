/*
 * Keeps per-user state in the private "userdata" SharedPreferences: a user id, the encrypted
 * models response, a supported-formats string and a preview-seen flag. One instance is created
 * lazily under a lock and then reused. Storing a models response clears the cached parse, writes
 * the encrypted JSON, then reads it back through the decrypt-and-parse path and writes the
 * unexpired models to an "item_info" JSON file in the app data directory. A user counts as logged
 * in only when both the id and a parseable response are stored.
 */
package io.dranedex.viewer.android.regular.dataModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.dranedex.viewer.android.engine.ModelInfo;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.regular.ModelsDownload.OpenGLExtractor;
import io.dranedex.viewer.android.regular.Utils.EncryptionUtils;
import io.dranedex.viewer.android.regular.Utils.UiUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataModel {

    private static UserDataModel instance;
    private static Object lock = new Object();

    private static String USER_ID_KEY = "userid";
    private static String RESPONSE_KEY = "models";
    private static String SUPPORTED_FORMATS_KEY = "formats";
    private static String PREVIEW_SEEN_KEY = "didSeePreview";

    private SharedPreferences prefs;

    private ModelResponseParameters parsedParams;

    private String applicationBaseDirectoryPath;
    /**
     * Only the first call's Context picks the preferences and data directory; later calls ignore
     * their argument.
     */
    public static UserDataModel getSharedModel(Context context) {

        synchronized (lock) {
            if(instance == null) {
                instance = new UserDataModel(context);
            }
            return instance;
        }
    }

    private UserDataModel(Context context) {
        prefs = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        applicationBaseDirectoryPath = UiUtil.getApplicationDataBaseDirectory(context);
    }

    public void storeUserID(String userID) {
        prefs.edit().putString(USER_ID_KEY, userID).commit();
    }

    public String getStoredUserID() {
        return prefs.getString(USER_ID_KEY, null);
    }

    public void storeModelsResponse(JSONObject modelsResponse) throws Exception {
        // Cleared first so the next read parses the new response instead of returning the previous
        // one.
        parsedParams = null;
        String enc = EncryptionUtils.encrypt(modelsResponse.toString());

        prefs.edit().putString(RESPONSE_KEY, enc).commit();

        // Builds item_info from the response just stored, so the file matches what later reads
        // return.
        storeOculusModelList(getStoredModelResponseParameters().getModelInfos());
    }

    public ModelResponseParameters getStoredModelResponseParameters() {
        String data = prefs.getString(RESPONSE_KEY, null);
        if(data == null) {
            return null;
        }
        // Parsing runs once per stored response; if decryption or parsing fails the cache stays
        // null, so null is returned and the next call tries again.
        if(parsedParams == null) {
            try {
                JSONObject json = new JSONObject(EncryptionUtils.decrypt(data));
                parsedParams = ModelResponseParameters.parseResponse(json);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        return parsedParams;
    }

    public String getSupportedFormats() {
        String formats = prefs.getString(SUPPORTED_FORMATS_KEY, null);
        // The extension string is worked out once and kept in preferences, so later calls, even
        // after a restart, read it back.
        if(formats == null) {
            OpenGLExtractor openGLExtractor = new OpenGLExtractor();
            formats = openGLExtractor.getSupportedExtensionsString();
            prefs.edit().putString(SUPPORTED_FORMATS_KEY, formats).commit();
        }
        return formats;
    }

    public boolean getPreviewSeen() {
        return prefs.getBoolean(PREVIEW_SEEN_KEY, false);
    }

    public void storePreviewAppearing() {
        prefs.edit().putBoolean(PREVIEW_SEEN_KEY, true).commit();
    }


    public boolean isLoggedIn() {
        String uid = getStoredUserID();
        ModelResponseParameters params = getStoredModelResponseParameters();

        // A stored id with a missing or unparseable response counts as logged out.
        return uid != null && params != null;
    }

    public void applyLogoutValues() {
        // The formats string and preview flag survive logout; the stored-string check in
        // getStoredModelResponseParameters keeps the old cached parse from being returned.
        prefs.edit().remove(RESPONSE_KEY).remove(USER_ID_KEY).commit();
    }

    private void storeOculusModelList(ModelInfo[] model_infos) {
        JSONObject json = new JSONObject();
        JSONArray items = new JSONArray();

        for (ModelInfo info: model_infos) {
            try {
                // Only models expiring after ModelInfo.ServerTime are written: expirationTime 500
                // against ServerTime 400 is kept, 400 against 400 is dropped.
                if (info.expirationTime > ModelInfo.ServerTime) {
                    JSONObject item = new JSONObject();
                    JSONArray content = new JSONArray();
                    // Content order is the geometry file's MD5, then the textures file's MD5, then
                    // the geometry file name.
                    content.put(Utils.MD5(info.geometryFile));
                    content.put(Utils.MD5(info.texturesFile));
                    content.put(info.geometryFile);

                    item.put("title", info.name);
                    item.put("content", content);
                    items.put(item);
                }
            } catch (Exception e) {
                Log.d("MAO", "MAO");
            }
        }

        try {
            json.put("items", items);

            String info = json.toString();

            File info_file = new File(applicationBaseDirectoryPath, "item_info");
            // The file is overwritten, so it lists only the latest response's models.
            FileOutputStream f = new FileOutputStream(info_file);
            try {
                f.write(info.getBytes("UTF-8"));
            } finally {
                f.close();
            }

        }catch (Exception e) {
            Log.d("MAO", "MAO");
        }
    }
}
