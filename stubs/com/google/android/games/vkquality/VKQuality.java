// Stand-in for the VKQuality library, whose real check reads the device's GPU and driver. It
// decides from Build.MODEL and Build.VERSION.SDK_INT alone. A device list is read from the app's
// assets as plain text, one device a line: "model,minimum API level".
package com.google.android.games.vkquality;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public class VKQuality {

    private final Context context;
    /**
     * -1 (RECOMMENDATION_ERROR_NOT_INITIALIZED) until a start succeeds, and again after a stop.
     */
    private int recommendation = -1;

    public VKQuality(Context context) {
        this.context = context;
    }

    /**
     * An empty listFile runs the default check. Returns 0, or -5 (ERROR_MISSING_DATA_FILE) when
     * the list is not in the assets, or -4 (ERROR_INVALID_DATA_FILE) when it can't be read.
     */
    public int StartVkQualityWithFlags(String listFile, int flags) {
        if (listFile.isEmpty()) {
            // VULKAN_BECAUSE_PREDICTION_MATCH from Android 10 on, else GLES_BECAUSE_OLD_DEVICE.
            recommendation = Build.VERSION.SDK_INT >= 29 ? 1 : 3;
            return 0;
        }
        // GLES_BECAUSE_NO_DEVICE_MATCH unless the list names this device.
        int result = 5;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(listFile)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] device = line.split(",");
                int minApiLevel = Integer.parseInt(device[1].trim());
                if (device[0].trim().equals(Build.MODEL)) {
                    // VULKAN_BECAUSE_DEVICE_MATCH, or GLES_BECAUSE_OLD_DRIVER below its level.
                    result = Build.VERSION.SDK_INT >= minApiLevel ? 0 : 4;
                }
            }
        } catch (FileNotFoundException e) {
            return -5;
        } catch (Exception e) {
            return -4;
        }
        recommendation = result;
        return 0;
    }

    public int GetVkQuality() {
        return recommendation;
    }

    public void StopVkQuality() {
        recommendation = -1;
    }
}
