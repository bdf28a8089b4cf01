package io.dranedex.viewer.android.regular.Utils;

import android.util.Base64;

import io.dranedex.viewer.android.engine.ModelInfo;

/**
 * Text encryption for values kept in preferences: the AES scheme of ModelInfo, as Base64 text.
 */
public class EncryptionUtils {

    public static String encrypt(String text) throws Exception {
        byte[] bytes = ModelInfo.Encrypt(ModelInfo.GenerateKey(), text.getBytes("UTF-8"));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        byte[] bytes = ModelInfo.Decrypt(ModelInfo.GenerateKey(), Base64.decode(text, Base64.NO_WRAP));
        return new String(bytes, "UTF-8");
    }
}
