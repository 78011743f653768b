/*
 * Binding, querying, buying and consuming all go through one connected service interface.
 * startSetup binds the service, and its connection callback stores the interface that checkSetup
 * then requires before every query, purchase or consume; dispose unbinds it and clears it. Queries
 * and consumes take the service reference at call time and make their remote calls in a Runnable
 * posted to a main-looper Handler, so their listeners always hear after the calling method has
 * returned. A purchase takes two steps: launchPurchaseFlow stores a request code and listener, and
 * handleActivityResult matches the later activity result against them and turns the returned
 * intent into a Purchase. Failures become IabResult codes rather than exceptions, except
 * IllegalStateException when setup hasn't connected.
 */
package com.ixberen.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3) for the app: binds the service, asks
 * what the user owns and what products cost, runs the store's purchase screen and consumes
 * consumables. Every listener hears its result on the main thread. Purchases are taken as the
 * service reports them.
 */
public class IabHelper {
    /**
     * These are the service codes this class compares against or reports itself; any other code
     * the service returns passes through to IabResult unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // The helper's own codes, for answers that never came from the service
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Every service call passes API version 3 and asks about in-app products only; setup checks
     * that this version and type are supported.
     */
    private static final int s_apiVersion = 3;
    private static final String s_itemTypeInApp = "inapp";
    /**
     * Every answer Bundle from the service, and the purchase screen's result intent, carries its
     * response code under this key.
     */
    private static final String s_responseCode = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context m_context;
    /**
     * Every listener call this class schedules goes through this Handler, so it runs on the main
     * thread whichever thread started the operation.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * This is null until onServiceConnected runs, and null again after a disconnect or dispose;
     * checkSetup throws while it is null.
     */
    private IInAppBillingService m_service;
    /**
     * The connection is kept so dispose can unbind it. It is null when binding failed or after
     * dispose, so a second dispose skips unbindService.
     */
    private ServiceConnection m_serviceConn;
    /**
     * These two fields mark the one purchase in flight. A new launch overwrites both, so only the
     * latest flow's answer reaches a listener.
     */
    private int m_requestCode;
    private OnIabPurchaseFinishedListener m_purchaseListener;

