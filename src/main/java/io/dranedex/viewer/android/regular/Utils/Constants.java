package io.dranedex.viewer.android.regular.Utils;

import java.net.MalformedURLException;
import java.net.URL;

public class Constants {

    /**
     * The backend's base URL, read from the system property "viewer.baseUrl".
     */
    public static URL getBaseURL() throws MalformedURLException {
        return new URL(System.getProperty("viewer.baseUrl", "https://viewer-api.example/"));
    }
}
