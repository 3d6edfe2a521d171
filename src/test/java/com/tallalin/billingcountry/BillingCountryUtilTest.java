/*
 * Runs BillingCountryUtil with a billing client that answers the config with the default locale's
 * country. Locale.FRANCE has country FR, so the code is received. Locale.FRENCH has no country, so
 * the config answers with an error and the util reports nothing, returning "". restoreLocale puts
 * the JVM-wide default back after each test.
 */
package com.tallalin.billingcountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BillingCountryUtilTest {

    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private static BillingCountryUtil initWithLocale(Locale locale) {
        Locale.setDefault(locale);
        BillingCountryUtil util = new BillingCountryUtil();
        util.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Delivers the connection and config callbacks that were posted to the main looper before
        // the util is read.
        shadowOf(Looper.getMainLooper()).idle();
        return util;
    }

    @Test
    public void countryComesFromBillingConfig() {
        BillingCountryUtil util = initWithLocale(Locale.FRANCE);
        assertTrue(util.HasReceivedCountryCode());
        assertEquals("FR", util.GetCountryCode());
    }

    @Test
    public void failedConfigLeavesNoCountry() {
        BillingCountryUtil util = initWithLocale(Locale.FRENCH);
        assertFalse(util.HasReceivedCountryCode());
        assertEquals("", util.GetCountryCode());
    }
}
