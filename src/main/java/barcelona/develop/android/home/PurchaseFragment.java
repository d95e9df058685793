/*
 * Lets the user unlock two premium tiers, either through in-app billing or by typing an activation
 * code, and keeps the result in static AppSettings flags that are saved to the default
 * SharedPreferences. onCreateView reads a device prefix, starts the account picker, sets up the
 * billing helper and then queries owned items; the purchase and inventory callbacks set the flags
 * and redraw the buttons. The code path hashes the chosen account email with fixed salts, keeps
 * four digest bytes as a dashed hex string and compares that with the typed text. The hosting
 * activity must forward onActivityResult so the account choice and billing results reach this
 * fragment.
 */
package barcelona.develop.android.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.AccountPicker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import barcelona.develop.android.home.billing.IabBroadcastReceiver;
import barcelona.develop.android.home.billing.IabHelper;
import barcelona.develop.android.home.billing.IabResult;
import barcelona.develop.android.home.billing.Inventory;
import barcelona.develop.android.home.billing.Purchase;

public class PurchaseFragment extends Fragment{

    private static final String TAG = "ContentValues";

// Services
    public static IabHelper billingHelper;
    /**
     * Static, so it is shared by every instance; onDestroy unregisters it only when it is
     * non-null.
     */
    public static IabBroadcastReceiver billingReceiver;

// View elements
    TextView userCodeView;
    EditText activationInput;
    TextView activationCodeView;

    ImageButton activationButton;
    ImageButton primeButton;
    ImageButton instantPrimeButton;
    /**
     * Lookup table for toHex, indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

// Activation
    String accountEmail = new String();
    /**
     * First three characters of ANDROID_ID, set by loadAccounts; shown after "33-" and mixed into
     * the prime and instant-prime hashes, so those codes differ per device.
     */
    String androidIdPrefix = new String();
    /**
     * Mirror of the activation field's text, updated in onTextChanged and checked in
     * afterTextChanged.
     */
    String enteredCode = new String();
    String primeHash = new String();
    String primeInsHash = new String();
    String allLicensesHash = new String();

    /**
     * Never assigned, so permission requests go out with request code 0.
     */
    int permissionRequestCode;
    /**
     * Whether the activation-code panel is shown; activationButton toggles it.
     */
    boolean codeVisible = false;

