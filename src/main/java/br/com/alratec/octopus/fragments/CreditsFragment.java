/*
 * Shows the credits screen with the app's installed version name inserted into its version text,
 * and titles the activity as credits.
 */
package br.com.alratec.octopus.fragments;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import br.com.alratec.octopus.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

public class CreditsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.credits, null);

        // Defaults to empty so the version line still renders when the package lookup fails.
        String version = "";
        try {
            // Flag 0 asks only for the basic package information, which includes versionName.
            PackageInfo packageInfo = getSupportActivity()
                    .getPackageManager().getPackageInfo(
                    getSupportActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            // Version stays empty
        }

        TextView mVersion = (TextView) v.findViewById(R.id.version);
        // version_number serves as a format string, with the version name as its single argument.
        mVersion.setText(String.format(getResources()
                        .getString(R.string.version_number), version));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActivity().setTitle(getResources().getString(R.string.credits));
    }
}
