/*
 * Sets the shared container layout and puts the subclass's first screen into it, once.
 */
package barcelona.develop.android.home;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Activity holding one screen in R.id.fragment_container; subclasses say which screen comes first.
 */
public abstract class BaseActivity extends FragmentActivity {

    public abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager has already restored the screen into the
        // container, so adding it again would stack a second copy on top.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }
}
