// Stand-in for Google Play Billing: the library only relays to Play's billing service on the
// device. Only the members the app calls are here. It connects, answers the billing config with
// the country of the device's default locale, and reports no purchase.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class BillingClient private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /** Answers ERROR where the default locale has no country. */
    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        val country = Locale.getDefault().country
        mainHandler.post {
            if (country.isEmpty()) {
                listener.onBillingConfigResponse(BillingResult(BillingResponseCode.ERROR), null)
            } else {
                listener.onBillingConfigResponse(BillingResult(BillingResponseCode.OK), BillingConfig(country))
            }
        }
    }

    class Builder {
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun build() = BillingClient()
    }

    object BillingResponseCode {
        const val OK = 0
        const val ERROR = 6
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface BillingConfigResponseListener {
    fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?)
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Any>?)
}

class BillingResult(val responseCode: Int)

class BillingConfig(val countryCode: String)

class GetBillingConfigParams private constructor() {
    class Builder {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
