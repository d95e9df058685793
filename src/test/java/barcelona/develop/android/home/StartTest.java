/*
 * Starts ddccActivity in several ways and follows what it opens: the start screen and its menu,
 * and the rating prompt once its stored counters allow it. It also covers an address passed in the
 * web extra, the purchase and about fragments with back navigation, and the outside intents for
 * the manual, mail, phone and web. Outside screens never appear; each test reads the intents that
 * Robolectric recorded as started.
 */
package barcelona.develop.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheStartScreenWithItsMenu() {
        ddccActivity activity = start();
        assertTrue(instantScreen(activity).isResumed());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Three items are expected: purchase, about and the manual.
        assertEquals(3, menu.size());
        assertTrue(menu.findItem(R.id.menu_item_puchace).isVisible());
        assertTrue(menu.findItem(R.id.menu_item_about_page) != null && menu.findItem(R.id.menu_item_faq_page) != null);
    }

    @Test
    public void ratingPromptWaitsForDaysAndLaunches() {
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Backdates the first launch by 8 days (8 × 24 × 60 × 60 × 1000 = 691,200,000 ms) and sets
        // the launch count to 8 in the "rating" preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("rating", Context.MODE_PRIVATE).edit()
                .putLong("first_launch", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
                .putInt("launches", 8).apply();
        start();
        // The start right after the write still shows no prompt, and the next one does, so the
        // prompt needs one more launch beyond the stored values.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ddccActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the store address from R.string.market.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(activity.getString(R.string.market), rate.getDataString());
    }

    @Test
    public void webExtraOpensThatAddress() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("web", "https://www.example.com/aviso");
        // No idle() is needed here, because the web extra is acted on while the activity is set
        // up.
        ddccActivity activity = Robolectric.buildActivity(ddccActivity.class, intent).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.example.com/aviso"), opened.getData());
    }

    @Test
    public void menuOpensPurchaseAboutAndManual() {
        ddccActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_item_puchace);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PurchaseFragment);
        // The start screen returning to resumed after onBackPressed shows that the purchase
        // fragment was placed on the back stack over it.
        activity.onBackPressed();
        idle();
        assertTrue(instantScreen(activity).isResumed());

        shadowOf(activity).clickMenuItem(R.id.menu_item_about_page);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutFragment);
        activity.onBackPressed();
        idle();

        shadowOf(activity).clickMenuItem(R.id.menu_item_faq_page);
        // The manual opens in an outside app rather than a fragment, so its intent is already
        // recorded without idle().
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(activity.getString(R.string.url_manual), manual.getDataString());
    }

    @Test
    public void aboutScreenShowsVersionAndOpensContacts() {
        ddccActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_item_about_page);
        idle();
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Versión 1.24", text(root, R.id.textView7));

        root.findViewById(R.id.textView6).performClick();
        // getNextStartedActivity removes the intent it returns, so the three reads match the three
        // clicks in order. Mail goes through a chooser that wraps ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.distribuidor_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        root.findViewById(R.id.textView5).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.distribuidor_phone), dial.getDataString());

        root.findViewById(R.id.textView2).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.distribuidor_web), web.getDataString());
    }
}
