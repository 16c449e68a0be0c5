/*
 * Pages through a fixed number of tutorial fragments in a ViewPager, with the action bar hidden.
 * The adapter builds each page on demand, passing it its position and the fromMenu choice.
 */
package br.com.alratec.octopus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import br.com.alratec.octopus.fragments.TutorialFragment;

import org.holoeverywhere.app.Activity;

/**
 * @description Passa pelas páginas do tutorial. O extra "fromMenu" escolhe as imagens de
 * quem abriu o tutorial pelo menu.
 */
public class TutorialActivity extends Activity {

    /**
     * Page positions run from 0 to 6.
     */
    private static final int PAGES = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        getSupportActionBar().hide();

        // Final so the adapter below can capture it.
        final boolean fromMenu = getIntent().getBooleanExtra("fromMenu", false);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The state adapter drops pages that go out of view and rebuilds them through getItem when
        // they are needed again.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                TutorialFragment fragment = new TutorialFragment();
                Bundle args = new Bundle();
                // Passed as arguments so a page keeps its position and image choice when the
                // system recreates it.
                args.putInt("position", position);
                args.putBoolean("fromMenu", fromMenu);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGES;
            }
        });
    }
}
