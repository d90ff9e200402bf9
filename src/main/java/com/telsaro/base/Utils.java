/*
 * Holds static helpers; loadSDKBoxConfig reads a whole asset file as text.
 */
package com.telsaro.base;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * The text of the SDKBox config in the app's assets. A config that can't be read gives "",
     * which its readers reject as malformed.
     */
    public static String loadSDKBoxConfig(Context context) {
        // try-with-resources closes the asset stream on success and on IOException alike.
        try (InputStream in = context.getAssets().open("sdkbox_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end; each pass copies only the count bytes actually read, so
            // a short last read adds no stale buffer bytes.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "loadSDKBoxConfig error", e);
            return "";
        }
    }
}
