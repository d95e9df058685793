// Stand-in for the Play in-app billing helper (no real billing). It answers "unpaid":
// setup succeeds, the inventory is empty and every purchase flow fails. Answers are
// posted to the main thread, like the real service. Only tests add owned items.
package barcelona.develop.android.home.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final Map<String, Purchase> OWNED = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** For tests only: later inventory queries report this item as owned. */
    public static void addOwnedPurchase(String sku) {
        synchronized (OWNED) {
            OWNED.put(sku, new Purchase(sku, ""));
        }
    }

    /**
     * Context and key are ignored, whereas the real helper keeps them to bind the service and
     * verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("startSetup");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful (stand-in)"));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        log("queryInventoryAsync");
        final Inventory inv;
        synchronized (OWNED) {
            inv = new Inventory(OWNED);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refreshed (stand-in)"), inv);
            }
        });
    }

    /**
     * Unlike the real helper, this never starts an activity or throws when another operation is in
     * progress, and every call ends in a cancel.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        log("launchPurchaseFlow " + sku);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED,
                        "User cancelled: billing unavailable (stand-in)"), null);
            }
        });
    }

    /**
     * This always returns false, unlike the real helper, which handles its own request code and
     * returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        log("dispose");
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void post(final Runnable callback) {
        if (disposed) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) callback.run();
            }
        });
    }

    private void log(String msg) {
        if (debug) Log.d(TAG, msg);
    }
}
