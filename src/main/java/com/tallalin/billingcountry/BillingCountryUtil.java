/*
 * Fetches the Play Billing country code asynchronously. init connects a BillingClient and, once
 * setup succeeds, requests the billing config and stores its country code. Callers learn of the
 * result only by polling HasReceivedCountryCode and GetCountryCode.
 */
package com.tallalin.billingcountry;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;

public class BillingCountryUtil {

    /**
     * Stays false if setup or the config request fails; nothing here retries, so only another init
     * call can set it.
     */
    private boolean receivedCountryCode = false;
    /**
     * Empty until a successful config response replaces it.
     */
    private String countryCode = "";

    private BillingClient billingClient;

    public boolean HasReceivedCountryCode()
    {
        return receivedCountryCode;
    }

    public String GetCountryCode()
    {
        return countryCode;
    }

    public void init(Activity activity) {

        // The purchases listener ignores updates, because the client is used only for the config
        // call.
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
            .setListener((billingResult, list) -> { })
            .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
                    billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
                        @Override
                        public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                countryCode = billingConfig.getCountryCode();
                                receivedCountryCode = true;
                            }
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }
}
