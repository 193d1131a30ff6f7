/*
 * Callbacks through which MyBillingUtility reports product details, purchase lists,
 * acknowledgement results and connection changes; one implementation is registered at a time.
 */
package com.brideto.app.inAppBilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface MyInappBillingListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);

    /**
     * Receives both live purchase updates and the results of queryPurchasesOneTimeAsync.
     */
    void onPurchasesUpdated(BillingResult billingResult,
                            List<Purchase> purchases);

    void onAcknowledgePurchaseResponse(BillingResult billingResult);

    void onConnectionReady();

    /**
     * Called on each service disconnect, just before the utility reconnects.
     */
    void onConnectionAborted();

}