    /**
     * base64PublicKey is the app's key in the store. Signatures are not checked here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the helper holds no activity that may be destroyed
        // before the service answers.
        m_context = ctx.getApplicationContext();
    }

    /**
     * Binds the billing service. Setup succeeds once the service is connected and supports in-app
     * products; no service to bind, or one that isn't the billing service, fails it.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        m_serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                m_service = IInAppBillingService.Stub.asInterface(service);
                // The code starts as unavailable (3), so a null interface reports failure without
                // any call to the service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (null != m_service) {
                        // Any nonzero answer reaches the listener as a failed result, and the
                        // binding is kept either way.
                        response = m_service.isBillingSupported(s_apiVersion, m_context.getPackageName(), s_itemTypeInApp);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The listener is called directly here because Android delivers ServiceConnection
                // callbacks on the main thread.
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the interface is dropped. The connection stays registered so dispose can
                // still unbind it, and a later reconnect runs onServiceConnected again, which
                // calls the setup listener a second time.
                m_service = null;
            }
        };

        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // False means no service matched the intent. The connection is forgotten so dispose won't
        // unbind something never bound, and the failure is posted so the listener still hears only
        // after startSetup returns.
        if (!m_context.bindService(intent, m_serviceConn, Context.BIND_AUTO_CREATE)) {
            m_serviceConn = null;
            m_handler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service"));
                }
            });
        }
    }

    public void dispose() {
        if (null != m_serviceConn) {
            m_context.unbindService(m_serviceConn);
            m_serviceConn = null;
        }
        m_service = null;
        // With the listener cleared, a purchase answer that arrives after dispose makes
        // handleActivityResult return false.
        m_purchaseListener = null;
    }

    /**
     * Throws IllegalStateException until setup has connected the service.
     */
    private IInAppBillingService checkSetup() {
        if (null == m_service) {
            throw new IllegalStateException("Billing is not set up");
        }
        return m_service;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Finds the owned purchases and, when querySkuDetails is set, the details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // The check happens before posting, so a call made without setup throws to the caller
        // straight away; the task then uses this captured reference, not the field.
        final IInAppBillingService service = checkSetup();
        m_handler.post(new Runnable() {
            public void run() {
                // The inventory holds whatever was read before a failure. For example, if
                // getPurchases returns 0 with two purchases and getSkuDetails returns 3, the
                // listener gets response 3 and an inventory with those two purchases and no
                // details.
                final Inventory inv = new Inventory();
                final String packageName = m_context.getPackageName();
                int response;
                try {
                    // The null continuation token means only the first batch of purchases the
                    // service returns is read.
                    Bundle answer = service.getPurchases(s_apiVersion, packageName, s_itemTypeInApp, null);
                    response = answer.getInt(s_responseCode);
                    if (BILLING_RESPONSE_RESULT_OK == response) {
                        // A purchase that fails to parse ends the loop and skips the details
                        // query; purchases parsed before it stay in the inventory.
                        for (String data : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                            inv.addPurchase(new Purchase(data));
                        }
                    }
                    // Details are asked for only after a successful purchases query. moreSkus must
                    // not be null here, because the ArrayList copy would throw.
                    if (BILLING_RESPONSE_RESULT_OK == response && querySkuDetails) {
                        final Bundle skus = new Bundle();
                        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                        answer = service.getSkuDetails(s_apiVersion, packageName, s_itemTypeInApp, skus);
                        // This code replaces the purchases query's code, so the listener sees the
                        // outcome of the last call made.
                        response = answer.getInt(s_responseCode);
                        if (BILLING_RESPONSE_RESULT_OK == response) {
                            for (String details : answer.getStringArrayList("DETAILS_LIST")) {
                                inv.addSkuDetails(new SkuDetails(details));
                            }
                        }
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // The listener is reached on every outcome, exceptions included, and never with a
                // null inventory.
                listener.onQueryInventoryFinished(new IabResult(response, "Inventory query"), inv);
            }
        });
    }

    /**
     * Opens the store's purchase screen for sku. Its answer comes back through the activity's
     * onActivityResult with requestCode, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        int response;
        try {
            // The empty last argument is the developer payload. An IllegalStateException from
            // checkSetup is outside the catch and reaches the caller directly.
            final Bundle answer = checkSetup().getBuyIntent(s_apiVersion, m_context.getPackageName(), sku, s_itemTypeInApp, "");
            response = answer.getInt(s_responseCode);
            if (BILLING_RESPONSE_RESULT_OK == response) {
                final PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                // Both fields are stored before the intent is sent; if sending fails, the catch
                // below clears the listener so no later result is matched to it.
                m_requestCode = requestCode;
                m_purchaseListener = listener;
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // On success the listener is not called here; the answer arrives later through
                // handleActivityResult.
                return;
            }
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        } catch (IntentSender.SendIntentException e) {
            m_purchaseListener = null;
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        // Non-OK codes land here too, such as 7 for an item already owned; the report is posted so
        // the listener hears after this method returns.
        final IabResult result = new IabResult(response, "Unable to buy " + sku);
        m_handler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Reads the purchase screen's answer. Returns false, and does nothing, for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both must match, so a result with the same code that arrives after the flow ended or
        // after dispose is left to the caller.
        if (requestCode != m_requestCode || null == m_purchaseListener) {
            return false;
        }
        final OnIabPurchaseFinishedListener listener = m_purchaseListener;
        // The listener is cleared before it is called, so each answer is delivered once, and a new
        // purchase started from inside the listener keeps its own listener.
        m_purchaseListener = null;

        // A missing intent counts as cancelled, and an intent without RESPONSE_CODE counts as OK.
        // Then resultCode decides: RESULT_CANCELED with code 0 becomes 1, while RESULT_OK with
        // code 7 stays 7.
        int response = null == data ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : data.getIntExtra(s_responseCode, BILLING_RESPONSE_RESULT_OK);
        if (Activity.RESULT_OK != resultCode && BILLING_RESPONSE_RESULT_OK == response) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        Purchase purchase = null;
        if (BILLING_RESPONSE_RESULT_OK == response) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        // Unlike the other listeners, this one is called synchronously, on the thread that runs
        // onActivityResult.
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // As with the inventory query, a call without setup throws at once, and the token comes
        // from a Purchase parsed earlier.
        final IInAppBillingService service = checkSetup();
        m_handler.post(new Runnable() {
            public void run() {
                int response;
                try {
                    // The service answers with a bare code, 0 when the item was consumed; the same
                    // Purchase is handed back whatever the code.
                    response = service.consumePurchase(s_apiVersion, m_context.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku()));
            }
        });
    }
}
