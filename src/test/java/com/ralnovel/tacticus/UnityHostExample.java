/*
 * Runs the plug-ins end to end in a single test that prints each answer instead of asserting it.
 * The device is set up first: model, locale, the system cloud package, the bound dev service, the
 * store with provider version 1.0, a signed-in provider and a location setting. Only then is the
 * activity launched, because its command line depends on the model. The plug-in calls follow in
 * the order the game's scripts would make them, with an idle after each group so that answers
 * posted to the main looper are printed before the next call.
 */
package com.ralnovel.tacticus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dralanix.uniwebview.internal.obfuscated.G;
import com.ralnovel.agesignals.AndroidAgeSignals;
import com.ralnovel.agesignals.SamsungAgeSignals;
import com.samsung.android.game.cloudgame.dev.sdk.CloudDevCallback;
import com.samsung.android.game.cloudgame.dev.sdk.CloudDevSdk;
import com.samsung.android.game.cloudgame.dev.service.DevService;
import com.sec.android.app.samsungapps.provider.ASAAProvider;
import com.tallalin.androidmemory.AndroidMemory;
import com.tallalin.billingcountry.BillingCountryUtil;
import com.tallalin.loki.LokiUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays Unity and the device's other apps: sets up the stand-ins, launches the game's activity and
 * calls each plug-in as the game's scripts would, printing what each answers. Run it with
 * mvn -B -ntp test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The device: its model, locale, the cloud game dev service, the Galaxy Store and its
        // provider, and the Secure settings.
        Application app = RuntimeEnvironment.getApplication();
        // LokiUnityPlayerActivityTest expects this model to get -force-vulkan, so the command line
        // printed below should end with that flag.
        ShadowBuild.setModel("SM-S928B");
        // The billing client answers with the default locale's country, so this makes the billing
        // line print "true FR".
        Locale.setDefault(Locale.FRANCE);
        // Installed as a system app; CloudDevSdkTest shows that a non-system install gets "This is
        // not CloudEnvironment".
        install(app, "com.samsung.android.game.cloudgame.service", ApplicationInfo.FLAG_SYSTEM, null);
        Intent devService = new Intent("com.samsung.android.game.cloudgame.dev.service.ACTION_START")
                .setPackage("com.samsung.android.game.cloudgame.dev.service");
        // Routes bindService for this intent to DevService's binder within the same process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(devService,
                new ComponentName(devService.getPackage(), DevService.class.getName()),
                Robolectric.setupService(DevService.class).onBind(devService));
        Bundle storeMetaData = new Bundle();
        storeMetaData.putFloat("com.sec.android.app.samsungapps.AccountabilityActProvider.version", 1.0f);
        // Version 1.0 meets the threshold tested in SamsungAgeSignalsTest, so the
        // provider-availability line should print true.
        install(app, "com.sec.android.app.samsungapps", 0, storeMetaData);
        Robolectric.setupContentProvider(ASAAProvider.class, "com.sec.android.app.samsungapps.provider.ASAA")
                .signIn("VERIFIED", "18", "", "2026-05-02");
        // Per SamsungAgeSignalsTest, this location setting alone makes age assurance required.
        Settings.Secure.putString(app.getContentResolver(), "gs_location_state", "TX");

        // Unity launches the game's activity with its command line.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(BuildConfig.APPLICATION_ID,
                LokiUnityPlayerActivity.class.getName()).putExtra("unity", "-screen-quality High");
        // setup runs create, start and resume, so the activity has handled its launch intent
        // before the extra is read.
        Activity activity = Robolectric.buildActivity(LokiUnityPlayerActivity.class, launch).setup().get();
        print("Unity command line", activity.getIntent().getStringExtra("unity"));

        // The game's scripts call each plug-in.
        CloudDevCallback cloudCallback = new CloudDevCallback() {
            @Override public void onSuccess(Map<String, String> kinds) { print("CloudDevSdk success", kinds); }
            @Override public void onError(String reason) { print("CloudDevSdk error", reason); }
        };
        CloudDevSdk.INSTANCE.send(activity, Map.of("nickname", "Ana", "tier", "2"), cloudCallback);
        // The send must finish first; CloudDevSdkTest shows that a request made while another is
        // pending is answered with "Previous request is not finished".
        idle();
        CloudDevSdk.INSTANCE.request(activity, List.of("nickname", "tier", "gaid"), cloudCallback);
        idle();

        AndroidAgeSignals play = new AndroidAgeSignals();
        print("Play device SDK", play.getDeviceSdkVersion());
        // Same arguments as AndroidAgeSignalsTest's forced PENDING case, so the printed result
        // should hold bounds 13 and 15 and an install ID.
        play.playAgeSignals(activity, true, AndroidAgeSignals.ACCESS_STATUS_SHARED, false, 0, false, 0,
                AndroidAgeSignals.SIGNIFICANT_CHANGE_PENDING, result -> print("Play age signals (fake)", fields(result)));
        // False as the second argument gives a failure with errorCode -2.
        play.playAgeSignalsAccessStatus(activity, false, 0, result -> print("Play access status", fields(result)));
        // A single idle delivers both age-signal callbacks.
        idle();

        SamsungAgeSignals samsung = new SamsungAgeSignals();
        print("Galaxy age assurance required", samsung.isAgeAssuranceRequired(activity));
        print("Galaxy provider available", samsung.isProviderAvailable(activity));
        String[] galaxy = new String[1];
        samsung.requestAgeSignals(activity, result -> galaxy[0] = fields(result));
        // Same polling as SamsungAgeSignalsTest's request, about 5 s at most; with no assertion
        // here, a missing answer prints null.
        for (int i = 0; i < 500 && galaxy[0] == null; i++) {
            Thread.sleep(10);
            idle();
        }
        print("Galaxy age signals", galaxy[0]);

        BillingCountryUtil billing = new BillingCountryUtil();
        billing.init(activity);
        // Delivers the billing callbacks that were posted to the main looper before the country is
        // read.
        idle();
        print("Billing country", billing.HasReceivedCountryCode() + " " + billing.GetCountryCode());

        print("VmRSS bytes", AndroidMemory.getVmRSS());
        print("G.a", G.a("secret-token"));
        print("G.b", G.b("https://cdn.example.com:8443/bundles/a.unity3d?token=abc"));
    }

    private static void install(Application app, String packageName, int flags, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The public fields of a result, as the game's scripts read them. */
    private static String fields(Object result) {
        StringBuilder text = new StringBuilder();
        // getFields returns public fields, inherited ones included, in no guaranteed order; the
        // output looks like "success=true userStatus=VERIFIED …", with the trailing space trimmed
        // off.
        for (Field field : result.getClass().getFields()) {
            try {
                text.append(field.getName()).append('=').append(field.get(result)).append(' ');
            } catch (IllegalAccessException e) {
                // The fields are public, so this catch would only rethrow an unexpected access
                // failure as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return text.toString().trim();
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }
}
