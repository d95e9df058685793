/*
 * Hosts the fragment that AppSettings.newInstance returns through BaseActivity's createFragment,
 * and on every start sets up the rating prompt and opens any URL passed in the "web" extra. It
 * forwards activity results to the fragment with id fragment_compra, so that fragment gets the
 * account-picker and billing results.
 */
package barcelona.develop.android.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import barcelona.develop.android.home.rating.RatingHelper;
import barcelona.develop.android.home.rating.RatingHelper.RatingDialog;

public class ddccActivity extends BaseActivity {

    private void initRating() {
        // Configure the rating prompt
        RatingHelper.onStart(this);
        RatingHelper.showRateDialogIfNeeded(this);

        RatingDialog ratingDialog = new RatingDialog(7, 10);
        ratingDialog.setUrl(getString(R.string.market));

        RatingHelper.init(ratingDialog);
    }

    private void handleWebExtra() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Removing the extra from the activity's intent stops a later onStart from opening the
        // same URL again.
        intent.removeExtra("web");

        if (extras != null) {
            String web = extras.getString("web");
            if (web != null)
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        }
    }

    @Override
    public Fragment createFragment() {
        return AppSettings.newInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.fragment_compra);

        // The fragment is looked up by container id; if none is attached, the result stops here
        // after super has handled it.
        if (frag != null)
            frag.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        initRating();
        // Open the URL passed in the "web" extra
        handleWebExtra();
    }

}
