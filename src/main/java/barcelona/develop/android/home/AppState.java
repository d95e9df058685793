/*
 * Static flags read across screens: whether instant readings are running, and whether Bluetooth
 * may be tried.
 */
package barcelona.develop.android.home;

/**
 * State of the instant readings screen and its probe links.
 */
public class AppState {

    public static boolean instantActive;
    // The Bluetooth probe is tried whenever no USB probe is present.
    public static boolean bluetoothEnabled = true;
}
