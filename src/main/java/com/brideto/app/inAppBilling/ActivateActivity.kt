/*
 * Sells one premium one-time product through Google Play Billing and shows the user's premium
 * status. The activity registers itself as the listener of the shared MyBillingUtility and starts
 * a connection on every resume. Once onConnectionReady arrives, it queries existing purchases and
 * the product details. onSkuDetailsResponse stores the details and shows the price; until they
 * arrive, the buy button only retries the query. Purchases come back through onPurchasesUpdated,
 * which acknowledges new ones and records premium status in Prefs, while
 * onAcknowledgePurchaseResponse reports success or turns a failure code into a message.
 */
package com.brideto.app.inAppBilling

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils
import com.brideto.app.tabVideo.Prefs

class ActivateActivity : MediaBaseActivity(), MyInappBillingListener {

    /**
     * Assigned at the end of onCreate, after the click listener is set; the listener runs only on
     * a later click, so the property is initialised by then.
     */
    lateinit var myBillingUtility: MyBillingUtility

    /**
     * Stays null until onSkuDetailsResponse delivers a non-empty OK list; the buy button chooses
     * its branch on this value.
     */
    private var oneTimeDetails: SkuDetails? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activate)

        // yearly plans
        findViewById<Button>(R.id.btn_yearly)
                .setOnClickListener {
                    if (oneTimeDetails == null) {
                        VionUtils.showToast(this, "Conneting to playstore")
                        refresh()
                    } else {
                        val result =
                                myBillingUtility.launchBillingFlow(this, oneTimeDetails!!)
                        // Only a failure to launch the flow is reported here; the purchase outcome
                        // arrives later through onPurchasesUpdated.
                        if (result != BillingClient.BillingResponseCode.OK) VionUtils.showToast(
                                this,
                                "An error occurred. Try again later."
                        )
                    }
                }
        myBillingUtility = MyBillingUtility.getInstance(this)
        // Registering here, before onResume, means the connection callbacks started in onResume
        // reach this activity.
        myBillingUtility.setMyInappBillingListener(this)
    }

    fun refresh() {
        myBillingUtility.querySkuDetailsAsync(MyBillingUtility.getOneTimeProduct())
    }


    fun showPrice() {
        // The icon URL is only logged; the shown text uses just the formatted price.
        val yearlySymbol = oneTimeDetails?.iconUrl
        val price = oneTimeDetails?.price
        VionUtils.log("price $price     symbol $yearlySymbol")
        val formattedText = "Pay only $price to get Premium MP Player"
        findViewById<TextView>(R.id.tv_hint_activate)
                .post {
                    findViewById<TextView>(R.id.tv_hint_activate)
                            .text = formattedText
                }
    }

    override fun onResume() {
        super.onResume()
        VionUtils.showToast(this, "Connecting to playstore")
        myBillingUtility.startConnection()

        // Queries straight away only when a connection is already up; otherwise onConnectionReady
        // runs the query once connected.
        if (myBillingUtility.isConnected) myBillingUtility.queryPurchasesOneTimeAsync()
        // The premium flag is checked on each resume, so a purchase stored in Prefs changes the
        // screen the next time the activity resumes.
        if (Prefs.getActivationYearly(this)) {
            findViewById<TextView>(R.id.tv_hint_activate).visibility = View.GONE
            findViewById<Button>(R.id.btn_yearly).visibility = View.GONE
            findViewById<TextView>(R.id.tv_promotion).text =
                    "You are a Premium Member of MP Player.\n" +
                            "Enjoy the full power of MP Player.\n" +
                            "No Ads \n" +
                            "No distractions\n" +
                            " no worries :)"
        }
    }

    override fun onConnectionReady() {
        VionUtils.log("onConnectionReady")
        myBillingUtility.queryPurchasesOneTimeAsync()

        refresh()
    }

    override fun onConnectionAborted() {
        VionUtils.log("onConnectionAborted")
        findViewById<TextView>(R.id.tv_notice)
                .text = "Disconnected from Playstore. Try again!"
        findViewById<Button>(R.id.btn_yearly)
                .isEnabled = false
    }

    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        VionUtils.log("onPurchasesUpdated")
        // billingResult is not checked; a null or empty list is only logged.
        if (purchases.isNullOrEmpty()) {
            VionUtils.log("onPurchasesUpdated list is empty")
        } else {
            for (purchase in purchases) {
                for (sku in purchase.skus) {
                    if ((sku == "com.brideto.app.premium") && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // An unacknowledged purchase reports success later through
                        // onAcknowledgePurchaseResponse, while an acknowledged one reports at
                        // once; in both cases the premium flag is stored immediately.
                        if (!purchase.isAcknowledged) myBillingUtility.acknowledgePurchase(purchase)
                        else onPurchaseSuccessful()
                        Prefs.putActivationYearly(this, true)
                    } else if (sku == "com.brideto.app.premium" && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        onPurhcasePending()
                    }
                }
            }
        }
    }

    private fun onPurchaseSuccessful() {
        VionUtils.log("onPurchaseSuccessful")
        VionUtils.showToast(this, "You are a Premium Member of ViON")

    }

    private fun onPurhcasePending() {
        VionUtils.showToast(this, "Your payment is pending,  you will be a Premium Member once your payment is processed and passed.")
    }

    private fun onPurchaseFailure(billingResponse: Int) {
        VionUtils.log("onPurchaseFailure")
        // ITEM_ALREADY_OWNED and any code not listed here give an empty message.
        val message: String = when (billingResponse) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                "Service disconnected, try later."
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                "Billing unavailable"
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                "Item unavailable"
            }
            BillingClient.BillingResponseCode.ERROR -> {
                "Some error"
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                "You cancelled the operation"
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                "Your device does not support this feature"
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                "You do not own this item"
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                ""
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                "Service timeout. Please check your internet connection."
            }
            else -> {
                ""
            }
        }
        VionUtils.showToast(this, message)
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult?, skuDetailsList: List<SkuDetails>?) {
        // A null result, an error code or an empty list leaves oneTimeDetails unchanged, so the
        // buy button keeps retrying the query.
        if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList.isNullOrEmpty()) return
        // Only the first entry of the list is used.
        oneTimeDetails = skuDetailsList[0]
        showPrice()
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        when (val responseCode = billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                onPurchaseSuccessful()
            }
            // Counted as success, since the user already holds the product.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                onPurchaseSuccessful()
                VionUtils.log("item already owned")
            }
            else -> {
                onPurchaseFailure(responseCode)
            }
        }
    }

    companion object {

        const val UPI_PAYMENT_REQUEST = 5545
        /**
         * Launches the activity with a plain explicit intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(
                    Intent(context, ActivateActivity::class.java))
        }


    }
}