    /**
     * Writes each byte as two lowercase hex digits and adds a dash only after each of the first
     * three bytes; the four bytes {0x1A,0x2B,0x3C,0x4D} become "1a-2b-3c-4d", 11 characters, which
     * is the length afterTextChanged waits for.
     */
    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2 + 4);
        int counter = 1;

        for (byte aByte : bytes) {
            // The byte is sign-extended to int, but masking with 0xF0 keeps only bits 4 to 7, so
            // the shifted index stays in 0..15 even for negative bytes.
            sb.append(HEX_DIGITS[(aByte & 0xF0) >> 4]);
            sb.append(HEX_DIGITS[aByte & 0x0F]);
            if(counter < 4) {
                sb.append("-");
                counter += 1;
            }
        }
        return sb.toString();
    }

    public static void hideKeyboard(Context ctx, View view){
        InputMethodManager inputManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Stores each of the three static flags as the string "true" or "false" under a fixed key;
     * each write is a separate apply(), which returns before the data reaches disk.
     */
    public static void savePurchaseState(Context context){

        SharedPreferences purchaseSettings =  PreferenceManager.getDefaultSharedPreferences(context);

        if(AppSettings.primePurchased)
            purchaseSettings.edit().putString("sku_premium_dlms", "true").apply();
        else
            purchaseSettings.edit().putString("sku_premium_dlms", "false").apply();

        if(AppSettings.primeInsPurchased)
            purchaseSettings.edit().putString("sku_premium_dlms_ins", "true").apply();
        else
            purchaseSettings.edit().putString("sku_premium_dlms_ins", "false").apply();

        if(AppSettings.demoActive)
            purchaseSettings.edit().putString("2_dias_demo_ON", "true").apply();
        else
            purchaseSettings.edit().putString("2_dias_demo_ON", "false").apply();
    }

    /**
     * Hides both selectors first, then for each tier already owned colours its label with the
     * active colour and makes its selector INVISIBLE, which keeps the layout space without drawing
     * it. It needs a non-null view, and callbacks pass getView().
     */
    private void refreshPurchaseButtons(View littleview){
        // Update button states to reflect the current state of the purchase.
        littleview.findViewById(R.id.selector_compra_PRIME).setVisibility(View.GONE);
        littleview.findViewById(R.id.selector_compra_instant_prime).setVisibility(View.GONE);

        TextView button;

        button = littleview.findViewById(R.id.compra_PRIME);
        if (AppSettings.primePurchased) {
            button.setTextColor(ContextCompat.getColor(getContext(),R.color.button_premium_active_color));
            littleview.findViewById(R.id.selector_compra_PRIME).setVisibility(View.INVISIBLE);
        }

        button = littleview.findViewById(R.id.compra_Instant_PRIME);
        if (AppSettings.primeInsPurchased) {
            button.setTextColor(ContextCompat.getColor(getContext(),R.color.button_premium_active_color));
            littleview.findViewById(R.id.selector_compra_instant_prime).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks 4 bytes out of the SHA-256 digest.
     */
    public static byte[] pickBytes(byte[] input_array){
        byte[] output_array = new byte[4];
        // pos doubles after each read and wraps to 4 once it reaches 30, so it reads index 5, then
        // 10, then 20, then 40 wraps to 4; the input needs at least 21 bytes, and a 32-byte
        // SHA-256 digest meets that.
        int counter = 0, pos = 5;

        while(counter<4)
        {
            output_array[counter] = input_array[pos];

            pos += pos;
            if(pos>=30)
                pos = 4;
            counter++;
        }

        return output_array;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns only the four picked
     * digest bytes in dashed hex form, not the whole digest.
     */
    public static String sha256Hex(String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(data.getBytes());

        return toHex(pickBytes(md.digest()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

// Destruir el servicio de comprobación de compras
        if ( null != billingReceiver )
            getContext().unregisterReceiver(billingReceiver);
        // The helper is static, so it is set to null after dispose, and the null checks in the
        // billing listeners then ignore any late callback.
        if (null != billingHelper){
            billingHelper.dispose();
            billingHelper = null;
        }

        // Saves the flags on every destroy, whether or not they changed during this session.
        savePurchaseState(getContext());

        AppSettings.screenVisible = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_compra, container, false);

        activationButton = rootView.findViewById(R.id.codigo_activacion);
        primeButton = rootView.findViewById(R.id.prime_playstore);
        instantPrimeButton = rootView.findViewById(R.id.instant_prime_playstore);

        // Starts account picking before the views are looked up; the email only arrives later in
        // onActivityResult, so accountEmail can still be empty when the code panel opens.
        loadAccounts();

        userCodeView = rootView.findViewById(R.id.user_code);
        activationInput = rootView.findViewById(R.id.PRIME_activation_code);
        activationCodeView = rootView.findViewById(R.id.activation_code);
        // androidIdPrefix was just set by loadAccounts, so the label shows "33-" followed by the
        // three-character device prefix.
        activationCodeView.setText("33-"+androidIdPrefix);

        refreshPurchaseButtons(rootView);

        billingHelper = new IabHelper(getContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.enableDebugLogging(false); //verbose debug logging
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    // A failed setup drops the helper, so both purchase buttons fall back to the
                    // connection-error toast.
                    billingHelper = null;
                }

                if (billingHelper == null) return;

                try {
                    // Owned items are reported to inventoryListener, which ORs them into the
                    // static flags.
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG, "problem downloading pruchased items");
                }
            }
        });

        primeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (billingHelper != null) {
                    try {
                        // Request code 111 comes back through onActivityResult, which passes every
                        // code except 23 to the helper; the payload tags the purchase with the
                        // tier name and the account email.
                        billingHelper.launchPurchaseFlow(getActivity(), "sku_premium_dlms", 111,
                                purchaseListener, "compraPRIME " + accountEmail);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.d(TAG, "error purchasing product");
                    }

                } else {
                    Toast.makeText(getContext(), R.string.error_conexion_APPBilling, Toast.LENGTH_SHORT).show();
                }
            }
        });

        instantPrimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (billingHelper != null) {
                    try {
                        billingHelper.launchPurchaseFlow(getActivity(), "sku_premium_dlms_ins", 111,
                                purchaseListener, "compraPRIMEInstant " + accountEmail);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.d(TAG, "error purchasing product");
                    }

                } else {
                    Toast.makeText(getContext(), R.string.error_conexion_APPBilling, Toast.LENGTH_SHORT).show();
                }

            }
        });

        activationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(!codeVisible) {
                    rootView.findViewById(R.id.entrar_codigo_activacion).setVisibility(View.VISIBLE);
                    codeVisible = true;

                    // If the picker result has not arrived or was cancelled, the picker is
                    // requested again before the email is shown.
                    if(Objects.equals(accountEmail, ""))
                        loadAccounts();

                    userCodeView.setText(accountEmail);
                }
                else {
                    rootView.findViewById(R.id.entrar_codigo_activacion).setVisibility(View.GONE);
                    codeVisible = false;
                }
            }
        });

        activationInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Eleven characters is the length of a dashed code such as "1a-2b-3c-4d";
                // onTextChanged runs before afterTextChanged, so enteredCode already holds the
                // text of this edit.
                if(enteredCode.length()==11) {
                    hideKeyboard(getContext(), rootView);

                    try {
                        // The prime and instant-prime codes bind both the email and the device
                        // prefix; the all-licenses code binds only the email, so it matches on any
                        // device that uses that account.
                        primeHash = sha256Hex(accountEmail + "PRIME_SALT_PLACEHOLDER" + androidIdPrefix);
                        primeInsHash = sha256Hex(accountEmail + "PRIME_INS_SALT_PLACEHOLDER" + androidIdPrefix);
                        allLicensesHash = sha256Hex(accountEmail + "ALL_LICENSES_SALT_PLACEHOLDER");
                    } catch (NoSuchAlgorithmException e) {
                    }

                    Context MyContext;
                    int messageID = R.string.codigo_OK;

                    // Checked in order and the first match wins: a prime or all-licenses code
                    // unlocks both tiers, an instant code only the instant tier, and the demo
                    // string only sets demoActive. Any other 11-character input shows the failure
                    // toast and still saves the unchanged flags.
                    if(Objects.equals(primeHash, enteredCode)) {
                        AppSettings.primePurchased = true;
                        AppSettings.primeInsPurchased = true;
                    }
                    else if(Objects.equals(primeInsHash, enteredCode)) {
                        AppSettings.primeInsPurchased = true;
                    }
                    else if(Objects.equals(allLicensesHash, enteredCode)) {
                        AppSettings.primePurchased = true;
                        AppSettings.primeInsPurchased = true;
                    }
                    else if(Objects.equals("DEMO_CODE_PLACEHOLDER",enteredCode)) {
                        AppSettings.demoActive = true;
                    } else {
                        messageID = R.string.codigo_KO;
                    }

                    MyContext = getContext();
                    Toast.makeText(MyContext, messageID, Toast.LENGTH_SHORT).show();

                    savePurchaseState(getContext());

                    refreshPurchaseButtons(rootView);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start,int before,int count) {
                enteredCode = s.toString();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // 23 is the account-picker request from loadAccounts, and the chosen account name comes in
        // the "authAccount" extra.
        if (requestCode == 23 ) { // Request picking account
            if (resultCode == Activity.RESULT_OK) {
                accountEmail = data.getStringExtra("authAccount");
            } else  if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getContext(),"Seleccione una cuenta de correo", Toast.LENGTH_LONG).show();
            }
        } else {
            // Without a helper, billing results are dropped and are not passed to super either.
            if (billingHelper == null) return;

            // Pass on the activity result to the helper for handling
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase primePurchase = inventory.getPurchase("sku_premium_dlms");
            // Combined with OR, so a flag already set by a code or an earlier purchase is never
            // cleared by the query.
            AppSettings.primePurchased = AppSettings.primePurchased | (primePurchase != null && grantPurchase(primePurchase));
            Purchase primeInstantPurchase = inventory.getPurchase("sku_premium_dlms_ins");
            // The instant flag is also set whenever primePurchased is true at this point, so a
            // prime unlock covers both tiers.
            AppSettings.primeInsPurchased = AppSettings.primePurchased | (primeInstantPurchase != null && grantPurchase(primeInstantPurchase));

            refreshPurchaseButtons(getView());
        }
    };

    /**
     * Returns true for every purchase; the developer payload is read but never compared.
     */
    boolean grantPurchase(Purchase primePurchase) {
        primePurchase.getDeveloperPayload();
        return true;
    }

    // Listener that's called when we finish a purchase
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }

            // The prime SKU grants both tiers and the instant SKU only the instant tier; other
            // SKUs change nothing but still redraw the buttons. The flags are saved only by a
            // later savePurchaseState call, such as the one in onDestroy.
            if (purchase.getSku().equals("sku_premium_dlms")) {
                AppSettings.primePurchased = true;
                AppSettings.primeInsPurchased = true;
            }
            else if (purchase.getSku().equals("sku_premium_dlms_ins")) {
                AppSettings.primeInsPurchased = true;
            }
            refreshPurchaseButtons(getView());
        }
    };

    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Logs at error level and then shows the same text in a dialog, so inventory query failures
     * reach the user.
     */
    void logError(String msg) {
        Log.e(TAG, "**** SmartMeter Historics Error: " + msg);
        showAlert("Error: " + msg);
    }

    public void loadAccounts(){

        // substring(0,3) needs an ANDROID_ID with at least three characters and keeps only its
        // first three.
        androidIdPrefix = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID).substring(0,3);

        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            // Permiso garantizado
            Intent gmailPicker = AccountPicker
                    .newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"}, false, null,
                            null, null, null);
            // With the permission held, opens the picker limited to the two Google account types;
            // the result comes back as request 23 through the hosting activity's onActivityResult.
            startActivityForResult(gmailPicker, 23);
            return;
        } else {

            // Se debe mostrar al usuario una explicacion asincrona
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.GET_ACCOUNTS)) {
                Toast.makeText(getContext(), R.string.pedir_permiso_usuarios, Toast.LENGTH_SHORT).show();

                // Se necesita el permiso, se trata de conseguir
                ActivityCompat
                        .requestPermissions(getActivity(),
                                new String[]{android.Manifest.permission.GET_ACCOUNTS},
                                permissionRequestCode);

            } else {
                // Se necesita el permiso, se trata de conseguir
                ActivityCompat
                        .requestPermissions(getActivity(),
                                new String[]{android.Manifest.permission.GET_ACCOUNTS},
                                permissionRequestCode);
            }

        }
    }



}
