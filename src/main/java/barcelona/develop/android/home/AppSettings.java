/*
 * Static flags for purchases, screen visibility and demo mode, shared by every screen; newInstance
 * returns an InstantMeasureFragment as the first screen, not an AppSettings.
 */
package barcelona.develop.android.home;

import androidx.fragment.app.Fragment;

/**
 * Purchase and screen state shared by the screens, and the start screen.
 */
public class AppSettings extends Fragment {

    public static boolean screenVisible;
    public static boolean primePurchased;
    public static boolean primeInsPurchased;
    public static boolean demoActive;

    public static Fragment newInstance() {
        return new InstantMeasureFragment();
    }
}
