/*
 * Drives the purchase screen from the menu while the billing stub behaves as an unpaid store. It
 * then checks the PRIME flags in AppSettings, the views and the stored preference. The first test
 * leaves GET_ACCOUNTS ungranted. The second grants it and registers an owned item before start(),
 * so the stub's inventory query reports that item.
 */
package barcelona.develop.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import barcelona.develop.android.home.billing.IabHelper;

public class PurchaseFragmentTest extends AppTestBase {

    /**
     * The billing stub posts its answers to the main thread, so idle() runs before the fragment's
     * view is read.
     */
    private View openPurchaseScreen(ddccActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_puchace);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    @Test
    public void purchaseScreenStaysUnpaidAndChecksTheActivationCode() {
        ddccActivity activity = start();
        View root = openPurchaseScreen(activity);
        assertEquals("33-a1b", text(root, R.id.activation_code));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, the screen requests it instead of starting the account picker
        // that the second test sees.
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        assertEquals(View.GONE, root.findViewById(R.id.selector_compra_PRIME).getVisibility());

        root.findViewById(R.id.prime_playstore).performClick();
        idle();
        // The stub's purchase flow always ends in a cancel, so tapping the store option leaves
        // both flags false.
        assertFalse(AppSettings.primePurchased);
        assertFalse(AppSettings.primeInsPurchased);

        root.findViewById(R.id.codigo_activacion).performClick();
        assertTrue(visible(root, R.id.entrar_codigo_activacion));
        ((EditText) root.findViewById(R.id.PRIME_activation_code)).setText("0a-1b-2c-3d");
        // No button is pressed after setText, so the check runs on the text change itself. A wrong
        // code gives the codigo_KO toast and stores the string "false".
        assertEquals(activity.getString(R.string.codigo_KO), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.primePurchased || AppSettings.primeInsPurchased || AppSettings.demoActive);
        assertEquals("false", PreferenceManager.getDefaultSharedPreferences(activity).getString("sku_premium_dlms", null));
    }

    @Test
    public void accountPickerAndOwnedPurchase() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        IabHelper.addOwnedPurchase("sku_premium_dlms_ins");
        ddccActivity activity = start();
        View root = openPurchaseScreen(activity);
        // A request code started from a fragment carries the fragment's index in its high 16 bits,
        // so only the low 16 bits are compared with 23.
        assertEquals(23, shadowOf(activity).getNextStartedActivityForResult().requestCode & 0xFFFF);

        assertTrue(AppSettings.primeInsPurchased);
        assertFalse(AppSettings.primePurchased);
        assertEquals(ContextCompat.getColor(activity, R.color.button_premium_active_color),
                ((TextView) root.findViewById(R.id.compra_Instant_PRIME)).getCurrentTextColor());
        // The owned instant item's selector is INVISIBLE, which keeps its space, while the unpaid
        // PRIME selector in the first test was GONE.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.selector_compra_instant_prime).getVisibility());
    }
}
