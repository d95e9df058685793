// Stand-in for the Play in-app billing helper (no real billing): receives nothing of note.
package barcelona.develop.android.home.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public IabBroadcastReceiver() {
    }

    /**
     * The body is empty here, while the real receiver passes each broadcast on to its listener.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // No billing service, so there is nothing to react to.
    }
}
