/*
 * Shows the bundled terms page in a WebView built in code and sets the activity title once the
 * activity exists.
 */
package br.com.alratec.octopus.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.alratec.octopus.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

public class TermsFragment extends Fragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView wv = new WebView(getSupportActivity());
        // The android_asset path maps to the app's assets folder, so the page loads without
        // network access.
        wv.loadUrl("file:///android_asset/terms.html");
        return wv;
    }

    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActivity().setTitle(getResources().getString(R.string.terms));
    }

}
