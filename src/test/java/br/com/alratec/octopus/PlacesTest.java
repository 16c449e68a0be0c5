/*
 * Robolectric tests drive the place screens of MainActivity (check-in, find place with its search,
 * follows and favorites) against an in-process Backend, and assert both on what the lists show and
 * on the backend's model. Each test starts a fresh backend with one user in setUp and ends it in
 * tearDown. The helpers log that user in, can plant a last known GPS fix at a place's coordinates,
 * and wait for a fragment and then its adapter before any labels are read. Asynchronous work is
 * awaited by polling through TestSupport.waitFor, and posted main-thread work is flushed with the
 * shadow main looper. Several tests break one request path with TestSupport.leaveWhileLoading or
 * turnWhileLoading, and then check that the screen loads again or that the removal still ends.
 */
package br.com.alratec.octopus;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.fragments.CheckinFragment;
import br.com.alratec.octopus.fragments.FavoritesFragment;
import br.com.alratec.octopus.fragments.FeedbackFragment;
import br.com.alratec.octopus.fragments.FindPlaceFragment;
import br.com.alratec.octopus.fragments.FollowsFragment;
import br.com.alratec.octopus.fragments.HomeFragment;
import br.com.alratec.octopus.fragments.MenuFragment;
import br.com.alratec.octopus.fragments.PlaceFragment;

