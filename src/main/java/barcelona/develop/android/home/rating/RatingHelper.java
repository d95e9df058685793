/*
 * Counts launches and the first launch time in the private "rating" preferences, and shows a
 * three-button dialog once both the day and launch thresholds of the current criteria are met.
 * onStart must run on every launch; init replaces the default 7-day, 10-launch criteria, and
 * setUrl gives the address the rate button opens.
 */
package barcelona.develop.android.home.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import barcelona.develop.android.home.R;

/**
 * Asks for a rating once the app has been installed for some days and launched some times.
 */
public class RatingHelper {

    private static final String PREFS = "rating";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String LAUNCHES = "launches";
    private static final String NEVER = "never";
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static RatingDialog criteria = new RatingDialog(7, 10);

    public static class RatingDialog {
        final int installDays;
        final int launchTimes;
        String url;

        public RatingDialog(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static void init(RatingDialog dialog) {
        criteria = dialog;
    }

    // Counts a launch and remembers the date of the first one.
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Zero means no launch is stored yet, so the first launch time is written once and later
        // launches never move it.
        if (prefs.getLong(FIRST_LAUNCH, 0) == 0)
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
        editor.putInt(LAUNCHES, prefs.getInt(LAUNCHES, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = prefs(context);
        // Whole days by integer division, so 6 days 23 hours counts as 6; with nothing stored, now
        // is used and the result is 0 days.
        long days = (System.currentTimeMillis() - prefs.getLong(FIRST_LAUNCH, System.currentTimeMillis())) / DAY;
        // The dialog is shown only when never was not chosen, at least installDays have passed and
        // at least launchTimes launches are stored; with the 7/10 default, 8 days and 9 launches
        // stay silent.
        if (prefs.getBoolean(NEVER, false) || days < criteria.installDays
                || prefs.getInt(LAUNCHES, 0) < criteria.launchTimes)
            return;

        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(NEVER, true).apply();
                        // criteria.url comes from setUrl, so setUrl must be called before this
                        // button can open the page.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(criteria.url)));
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later restarts both counters, so the dialog waits a full period again.
                        prefs.edit().putLong(FIRST_LAUNCH, System.currentTimeMillis()).putInt(LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(NEVER, true).apply();
                    }
                })
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
