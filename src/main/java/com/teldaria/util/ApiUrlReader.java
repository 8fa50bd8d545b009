/*
 * Reads the default server address from the asset config.properties (key api_url). The app uses
 * it when the SERVERURL preference is empty; it ends in "/" because paths are appended directly.
 */
package com.teldaria.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class ApiUrlReader {

    public static String getApiUrl(Context context) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open("config.properties");
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return "";
        }
        return properties.getProperty("api_url", "");
    }
}