import com.actionbarsherlock.widget.SearchView;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * Started anew for each test; loginAt and every place lookup read it, so setUp must have run
     * first.
     */
    private Backend mBackend;
    /**
     * The user every test logs in as; tests check its checkin, followed and liked fields straight
     * on the model rather than through the UI.
     */
    private User mUser;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        mUser = mBackend.addUser("Ana", "Souza", "ana@mail.example", "segredo");
    }

    @After
    public void tearDown() {
        // Ends the backend started in setUp, so no test sees another test's backend.
        TestSupport.end(mBackend);
    }

    @Test
    public void checksInAtANearbyPlaceAndTheMenuShowsIt() throws Exception {
        // With the device at place 2's coordinates the nearby list comes back with four rows, and
        // place 2's name is first.
        MainActivity main = loginAt(2);
        TestSupport.clickMenu(main, "menu.Checkin");
        CheckinFragment checkin = loaded(main, CheckinFragment.class);
        assertEquals(Arrays.asList("Palácio da Justiça", "Fórum João Mendes Júnior", "Fórum Hely Lopes Meirelles",
                "Fórum Trabalhista Ruy Barbosa"), labels(checkin));
        // The caption is the row's second text, the city and state of the place.
        assertEquals("São Paulo/SP", ((ListItem) checkin.getListAdapter().getItem(0)).getCaption());

        // The check-in screen's button1 leads on to find place, which is what the next wait
        // confirms.
        checkin.getView().findViewById(android.R.id.button1).performClick();
        TestSupport.waitForContent(main, FindPlaceFragment.class);

        TestSupport.clickMenu(main, "menu.Checkin");
        // Row 0 is place 2, the place the device stands at, so the place screen opens and asks to
        // confirm the check-in.
        tap(loaded(main, CheckinFragment.class), 0);
        TestSupport.waitForContent(main, PlaceFragment.class);
        final String confirm = main.getString(R.string.confirm_checkin);
        // The confirmation dialog shows asynchronously, so the test polls until the latest dialog
        // is showing and carries the confirm_checkin text before it presses the positive button.
        TestSupport.waitFor("confirm", () -> {
            AlertDialog dialog = TestSupport.latestDialog();
            return dialog != null && dialog.isShowing() && confirm.equals(TestSupport.messageOf(dialog));
        });
        ((AlertDialog) TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This compares references with the backend's own place object, so the check-in must be
        // recorded in the backend model.
        TestSupport.waitFor("check-in", () -> mUser.checkin == mBackend.place(2));
        // The side menu's current-place row has to refresh after the check-in; currentPlace
        // returns null until that row exists.
        TestSupport.waitFor("current place row", () -> "Palácio da Justiça".equals(currentPlace(main)));
    }

    @Test
    public void aPlaceFartherThan500MetersAsksToBeThere() throws Exception {
        // From place 1, row 3 of the nearby list is the farthest of the four places, so tapping it
        // must raise place_far and record no check-in.
        MainActivity main = loginAt(1);
        TestSupport.clickMenu(main, "menu.Checkin");
        tap(loaded(main, CheckinFragment.class), 3);
        TestSupport.assertAlert(main.getString(R.string.place_far));
        assertNull(mUser.checkin);
    }

    @Test
    public void findPlaceShowsFollowedPopularAndRankedPlaces() throws Exception {
        // A second user makes the history: two check-ins at place 3 and one at place 1, while the
        // logged-in user follows only place 3.
        User bruno = mBackend.addUser("Bruno", "Lima", "bruno@mail.example", "segredo");
        TestSupport.api(mBackend, bruno, "POST", "checkin", "place_id=3");
        TestSupport.api(mBackend, bruno, "POST", "checkin", "place_id=1");
        TestSupport.api(mBackend, bruno, "POST", "checkin", "place_id=3");
        TestSupport.api(mBackend, mUser, "POST", "place/3/follow", "");
        MainActivity main = loginAt(1);
        TestSupport.clickMenu(main, "menu.FindPlace");
        FindPlaceFragment find = loaded(main, FindPlaceFragment.class);
        // The first tab lists followed places only, so it shows just place 3, with a count of 2
        // that matches the two check-ins there.
        assertEquals(Arrays.asList("Fórum Hely Lopes Meirelles"), labels(find));
        assertEquals(2, ((ListItem) find.getListAdapter().getItem(0)).getCount());
        List<String> visited = Arrays.asList("Fórum Hely Lopes Meirelles", "Fórum João Mendes Júnior");
        // Tab 1 (populars) and tab 2 (ranking) both list the two visited places, place 3 (two
        // check-ins) ahead of place 1 (one).
        main.getSupportActionBar().getTabAt(1).select();
        TestSupport.waitFor("populars", () -> visited.equals(labels(find)));
        main.getSupportActionBar().getTabAt(2).select();
        TestSupport.waitFor("ranking", () -> visited.equals(labels(find)));

        // In the ranking tab row 1 is place 1, so the place screen must open with placeId 1.
        tap(find, 1);
        PlaceFragment place = TestSupport.waitForContent(main, PlaceFragment.class);
        assertEquals(1, place.getArguments().getLong("placeId"));

        TestSupport.clickMenu(main, "menu.FindPlace");
        // Find place's button1 leads to the feedback screen.
        loaded(main, FindPlaceFragment.class).getView().findViewById(android.R.id.button1).performClick();
        TestSupport.waitForContent(main, FeedbackFragment.class);
    }

    @Test
    public void searchesPlacesByNameWhileTypingAndOnSubmit() throws Exception {
        FindPlaceFragment find = openSearch(loginAt(1));
        // Typing alone, with no submit, must start the search once type has let one second of
        // looper time pass.
        type(find, "palácio");
        TestSupport.waitFor("typed search", () -> Arrays.asList("Palácio da Justiça").equals(labels(find)));
        type(find, "trabalhista");
        // The IME search action submits the query; the two matches must come back in this order.
        searchText(find).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor("submitted search", () -> Arrays.asList("Fórum Trabalhista Ruy Barbosa",
                "Fórum Trabalhista de Brasília").equals(labels(find)));
    }

    @Test
    public void aQueryUnderTwoLettersFindsNothing() throws Exception {
        FindPlaceFragment find = openSearch(loginAt(1));
        type(find, "a");
        // This waits only until an adapter exists, then sleeps 500 ms and idles the looper, so a
        // late result would already have landed before the count is checked to be zero.
        TestSupport.waitFor("empty results", () -> find.getListAdapter() != null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, find.getListAdapter().getCount());
    }

    @Test
    public void closingTheSearchBringsBackTheMainList() throws Exception {
        // Following place 4 makes the first tab show just that place, the list the closed search
        // must bring back.
        TestSupport.api(mBackend, mUser, "POST", "place/4/follow", "");
        FindPlaceFragment find = openSearch(loginAt(1));
        assertEquals(Arrays.asList("Fórum Trabalhista Ruy Barbosa"), labels(find));
        type(find, "palácio");
        searchText(find).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor("results", () -> Arrays.asList("Palácio da Justiça").equals(labels(find)));
        View close = searchView(find).findViewById(com.actionbarsherlock.R.id.abs__search_close_btn);
        // With text in the field, the first click of the close button empties it and the second
        // closes the search; after that the followed list must show again.
        close.performClick();
        close.performClick();
        TestSupport.waitFor("main list", () -> Arrays.asList("Fórum Trabalhista Ruy Barbosa").equals(labels(find)));
    }

    @Test
    public void unfollowsTheTickedPlaces() throws Exception {
        // Follows places 1 to 3 through the API before login, so the follows list opens with three
        // rows.
        for (long id = 1; id <= 3; id++) {
            TestSupport.api(mBackend, mUser, "POST", "place/" + id + "/follow", "");
        }
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Follows");
        removeTicked(loaded(main, FollowsFragment.class));
        // removeTicked removes places 1 and 3, so place 2 must be the only one still followed.
        assertEquals(Collections.singleton(mBackend.place(2)), mUser.followed);
    }

    @Test
    public void unlikesTheTickedPlaces() throws Exception {
        for (long id = 1; id <= 3; id++) {
            // Likes are put straight into the backend model, with no API call.
            mUser.liked.add(mBackend.place(id));
        }
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        // The side menu's Favorites row opens nothing yet (MenuFragment has no branch for it).
        main.navigateTo(new FavoritesFragment());
        removeTicked(loaded(main, FavoritesFragment.class));
        assertEquals(Collections.singleton(mBackend.place(2)), mUser.liked);
    }

    @Test
    public void favoritesLoadAgainAfterLeavingWhileLoading() throws Exception {
        mUser.liked.add(mBackend.place(1));
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        // The liked-places request is broken while the menu click loads it; the fragment must load
        // again and show the single liked place.
        TestSupport.leaveWhileLoading(mBackend, "user/places/liked", () -> TestSupport.clickMenu(main, "menu.Favorites"));
        FavoritesFragment favorites = loaded(main, FavoritesFragment.class);
        TestSupport.waitFor("favorites", () -> Arrays.asList("Fórum João Mendes Júnior").equals(labels(favorites)));
    }

    @Test
    public void checkinLoadsAgainAfterLeavingWhileLoading() throws Exception {
        MainActivity main = loginAt(2);
        TestSupport.leaveWhileLoading(mBackend, "places/find_nearby", () -> TestSupport.clickMenu(main, "menu.Checkin"));
        CheckinFragment checkin = loaded(main, CheckinFragment.class);
        // Only the count is checked: the four places near place 2, as in the first test.
        TestSupport.waitFor("nearby places", () -> labels(checkin).size() == 4);
    }

    @Test
    public void findPlaceAndItsSearchLoadAgainAfterLeavingWhileLoading() throws Exception {
        TestSupport.api(mBackend, mUser, "POST", "place/4/follow", "");
        MainActivity main = loginAt(1);
        // The first tab loads through complementary_info and the search through places/find; each
        // request is broken in turn, and both lists must still fill.
        TestSupport.leaveWhileLoading(mBackend, "places/find_nearby/complementary_info",
                () -> TestSupport.clickMenu(main, "menu.FindPlace"));
        FindPlaceFragment find = loaded(main, FindPlaceFragment.class);
        TestSupport.waitFor("followed", () -> Arrays.asList("Fórum Trabalhista Ruy Barbosa").equals(labels(find)));
        searchView(find).findViewById(com.actionbarsherlock.R.id.abs__search_button).performClick();
        TestSupport.leaveWhileLoading(mBackend, "places/find", () -> type(find, "palácio"));
        TestSupport.waitFor("results", () -> Arrays.asList("Palácio da Justiça").equals(labels(find)));
    }

    @Test
    public void followsLoadAgainAfterLeavingWhileLoading() throws Exception {
        TestSupport.api(mBackend, mUser, "POST", "place/1/follow", "");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        // Home is let finish loading first, so the follows load starts from a settled screen.
        loaded(main, HomeFragment.class);
        TestSupport.leaveWhileLoading(mBackend, "user/places/followed", () -> TestSupport.clickMenu(main, "menu.Follows"));
        FollowsFragment follows = loaded(main, FollowsFragment.class);
        TestSupport.waitFor("follows", () -> Arrays.asList("Fórum João Mendes Júnior").equals(labels(follows)));
    }

    @Test
    public void unfollowingWhileTheDeviceTurnsEnds() throws Exception {
        TestSupport.api(mBackend, mUser, "POST", "place/1/follow", "");
        // A remove request with this path is still running when the device turns; it must still
        // take effect in the backend.
        turnWhileRemoving("menu.Follows", FollowsFragment.class, "place/1/follow");
        assertTrue(mUser.followed.isEmpty());
    }

    @Test
    public void unlikingWhileTheDeviceTurnsEnds() throws Exception {
        mUser.liked.add(mBackend.place(1));
        turnWhileRemoving("menu.Favorites", FavoritesFragment.class, "place/1/like");
        assertTrue(mUser.liked.isEmpty());
    }

    // ---- helpers ----

    /** Ticks the first and third of places 1-3 (checking a recycled row on the way), removes them, waits. */
    private static void removeTicked(final ListFragment fragment) throws Exception {
        // Both callers have places 1 to 3 in their lists, and the rows come in that order.
        assertEquals(Arrays.asList("Fórum João Mendes Júnior", "Palácio da Justiça", "Fórum Hely Lopes Meirelles"),
                labels(fragment));
        View first = tick(fragment, 0);
        // The ticked row view is reused as convertView for row 1; the adapter has to clear the box
        // and not carry the tick over to another item.
        View recycled = fragment.getListAdapter().getView(1, first, fragment.getListView());
        assertFalse(((CheckBox) recycled.findViewById(R.id.select_item)).isChecked());
        tick(fragment, 2);
        // Clicking actions_container removes the ticked rows; after the reload only the middle
        // place may be left.
        fragment.getView().findViewById(R.id.actions_container).performClick();
        TestSupport.waitFor("reload", () -> Arrays.asList("Palácio da Justiça").equals(labels(fragment)));
    }

    /** Ticks the first row and removes it, the device turning while the request runs; the turned screen lists. */
    private <T extends ListFragment> void turnWhileRemoving(String menu, Class<T> type, String path) throws Exception {
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        TestSupport.clickMenu(main, menu);
        T fragment = loaded(main, type);
        tick(fragment, 0);
        // turnWhileLoading hands back the activity that exists after the turn, and that screen's
        // list must load; the caller checks the removal in the backend.
        loaded(TestSupport.turnWhileLoading(mBackend, path,
                () -> fragment.getView().findViewById(R.id.actions_container).performClick()), type);
    }

    /** Ticks a row's box as a finger would. */
    private static View tick(ListFragment fragment, int position) {
        // A fresh row view (null convertView) on each call, so the click acts on the adapter's
        // state for that position.
        View row = fragment.getListAdapter().getView(position, null, fragment.getListView());
        row.findViewById(R.id.select_item).performClick();
        return row;
    }

    /** Opens find place with its list loaded and its search field open. */
    private FindPlaceFragment openSearch(MainActivity main) throws Exception {
        TestSupport.clickMenu(main, "menu.FindPlace");
        FindPlaceFragment find = loaded(main, FindPlaceFragment.class);
        searchView(find).findViewById(com.actionbarsherlock.R.id.abs__search_button).performClick();
        return find;
    }

    private static SearchView searchView(FindPlaceFragment find) {
        // The SearchView sits in the action bar, not in the fragment's view, so it is found by
        // type from the window's decor view.
        return TestSupport.find(find.getActivity().getWindow().getDecorView(), SearchView.class);
    }

    private static TextView searchText(FindPlaceFragment find) {
        return (TextView) searchView(find).findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
    }

    /** Types into the search field as a keyboard would and lets the 1 s wait pass. */
    private static void type(FindPlaceFragment find, String text) {
        searchText(find).setText(text);
        // Moves the main looper's clock on by one second, which runs work posted with delays up to
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Logs Ana in with the device at the place's coordinates. */
    private MainActivity loginAt(long placeId) throws Exception {
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(mBackend.place(placeId).latitude);
        location.setLongitude(mBackend.place(placeId).longitude);
        // The shadow LocationManager returns this fix as the last known GPS location; it is set
        // after login but before any place screen is opened.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return main;
    }

    /** Waits for the screen and for its list. */
    private static <T extends ListFragment> T loaded(MainActivity main, Class<T> type) throws Exception {
        final T fragment = TestSupport.waitForContent(main, type);
        // A fragment can show before its data arrives; a null adapter means its list hasn't loaded
        // yet.
        TestSupport.waitFor(type.getSimpleName() + " list", () -> fragment.getListAdapter() != null);
        return fragment;
    }

    private static List<String> labels(ListFragment fragment) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = fragment.getListAdapter();
        // A null adapter gives an empty list instead of failing, so waitFor predicates can keep
        // polling it.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add(((ListItem) adapter.getItem(i)).getLabel());
        }
        return labels;
    }

    private static void tap(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        // The row view is built here and passed to the click, then idle runs the work the click
        // posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name the side menu's current-place row shows, or null without that row. */
    private static String currentPlace(MainActivity main) {
        // The side menu is the fragment held in menu_frame.
        MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The row is found by its preference key, not by position, since it may be missing or
            // sit elsewhere.
            if (item instanceof Preference && "menu.CurrentPlace".equals(((Preference) item).getKey())) {
                View row = list.getAdapter().getView(i, null, list);
                return ((TextView) row.findViewById(R.id.title)).getText().toString();
            }
        }
        return null;
    }
}
