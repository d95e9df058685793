/*
 * Shows an about screen with a fixed version label and three contact text views that hand off to
 * other apps through intents when tapped: a chooser for an email to the distributor, the dialer
 * prefilled with the distributor phone, and a viewer for the distributor web address. Destroying
 * the view clears the shared AppSettings.screenVisible flag.
 */
package barcelona.develop.android.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {

    TextView versionView;
    TextView emailView;
    TextView phoneView;
    TextView webView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared visibility flag once the view is gone, so other code reading
        // AppSettings.screenVisible treats this screen as hidden.
        AppSettings.screenVisible = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no parent container nothing is inflated and the fragment has no view, so none of
        // the click listeners below are attached.
        if (container == null)
            return null;

        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_acercade, container, false);

        versionView = rootView.findViewById(R.id.textView7);
        emailView = rootView.findViewById(R.id.textView6);
        phoneView = rootView.findViewById(R.id.textView5);
        webView = rootView.findViewById(R.id.textView2);

        versionView.setText("Versi\u00f3n 1.24");

        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SEND with a text/plain type lets any mail or share app handle it, and the
                // chooser lets the user pick one; EXTRA_EMAIL takes a String array even for a
                // single recipient.
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.distribuidor_email)})
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.distribuidor_email_subject))
                        .setType("text/plain");
                startActivity(Intent.createChooser(intent, getString(R.string.distribuidor_email_servidor)));
            }
        });

        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills the number into the dialer and the user still places the
                // call, so no call permission is involved.
                Uri phoneNumber = Uri.parse("tel:" + getString(R.string.distribuidor_phone));
                Intent intent = new Intent(Intent.ACTION_DIAL, phoneNumber);
                startActivity(intent);
            }
        });

        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.distribuidor_web);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        return rootView;
    }

}
