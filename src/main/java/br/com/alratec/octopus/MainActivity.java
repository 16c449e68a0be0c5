/*
 * Hosts the app's screens: navigateTo swaps fragments into one content area, and a side drawer
 * holds the menu fragment. It also owns objects the screens share, reached through getters: a
 * pull-to-refresh attacher, and a location client that connects in onCreate and disconnects in
 * onDestroy. On a fresh start it puts the home screen in place and opens the tutorial unless the
 * UserData tutorial flag is set. saveGcmToken stores a push token and registers it with the
 * backend together with the device identifier.
 */
package br.com.alratec.octopus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import br.com.alratec.octopus.fragments.HomeFragment;
import br.com.alratec.octopus.fragments.MenuFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.SharedPreferences;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * @description Tela principal: mostra a tela atual no conteúdo e o menu (MenuFragment) na gaveta
 * lateral; as telas navegam umas para as outras por ela.
 */
public class MainActivity extends Activity
    implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private DrawerLayout mDrawerLayout;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    private LocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The screens hide their action items while the drawer is open
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        });
        // Shows the up arrow, whose presses reach onHomePressed to toggle the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPullToRefreshAttacher = new PullToRefreshAttacher(this);
        // This activity serves as both the connection callback and the failure listener.
        mLocationClient = new LocationClient(this, this, this);
        mLocationClient.connect();

        // Runs only on a fresh start; after recreation the fragment manager restores both
        // fragments and the tutorial flag is not checked again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_frame, new MenuFragment())
                    .replace(R.id.content_frame, new HomeFragment())
                    .commit();

            // "tutorial" is the backend's hide_tutorial: shown once after a login that did not hide it
            SharedPreferences userData = getSharedPreferences("UserData", MODE_PRIVATE);
            if (!userData.getBoolean("tutorial", false)) {
                // Saved before the tutorial starts, so it opens at most once until UserData is
                // cleared.
                userData.edit().putBoolean("tutorial", true).commit();
                Intent i = new Intent(this, TutorialActivity.class);
                // fromMenu false selects the tutorial images for the first-run path rather than
                // the menu path.
                i.putExtra("fromMenu", false);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects before the superclass teardown, pairing the connect in onCreate.
        mLocationClient.disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onHomePressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
        // Returning true marks the press as handled, whichever way the drawer moved.
        return true;
    }

    /**
     * @description Mostra a tela no conteúdo; o botão voltar retorna à anterior
     */
    public void navigateTo(Fragment fragment) {
        // addToBackStack lets the back button undo the replace and show the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
        // Closing after the commit hides the drawer when a menu entry called this method.
        closeDrawer();
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }

    public LocationClient getLocationClient() {
        return mLocationClient;
    }

    /**
     * @description Guarda o token do GCM e o registra no servidor junto com o identificador do aparelho
     */
    public void saveGcmToken(String gcmToken) {
        // A null token is ignored: nothing is stored or sent.
        if (gcmToken == null) {
            return;
        }
        // Stored in UserData, so it is removed whenever that preference file is cleared.
        getSharedPreferences("UserData", MODE_PRIVATE).edit().putString("gcmToken", gcmToken).commit();

        RequestParams params = new RequestParams();
        params.put("device_identifier", DeviceIdentifier.getIdentifier(this));
        params.put("gcm_token", gcmToken);
        // The client is authenticated, and sendRequest replaces the host in this URL with the
        // configured base; the empty handler ignores both the reply and any error.
        new OctopusApiClient(this, true, "home").post("http://ws.backend.example/api/devices", params,
                new AsyncHttpResponseHandler());
    }

    /**
     * These callbacks do nothing; screens read the client through getLocationClient.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
}
