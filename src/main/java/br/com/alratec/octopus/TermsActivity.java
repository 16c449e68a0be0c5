/*
 * Shows the terms fragment with accept and decline buttons. Accept finishes with RESULT_OK.
 * Decline finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package br.com.alratec.octopus;

import android.os.Bundle;
import android.view.View;

import br.com.alratec.octopus.fragments.TermsFragment;

import org.holoeverywhere.app.Activity;

/**
 * @description Mostra os termos de uso e devolve RESULT_OK quando o
 *              usuário os aceita.
 */
public class TermsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        // Added only on a fresh start; after recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.terms_content, new TermsFragment()).commit();
        }

        findViewById(R.id.terms_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.terms_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
