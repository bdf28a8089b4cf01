/*
 * Turns a server JSON reply into model descriptions, the server time, a developer flag and an
 * optional brand name. parseResponse does the work, and the getters only return what it found.
 * Parsing also stores the server time in the static ModelInfo.ServerTime, so every call overwrites
 * that shared value.
 */
package io.dranedex.viewer.android.regular.dataModel;

import io.dranedex.viewer.android.engine.ModelInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelResponseParameters {

    private ModelInfo[] modelInfos;

    private Long serverTime;

    private boolean isDeveloperAccount;

    private String brandName;

    private static String BRAND_KEY = "brandString";
    private static String DEVELOPER_MODE_KEY = "developer";

    public ModelResponseParameters(ModelInfo[] modelInfos, Long serverTime, boolean isDeveloperAccount, String brandName) {
        this.modelInfos = modelInfos;
        this.serverTime = serverTime;
        this.isDeveloperAccount = isDeveloperAccount;
        this.brandName = brandName;
    }

    /**
     * Any missing required key or wrong value type makes org.json throw JSONException, which
     * aborts the whole parse and returns no partial result.
     */
    public static ModelResponseParameters parseResponse(JSONObject response) throws JSONException {
        Long serverTime = response.getLong("date");
        ModelInfo.ServerTime = serverTime;

        JSONArray models = response.getJSONArray("models");

        ModelInfo[] modelInfos = new ModelInfo[models.length()];

        // Each entry needs name, mirrored, data, texture and paidTo; description alone is
        // optional, and when it is absent details is not assigned here.
        for (int i = 0; i < models.length(); ++i) {
            ModelInfo model = new ModelInfo();
            JSONObject jsonModel = models.getJSONObject(i);
            model.name = jsonModel.getString("name");
            model.mirror = jsonModel.getBoolean("mirrored");
            model.geometryFile = jsonModel.getString("data");
            model.texturesFile = jsonModel.getString("texture");
            model.expirationTime = jsonModel.getLong("paidTo");
            if(jsonModel.has("description")) {
                model.details = jsonModel.getString("description");
            }
            modelInfos[i] = model;
        }

        // Optional top-level keys: the brand falls back to null and developer mode to false when
        // the key is missing.
        String brandName = response.has(BRAND_KEY) ? response.getString(BRAND_KEY) : null;

        boolean isDeveloperAccount = response.has(DEVELOPER_MODE_KEY) ? response.getBoolean(DEVELOPER_MODE_KEY) : false;

        return new ModelResponseParameters(modelInfos, serverTime, isDeveloperAccount, brandName);
    }

    public ModelInfo[] getModelInfos() {
        return modelInfos;
    }

    public Long getServerTime() {
        return serverTime;
    }

    public boolean isDeveloperAccount() {
        return isDeveloperAccount;
    }

    public String getBrandName() {
        return brandName;
    }
}
