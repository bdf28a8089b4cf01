/*
 * Holds one model entry and turns the server's model list into entries. Parse reads a JSON object:
 * its "date" goes into the shared static ServerTime, and each element of its "models" array
 * becomes one entry. LoadAndParse decrypts a file with AES under the GenerateKey bytes and then
 * parses it. Save encrypts text with the same key and call, so files written by Save are what
 * LoadAndParse reads back.
 */
package io.dranedex.viewer.android.engine;

import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.vrgui.ModelInfoParsingException;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelInfo {

	public String name;
	public String details;
	public boolean mirror;
	public String geometryFile;
	public String texturesFile;
	public long expirationTime;
	
	public static long ServerTime;
	
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Compares every field except details and expirationTime; a null name or file field on this
	 * object throws NullPointerException.
	 */
	public boolean equalsExceptEndTime(ModelInfo r)
	{
		return name.equals(r.name) &&
				mirror == r.mirror &&
				geometryFile.equals(r.geometryFile) &&
				texturesFile.equals(r.texturesFile);
	}
	
	public static ModelInfo[] Parse(String inputStr) throws ModelInfoParsingException {
		try {
		
			JSONObject inputJson = new JSONObject(inputStr);
		
			// The static is overwritten before any model is read, so it keeps the new date even
			// when a later field makes the parse fail.
			ServerTime = inputJson.getLong("date");
		
			JSONArray modelsJson = inputJson.getJSONArray("models");
		
			ModelInfo[] outputModels = new ModelInfo[modelsJson.length()];
			for (int i = 0; i < modelsJson.length(); i++) {
				ModelInfo m = new ModelInfo();
				JSONObject j = modelsJson.getJSONObject(i);
				m.name = j.getString("name");
				m.details = j.getString("description");
				m.mirror = j.getBoolean("mirrored");
				m.geometryFile = j.getString("data");
				m.texturesFile = j.getString("texture");
				m.expirationTime = j.getLong("paidTo");
				
				outputModels[i] = m;
			}
			return outputModels;
		} catch (JSONException e)
		{
			// Any missing key or wrong value type ends the whole parse, and no partial array is
			// returned.
			throw new ModelInfoParsingException(e.getLocalizedMessage());
		}
	}

	public static byte[] Encrypt(byte[] key, byte[] bytes) throws Exception {
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(bytes);
    }
	
    public static byte[] Decrypt(byte[] key, byte[] bytes) throws Exception {
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(bytes);
    }
	
	public static byte[] GenerateKey() {
		return "KEY_PLACEHOLDER_".getBytes();
	}
	
	public static ModelInfo[] LoadAndParse(File f) {
		try {
			// Any failure in reading, decrypting or parsing yields null, so callers must check for
			// it.
			ModelInfo[] models = Parse(new String((Decrypt(GenerateKey(), Utils.ReadAllBytes(f))), "UTF-8"));
			return models;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static void Save(File f, String rawText) {
		FileOutputStream sw;
		try {
			sw = new FileOutputStream(f);
			try {
				// Open and write errors are swallowed; the finally block closes the stream again,
				// and a second close is tolerated.
				sw.write(Encrypt(GenerateKey(), rawText.getBytes("UTF-8")));
				sw.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			finally {
				try { sw.close(); } catch (Exception e) { }
			}
		} catch (Exception e1) {
			// ignore
		} 
	}
	
}
