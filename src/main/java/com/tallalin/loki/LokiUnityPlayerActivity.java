package com.tallalin.loki;

import android.os.Bundle;
import android.util.Log;

import com.google.android.games.vkquality.VKQuality;
import com.google.firebase.MessagingUnityPlayerActivity;

/**
 * Checks VKQuality on startup and, depending on its recommendation, tells Unity to force either
 * Vulkan or GLES.
 */
public class LokiUnityPlayerActivity extends MessagingUnityPlayerActivity {

    /**
     * apiOverride holds one of these; it is set before super.onCreate and read when Unity asks for
     * its command line.
     */
    private static final int OVERRIDE_NONE = 0;
    private static final int OVERRIDE_GLES = 1;
    private static final int OVERRIDE_VULKAN = 2;

    private int apiOverride = OVERRIDE_NONE;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Check VK Quality one time on Activity startup, before Unity reads its command line.
        checkVkQuality();

        super.onCreate(savedInstanceState);
    }

    /**
     * Appends exactly one force flag, or returns cmdLine unchanged when no override was chosen.
     */
    @Override protected String updateUnityCommandLineArguments(String cmdLine) {
        if(apiOverride == OVERRIDE_VULKAN) {
            Log.i("VKQUALITY", "Passing -force-vulkan");
            return appendCommandLineArgument(cmdLine, "-force-vulkan");
        }
        else if(apiOverride == OVERRIDE_GLES) {
            Log.i("VKQUALITY", "Passing -force-gles");
            return appendCommandLineArgument(cmdLine, "-force-gles");
        }
        else {
            Log.i("VKQUALITY", "No override passed");
            return cmdLine;
        }
    }

    /**
     * Two passes. The custom list can only force GLES, and if it does, the second pass is skipped.
     * Otherwise the default check decides: results 0 to 2 force Vulkan, any other result forces
     * GLES. A failed start leaves apiOverride unchanged, so two failures mean no override.
     */
    private void checkVkQuality()
    {
        // First, check using the custom device list.
        VKQuality vkQuality = new VKQuality(this);
        int result = vkQuality.StartVkQualityWithFlags("vkquality_custom_list.vkq", 0);
        // Nonzero start results are error codes, logged by LogVkQualityError.
        if (result == 0) {
            result = vkQuality.GetVkQuality();
            LogVkQualityResult(result);
            // GLES Recommendations.
            if(result == 3 ||
                    result == 4 ||
                    result == 5 ||
                    result == 6) {
                // Vulkan or other results from the custom list set nothing, so the default check
                // still runs.
                apiOverride = OVERRIDE_GLES;
            }

            // Stopped before the same instance is started again for the second pass.
            vkQuality.StopVkQuality();
        }
        else {
            LogVkQualityError(result);
        }

        // If the custom list recommended GLES, don't run the second check.
        if(apiOverride == OVERRIDE_GLES)
            return;

        // Now, check without the custom list.
        result = vkQuality.StartVkQualityWithFlags("", 0);
        if (result == 0) {
            // -1 and -2 (not initialized, not ready) reach the else branch and force GLES.
            result = vkQuality.GetVkQuality();
            LogVkQualityResult(result);
            // Vulkan Recommendations.
            if(result == 0 ||
                    result == 1 ||
                    result == 2) {
                apiOverride = OVERRIDE_VULKAN;
            }
            else {
                // All other recommendations.
                apiOverride = OVERRIDE_GLES;
            }

            vkQuality.StopVkQuality();
        }
        else {
            LogVkQualityError(result);
        }
    }

    /**
     * Maps a GetVkQuality result to its name and logs it at info level; unknown values are logged
     * with the raw number.
     */
    private String LogVkQualityResult(int result) {
        String message;
        switch (result) {
            case -1:
                message = "RECOMMENDATION_ERROR_NOT_INITIALIZED";
                break;
            case -2:
                message = "RECOMMENDATION_NOT_READY";
                break;

            case 0:
                message = "RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH";
                break;

            case 1:
                message = "RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH";
                break;

            case 2:
                message = "RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID";
                break;

            case 3:
                message = "RECOMMENDATION_GLES_BECAUSE_OLD_DEVICE";
                break;

            case 4:
                message = "RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER";
                break;

            case 5:
                message = "RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH";
                break;

            case 6:
                message = "RECOMMENDATION_GLES_BECAUSE_PREDICTION_MATCH";
                break;
            default:
                message = "Unknown getVkQuality result: " + result;
                break;
        }

        Log.i("VKQUALITY", message);
        return message;

    }

    /**
     * Same for StartVkQualityWithFlags error codes, logged at error level.
     */
    private String LogVkQualityError(int result) {
        String message;
        switch (result) {
            case -1:
                message = "ERROR_INITIALIZATION_FAILURE";
                break;
            case -2:
                message = "ERROR_NO_VULKAN";
                break;
            case -3:
                message = "ERROR_INVALID_DATA_VERSION";
                break;
            case -4:
                message = "ERROR_INVALID_DATA_FILE";
                break;
            case -5:
                message = "ERROR_MISSING_DATA_FILE";
                break;

            default:
                message = "Unknown startVkQuality result: " + result;
                break;
        }

        Log.e("VKQUALITY", message);
        return message;
    }

    /**
     * Adds the given argument to the command line arguments, taking care its delimited from others
     * by spaces.
     * @param commandLine Existing command line the argument is to be added to.
     * @param argument    Argument you want to add.
     * @return The updated command line string.
     */
    private String appendCommandLineArgument(String commandLine, String argument) {
        // A null or empty command line yields just the argument, with no leading space.
        if (argument == null || argument.isEmpty())
            return commandLine;

        if (commandLine == null || commandLine.isEmpty())
            return argument;

        return commandLine + " " + argument;
    }
}
