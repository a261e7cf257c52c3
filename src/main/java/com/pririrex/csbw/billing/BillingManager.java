/*
 * Wraps the Play Billing client for one activity: it connects, loads product details for a fixed
 * list of ids as both one-time and subscription products, restores owned purchases and starts
 * purchase flows. init must be called first. The manager counts as connected only after both
 * detail queries answer, and until then lookups, purchase checks and new purchases return null or
 * false. Results reach the caller through Callback from the client's listeners. release drops the
 * client, and each asynchronous handler checks for a null client, so late answers after release
 * are ignored.
 */
package com.pririrex.csbw.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingManager {
    private static final String TAG = "BillingManager";

    public interface Callback {
        void onServiceConnected();
        void onPurchasesRestored();
        void onServiceConnectFailed();
        void onProductPurchaseCancelled();
        void onProductPurchased(String productId);
    }

    /**
     * No-op Callback, so callers override only the events they need.
     */
    public static class SimpleCallback implements Callback {
        @Override
        public void onServiceConnected() {}

        @Override
        public void onPurchasesRestored() {}

        @Override
        public void onServiceConnectFailed() {}

        @Override
        public void onProductPurchaseCancelled() {}

        @Override
        public void onProductPurchased(String productId) {}
    }

    private final Activity mContext;
    private final Callback mCallback;
    /**
     * Product ids to query, already trimmed and with blanks removed.
     */
    private final List<String> mSkuList = new ArrayList<>();
    private final List<SkuDetails> mSkuDetails = new ArrayList<>();
    private final List<Purchase> mPurchases = new ArrayList<>();
    private BillingClient mBilling;
    /**
     * Set only once both detail queries have finished, and cleared on disconnect or release; the
     * public lookups return nothing while it is false.
     */
    private boolean mIsServiceConnected;
    /**
     * Id of the purchase flow in progress, or null; the next successful purchase update reports
     * this id through onProductPurchased.
     */
    private String mPurchasingProduct;


    /**
     * Whitespace-only ids are dropped and the rest are trimmed, so " pro " is kept as "pro" and "
     * " is skipped.
     */
    public BillingManager(Activity context, String[] skus, Callback callback) {
        mContext = context;

        if (skus != null) {
            for (String sku: skus) {
                if (!TextUtils.isEmpty(sku.trim())) {
                    mSkuList.add(sku.trim());
                }
            }
        }

        mCallback = callback;
    }

    /**
     * Calling init again while a client exists only refreshes purchases; otherwise it builds the
     * client with the purchase-update listener and starts connecting.
     */
    public void init() {
        if (mBilling != null) {
            restorePurchases();
        } else {
            mBilling = BillingClient.newBuilder(mContext)
                .setListener((BillingResult billingResult, List<Purchase> purchases) -> {
                    if (mBilling == null) {
                        return;
                    }
                    int responseCode = billingResult.getResponseCode();
                    // A successful update replaces the kept purchases with the reported list, then
                    // credits the product whose flow was started; that id comes from
                    // mPurchasingProduct and is not matched against the list.
                    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        fillPurchases(purchases);
                        if (mPurchasingProduct != null) {
                            String productId = mPurchasingProduct;
                            mPurchasingProduct = null;
                            if (mCallback != null) {
                                mCallback.onProductPurchased(productId);
                            }
                        }
                        return;
                    }
                    Log.e(TAG, String.format("onPurchasesUpdated error: %d (%s)", responseCode, billingResult.getDebugMessage()));
                    // An error that arrives before the connection has completed is also reported
                    // as a failed connection.
                    if (!mIsServiceConnected && mCallback != null) {
                        mCallback.onServiceConnectFailed();
                    }
                    // Any error ends the pending purchase, but only a user cancel is reported to
                    // the callback.
                    if (mPurchasingProduct != null) {
                        mPurchasingProduct = null;
                        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED && mCallback != null) {
                            mCallback.onProductPurchaseCancelled();
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

            mBilling.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (mBilling == null) {
                        return;
                    }

                    int responseCode = billingResult.getResponseCode();
                    // On setup failure the connected flag stays false, so the lookups keep
                    // returning empty results.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, String.format("onBillingSetupFinished error: %d (%s)", responseCode, billingResult.getDebugMessage()));
                        if (mCallback != null) {
                            mCallback.onServiceConnectFailed();
                        }
                        return;
                    }

                    fillSkuDetails();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // The flag is cleared before the null check so that it resets even after
                    // release; only the callback is skipped once released.
                    mIsServiceConnected = false;
                    if (mBilling == null) {
                        return;
                    }
                    if (mCallback != null) {
                        mCallback.onServiceConnectFailed();
                    }
                }
            });
        }
    }

    /**
     * endConnection is called only when connected; clearing mBilling afterwards makes any pending
     * asynchronous answer return early.
     */
    public void release() {
        if (mBilling != null && mIsServiceConnected) {
            mBilling.endConnection();
        }
        mBilling = null;
        mIsServiceConnected = false;
    }

    /**
     * Returns false when not connected, when the id has no loaded details, or when the flow fails
     * to launch. True only means the flow opened; the outcome arrives later in the purchase-update
     * listener.
     */
    public boolean initiatePurchaseFlow(String productId) {
        if (!mIsServiceConnected) {
            return false;
        }

        SkuDetails skuDetails = getSkuDetails(productId);
        if (skuDetails == null) {
            return false;
        }

        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult result = mBilling.launchBillingFlow(mContext, purchaseParams);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, String.format("launchBillingFlow error: %d (%s)", responseCode, result.getDebugMessage()));
            return false;
        }

        // Set only after a successful launch, so the update listener knows which product to
        // report.
        mPurchasingProduct = productId;
        return true;
    }

    public boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    public boolean isPurchasing() {
        return mPurchasingProduct != null;
    }

    /**
     * Matches ids ignoring case, while isPurchased needs an exact match.
     */
    public SkuDetails getSkuDetails(String productId) {
        if (mIsServiceConnected) {
            for (SkuDetails skuDetails: mSkuDetails) {
                if (skuDetails.getSku().equalsIgnoreCase(productId)) {
                    return skuDetails;
                }
            }
        }
        return null;
    }

    public boolean isPurchased(String productId) {
        if (mIsServiceConnected) {
            for (Purchase purchase: mPurchases) {
                if (purchase.getSkus().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void restorePurchases() {
        if (!mIsServiceConnected) {
            return;
        }

        // Both queries (in-app and subscriptions) must finish before the purchases are filled
        final List<Purchase> purchases = new ArrayList<>();
        // Counts down from 2, one step per product type, and whichever answer arrives last runs
        // the callback; if the in-app answer comes first and the subscription answer second,
        // purchases are filled once, with both lists.
        final AtomicInteger count = new AtomicInteger(2);
        final Runnable callback = () -> {
            fillPurchases(purchases);
            if (mCallback != null) {
                mCallback.onPurchasesRestored();
            }
        };
        mBilling.queryPurchasesAsync(BillingClient.SkuType.INAPP, (BillingResult billingResult, List<Purchase> list) -> {
            if (mBilling == null) {
                return;
            }
            purchases.addAll(list);
            if (count.decrementAndGet() == 0) {
                callback.run();
            }
        });
        mBilling.queryPurchasesAsync(BillingClient.SkuType.SUBS, (BillingResult billingResult, List<Purchase> list) -> {
            if (mBilling == null) {
                return;
            }
            purchases.addAll(list);
            if (count.decrementAndGet() == 0) {
                callback.run();
            }
        });
    }

    /**
     * Queries the same id list twice, once as in-app products and once as subscriptions, and
     * collects whatever details each answer returns into mSkuDetails.
     */
    private void fillSkuDetails() {
        final AtomicInteger count = new AtomicInteger(2);
        // The connected flag must be set before restorePurchases, which returns at once while the
        // flag is false; onServiceConnected is called after the purchase queries are sent, not
        // after they answer.
        final Runnable callback = () -> {
            mIsServiceConnected = true;
            restorePurchases();
            if (mCallback != null) {
                mCallback.onServiceConnected();
            }
        };

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(mSkuList).setType(BillingClient.SkuType.INAPP);
        mBilling.querySkuDetailsAsync(params.build(), (BillingResult billingResult, List<SkuDetails> skuDetailsList) -> {
            if (mBilling == null) {
                return;
            }

            // Details are kept even when the response code is an error, and a failed query still
            // counts down so that the connection can complete.
            if (skuDetailsList != null) {
                mSkuDetails.addAll(skuDetailsList);
            }

            final int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                Log.e(TAG, String.format("querySkuDetailsAsync error: %d (%s)", responseCode, billingResult.getDebugMessage()));
            }

            if (count.decrementAndGet() == 0) {
                callback.run();
            }
        });

        params = SkuDetailsParams.newBuilder();
        params.setSkusList(mSkuList).setType(BillingClient.SkuType.SUBS);
        mBilling.querySkuDetailsAsync(params.build(), (BillingResult billingResult, List<SkuDetails> skuDetailsList) -> {
            if (mBilling == null) {
                return;
            }

            if (skuDetailsList != null) {
                mSkuDetails.addAll(skuDetailsList);
            }

            final int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                Log.e(TAG, String.format("querySkuDetailsAsync error: %d (%s)", responseCode, billingResult.getDebugMessage()));
            }

            if (count.decrementAndGet() == 0) {
                callback.run();
            }
        });
    }

    private void fillPurchases(List<Purchase> purchases) {
        // We keep only Purchases we have in a PURCHASED state.

        mPurchases.clear();

        for (Purchase purchase: purchases) {
            // Pending and other non-purchased states are left out, so isPurchased reports false
            // for them.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            // Unacknowledged purchases are acknowledged in the background, and the purchase is
            // kept right away whatever that result is; a failure is only logged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(
                                purchase.getPurchaseToken()
                        )
                        .build();
                mBilling.acknowledgePurchase(params, (BillingResult billingResult) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, String.format("onAcknowledgePurchaseResponse error: %d (%s)", responseCode, billingResult.getDebugMessage()));
                    }
                });
            }

            mPurchases.add(purchase);
        }
    }
}
