package br.com.alratec.octopus;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.fragments.CheckinFragment;
import br.com.alratec.octopus.fragments.FindPlaceFragment;
import br.com.alratec.octopus.fragments.MenuFragment;
import br.com.alratec.octopus.fragments.PlaceFragment;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private Backend mBackend;
    private User mUser;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        mUser = mBackend.addUser("Ana", "Souza", "ana@mail.example", "segredo");
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void checksInAtANearbyPlaceAndTheMenuShowsIt() throws Exception {
        MainActivity main = loginAt(2);
        TestSupport.clickMenu(main, "menu.Checkin");
        CheckinFragment checkin = loaded(main, CheckinFragment.class);
        assertEquals(Arrays.asList("Palácio da Justiça", "Fórum João Mendes Júnior", "Fórum Hely Lopes Meirelles",
                "Fórum Trabalhista Ruy Barbosa"), labels(checkin));
        assertEquals("São Paulo/SP", ((ListItem) checkin.getListAdapter().getItem(0)).getCaption());

        checkin.getView().findViewById(android.R.id.button1).performClick();
        TestSupport.waitForContent(main, FindPlaceFragment.class);

        TestSupport.clickMenu(main, "menu.Checkin");
        tap(loaded(main, CheckinFragment.class), 0);
        TestSupport.waitForContent(main, PlaceFragment.class);
        final String confirm = main.getString(R.string.confirm_checkin);
        TestSupport.waitFor("confirm", () -> {
            AlertDialog dialog = TestSupport.latestDialog();
            return dialog != null && dialog.isShowing() && confirm.equals(TestSupport.messageOf(dialog));
        });
        ((AlertDialog) TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("check-in", () -> mUser.checkin == mBackend.place(2));
        TestSupport.waitFor("current place row", () -> "Palácio da Justiça".equals(currentPlace(main)));
    }

    @Test
    public void aPlaceFartherThan500MetersAsksToBeThere() throws Exception {
        MainActivity main = loginAt(1);
        TestSupport.clickMenu(main, "menu.Checkin");
        tap(loaded(main, CheckinFragment.class), 3);
        TestSupport.assertAlert(main.getString(R.string.place_far));
        assertNull(mUser.checkin);
    }

    // ---- helpers ----

    /** Logs Ana in with the device at the place's coordinates. */
    private MainActivity loginAt(long placeId) throws Exception {
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(mBackend.place(placeId).latitude);
        location.setLongitude(mBackend.place(placeId).longitude);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return main;
    }

    /** Waits for the screen and for its list. */
    private static <T extends ListFragment> T loaded(MainActivity main, Class<T> type) throws Exception {
        final T fragment = TestSupport.waitForContent(main, type);
        TestSupport.waitFor(type.getSimpleName() + " list", () -> fragment.getListAdapter() != null);
        return fragment;
    }

    private static List<String> labels(ListFragment fragment) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((ListItem) adapter.getItem(i)).getLabel());
        }
        return labels;
    }

    private static void tap(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name the side menu's current-place row shows, or null without that row. */
    private static String currentPlace(MainActivity main) {
        MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "menu.CurrentPlace".equals(((Preference) item).getKey())) {
                View row = list.getAdapter().getView(i, null, list);
                return ((TextView) row.findViewById(R.id.title)).getText().toString();
            }
        }
        return null;
    }
}
