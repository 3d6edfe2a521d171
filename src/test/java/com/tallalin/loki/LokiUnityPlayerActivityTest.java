/*
 * Launches LokiUnityPlayerActivity with a "unity" extra and reads the extra back after create. The
 * tests expect one graphics flag to be appended according to the device model: -force-vulkan for
 * the first model and -force-gles for the other two. An empty command line is expected to get just
 * the flag, with no leading space.
 */
package com.tallalin.loki;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LokiUnityPlayerActivityTest {

    /** Launches the activity on a device of the given model and returns Unity's command line. */
    private static String commandLine(String model, String given) {
        // Sets Build.MODEL before the activity is created, so the activity reads this model when
        // it creates.
        ShadowBuild.setModel(model);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LokiUnityPlayerActivity.class)
                .putExtra("unity", given);
        // create alone is enough here, since the tests expect the extra to be rewritten by then.
        return Robolectric.buildActivity(LokiUnityPlayerActivity.class, intent).create().get()
                .getIntent().getStringExtra("unity");
    }

    @Test
    public void listedDeviceAtItsApiLevelGetsVulkan() {
        assertEquals("-screen-quality High -force-vulkan", commandLine("SM-S928B", "-screen-quality High"));
    }

    @Test
    public void listedDeviceBelowItsApiLevelAndUnlistedDeviceGetGles() {
        assertEquals("-screen-quality High -force-gles", commandLine("Pixel 9 Pro", "-screen-quality High"));
        assertEquals("-screen-quality High -force-gles", commandLine("Unlisted Phone", "-screen-quality High"));
    }

    @Test
    public void emptyCommandLineGetsJustTheFlag() {
        assertEquals("-force-vulkan", commandLine("SM-S928B", ""));
    }
}
