/*
 * Wraps one shared Play Billing client. getInstance builds it once, startConnection connects and
 * reconnects after every disconnect, and the query, purchase and acknowledge calls forward their
 * results to the single registered MyInappBillingListener. While no listener is set, results are
 * dropped. Live purchase updates and purchase query results both arrive at the same
 * onPurchasesUpdated callback. isConnected records the last setup or disconnect outcome.
 */
package com.brideto.app.inAppBilling;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class MyBillingUtility {

    /**
     * The only product id that getOneTimeProduct requests.
     */
    public final static String PRODUCT_ONE_TIME = "com.brideto.app.premium";

    /**
     * True only after a setup that returned OK. It is false before any setup, after a failed setup
     * and after a disconnect.
     */
    public boolean isConnected = false;

    private PurchasesUpdatedListener purchasesUpdatedListener;
    private PurchasesResponseListener purchasesResponseListener;
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    private BillingClient billingClient;

    /**
     * A single slot: setting a listener replaces the previous one, and null discards all results.
     */
    private MyInappBillingListener myInappBillingListener;
    
    /**
     * Private, so the client is created only through getInstance.
     */
    private MyBillingUtility(Activity activity) {

        // Receives the outcome of purchases started by launchBillingFlow.
        purchasesUpdatedListener = (billingResult, purchases) -> {
              if (myInappBillingListener != null) {
                    myInappBillingListener.onPurchasesUpdated(billingResult, purchases);
              }
        };

        // Query results go to the same callback as live updates, so the listener receives both
        // through one path.
        purchasesResponseListener = (billingResult, purchases) -> {
            if (myInappBillingListener != null) {
                myInappBillingListener.onPurchasesUpdated(billingResult, purchases);
            }
        };

        acknowledgePurchaseResponseListener = billingResult -> {
            if (myInappBillingListener != null) {
                myInappBillingListener.onAcknowledgePurchaseResponse(billingResult);
            }
        };

        // Built once, with the activity passed to the first getInstance call as its context.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Builds the given builder on each call. The results reach onSkuDetailsResponse.
     */
    public void querySkuDetailsAsync(SkuDetailsParams.Builder params) {
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (myInappBillingListener != null) {
                myInappBillingListener.onSkuDetailsResponse(billingResult, skuDetailsList);
            }
        });
    }

    /**
     * Queries only in-app purchases, not subscriptions.
     */
    public void queryPurchasesOneTimeAsync() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
    }

    /**
     * Returns only the code for starting the flow; the purchase result arrives later through
     * purchasesUpdatedListener.
     */
    public int launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        return billingResult.getResponseCode();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams) {
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Convenience overload that acknowledges by the purchase's token.
     */
    public void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        acknowledgePurchase(acknowledgePurchaseParams);
    }

    /**
     * Asynchronous: isConnected changes only when a callback below fires.
     */
    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // Only OK counts as ready, and only in this case is the listener told.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    isConnected = true;

                    if (myInappBillingListener != null) {
                        myInappBillingListener.onConnectionReady();
                    }

                } else {
                    // A failed setup clears the flag without notifying the listener.
                    isConnected = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                // DISCONNECTED From Google Play Store !!!

                // Reconnect right away by calling startConnection() again.
                if (myInappBillingListener != null) {
                    myInappBillingListener.onConnectionAborted();
                }

                isConnected = false;

                // Retries at once after notifying the listener. Every later disconnect repeats
                // this, with no delay or limit.
                startConnection();
            }
        });
    }

    /**
     * Builds query parameters for the single one-time product, for use with querySkuDetailsAsync.
     */
    public static SkuDetailsParams.Builder getOneTimeProduct() {

        List<String> skuList = new ArrayList<> ();
        skuList.add (PRODUCT_ONE_TIME);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        return params;
    }

    public void setMyInappBillingListener(MyInappBillingListener myInappBillingListener) {
        this.myInappBillingListener = myInappBillingListener;
    }

    /**
     * Holds the one shared instance, created lazily.
     */
    private static MyBillingUtility instance = null;

    /**
     * Once the instance exists, later activity arguments are ignored.
     */
    public static MyBillingUtility getInstance(Activity activity) {
        if (instance == null) {
            instance = new MyBillingUtility(activity);
        }
        return instance;
    }
}
