/*
 * Tests SamsungAgeSignals against a content provider registered under the store's authority and
 * against Secure settings. request polls until the callback fires and fails if no answer comes in
 * time. The tests cover the signed-in answer, failing with no provider and with a signed-out
 * provider, the two settings that require age assurance, and the metadata version from which the
 * provider counts as available.
 */
package com.ralnovel.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.sec.android.app.samsungapps.provider.ASAAProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SamsungAgeSignalsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SamsungAgeSignals ageSignals = new SamsungAgeSignals();

    /** Waits for the background query, letting the main looper deliver its result. */
    private SamsungAgeSignalsResultData request() throws InterruptedException {
        // A one-element array gives the lambda a slot it can write to, because a lambda can
        // capture only effectively final locals.
        SamsungAgeSignalsResultData[] result = new SamsungAgeSignalsResultData[1];
        ageSignals.requestAgeSignals(app, r -> result[0] = r);
        // At most 500 rounds of 10 ms, about 5 s in all. Each round idles the looper so a posted
        // result can be delivered, and the loop stops as soon as the slot is filled.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result[0]);
        return result[0];
    }

    private static ASAAProvider galaxyStoreProvider() {
        // Routes content-resolver queries for this authority to an in-process ASAAProvider; until
        // it is called, queries find no provider.
        return Robolectric.setupContentProvider(ASAAProvider.class,
                "com.sec.android.app.samsungapps.provider.ASAA");
    }

    @Test
    public void signedInAccountGivesItsSignals() throws InterruptedException {
        // The test expects the padded " 16 " to come back as 16 and "x" to give no upper bound.
        galaxyStoreProvider().signIn("VERIFIED", " 16 ", "x", "2026-05-02");
        SamsungAgeSignalsResultData result = request();
        assertTrue(result.success);
        assertEquals("VERIFIED", result.userStatus);
        assertEquals(Integer.valueOf(16), result.ageLower);
        assertNull(result.ageUpper);
        assertEquals("2026-05-02", result.mostRecentApprovalDate);
    }

    @Test
    public void noAccountOrNoProviderFails() throws InterruptedException {
        // No provider is registered yet, so the request fails; only the flag is checked, not the
        // message.
        SamsungAgeSignalsResultData noProvider = request();
        assertFalse(noProvider.success);

        galaxyStoreProvider();
        SamsungAgeSignalsResultData noAccount = request();
        assertFalse(noAccount.success);
        assertEquals("No Samsung account is signed in", noAccount.errorMessage);
    }

    @Test
    public void ageAssuranceIsRequiredInRegulatedStateOrCountry() {
        // With neither setting present, the answer is false. gs_asaa_enable "1" gives true, and so
        // does a gs_location_state value with gs_asaa_enable at "0", so either setting is enough
        // on its own.
        assertFalse(ageSignals.isAgeAssuranceRequired(app));
        Settings.Secure.putString(app.getContentResolver(), "gs_asaa_enable", "1");
        assertTrue(ageSignals.isAgeAssuranceRequired(app));
        Settings.Secure.putString(app.getContentResolver(), "gs_asaa_enable", "0");
        Settings.Secure.putString(app.getContentResolver(), "gs_location_state", "TX");
        assertTrue(ageSignals.isAgeAssuranceRequired(app));
    }

    private void installGalaxyStore(float providerVersion) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.metaData = new Bundle();
        store.applicationInfo.metaData.putFloat(
                "com.sec.android.app.samsungapps.AccountabilityActProvider.version", providerVersion);
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    @Test
    public void providerIsAvailableFromVersionOne() {
        // No package gives false, version 0.5 also gives false, and 1.0 gives true.
        assertFalse(ageSignals.isProviderAvailable(app));
        installGalaxyStore(0.5f);
        assertFalse(ageSignals.isProviderAvailable(app));
        installGalaxyStore(1.0f);
        assertTrue(ageSignals.isProviderAvailable(app));
    }
}
