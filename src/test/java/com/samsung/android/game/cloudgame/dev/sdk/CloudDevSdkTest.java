/*
 * Tests CloudDevSdk against a DevService bound in the same process. setUp installs the cloud
 * package as a system app and routes the service intent to DevService's binder, and each test then
 * breaks one condition at a time. The callback records every answer as a string, and kinds are
 * copied into a TreeMap so that map order never affects the comparisons.
 */
package com.samsung.android.game.cloudgame.dev.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.game.cloudgame.dev.service.DevService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import log.SdkLogTree;

@RunWith(RobolectricTestRunner.class)
public class CloudDevSdkTest {

    private static final String SERVICE_PACKAGE = "com.samsung.android.game.cloudgame.dev.service";
    private static final Intent SERVICE_INTENT =
            new Intent(SERVICE_PACKAGE + ".ACTION_START").setPackage(SERVICE_PACKAGE);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final CloudDevCallback callback = new CloudDevCallback() {
        @Override public void onSuccess(Map<String, String> kinds) {
            // TreeMap sorts the keys, so {tier=2, nickname=Ana} always prints as {nickname=Ana,
            // tier=2}.
            answers.add("success " + new TreeMap<>(kinds));
        }

        @Override public void onError(String reason) {
            answers.add("error " + reason);
        }
    };

    @Before
    public void setUp() {
        // With flags 0 instead, requests fail with "This is not CloudEnvironment", as the later
        // tests show.
        installCloudService(ApplicationInfo.FLAG_SYSTEM);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(SERVICE_INTENT,
                new ComponentName(SERVICE_PACKAGE, DevService.class.getName()),
                Robolectric.setupService(DevService.class).onBind(SERVICE_INTENT));
    }

    private void installCloudService(int flags) {
        PackageInfo service = new PackageInfo();
        service.packageName = "com.samsung.android.game.cloudgame.service";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        service.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(service);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestAnswersTheValuesThatWereSent() {
        CloudDevSdk.INSTANCE.send(app, Map.of("nickname", "Ana", "tier", "2"), callback);
        idle();
        CloudDevSdk.INSTANCE.request(app, List.of("nickname", "tier"), callback);
        idle();
        // Both the send and the request are expected to answer with the sent map.
        assertEquals(List.of("success {nickname=Ana, tier=2}", "success {nickname=Ana, tier=2}"), answers);
    }

    @Test
    public void errorsReachOnError() {
        CloudDevSdk.INSTANCE.request(app, List.of("gaid"), callback);
        // With no idle between the two calls, the second is rejected at once, so its error is
        // recorded before the first call's success {} is delivered.
        CloudDevSdk.INSTANCE.request(app, List.of("gaid"), callback);
        idle();
        assertEquals(List.of("error Previous request is not finished", "success {}"), answers);

        answers.clear();
        // Clearing the requested permissions makes a request for gaid fail with the AD_ID error.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[0];
        CloudDevSdk.INSTANCE.request(app, List.of("gaid"), callback);
        // Once the service cannot be bound, send is answered with "!Error".
        shadowOf(app).declareActionUnbindable(SERVICE_INTENT.getAction());
        CloudDevSdk.INSTANCE.send(app, Map.of("tier", "2"), callback);
        // Reinstalling without FLAG_SYSTEM replaces the system flag. All three errors are recorded
        // without an idle, so each one is reported synchronously.
        installCloudService(0);
        CloudDevSdk.INSTANCE.request(app, List.of("tier"), callback);
        assertEquals(List.of("error There is no AD_ID permission", "error !Error",
                "error This is not CloudEnvironment"), answers);
    }

    @Test
    public void sdkLogTreeForwardsInfoAndErrorUnderItsTagAndDropsDebug() {
        // Without FLAG_SYSTEM the request fails, which logs both its info line and its error.
        installCloudService(0);
        ShadowLog.clear();
        CloudDevSdk.INSTANCE.request(app, List.of("gaid"), callback);
        // Logs a DEBUG message directly through SdkLogTree; the test expects it to be dropped.
        new SdkLogTree().log(Log.DEBUG, "[(CloudDevSdkTest.java:1):test] ", "dropped");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The test expects every entry to carry the fixed tag "CloudDevSdk", with the caller's
        // [(file:line):method] prefix moved into the message; \d+ keeps the pattern independent of
        // line numbers.
        assertTrue(logs.stream().allMatch(item -> item.tag.equals("CloudDevSdk")));
        assertTrue(logs.stream().anyMatch(item -> item.type == Log.INFO
                && item.msg.matches("\\[\\(CloudDevSdk\\.kt:\\d+\\):request] Request kinds: \\[gaid]")));
        assertTrue(logs.stream().anyMatch(item -> item.type == Log.ERROR
                && item.msg.endsWith("] This is not CloudEnvironment")));
        assertTrue(logs.stream().noneMatch(item -> item.msg.contains("dropped")));
    }
}
