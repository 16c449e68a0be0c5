/*
 * Robolectric tests for the people screens (own and other profiles, friends, Facebook friends and
 * invites), each driving a MainActivity logged in as Ana against a fresh in-process Backend
 * holding three users. Each test seeds relationships and check-ins through TestSupport.api, logs
 * in, opens a screen from the menu, and then checks header and row views and clicks through them.
 * back() checks the screen a click opened and its id argument, then pops the back stack so the
 * next step starts from the previous list. After a UI action, the tests read the Backend's users,
 * friends, friendRequests and notifications directly. Because loads finish asynchronously, every
 * check on a list first goes through loaded() or TestSupport.waitFor.
 */
package br.com.alratec.octopus;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.backend.UserNotification;
import br.com.alratec.octopus.fragments.AchievementsFragment;
import br.com.alratec.octopus.fragments.FacebookFriendsFragment;
import br.com.alratec.octopus.fragments.FriendsFragment;
import br.com.alratec.octopus.fragments.InvitesFragment;
import br.com.alratec.octopus.fragments.MessageThreadFragment;
import br.com.alratec.octopus.fragments.PlaceFragment;
import br.com.alratec.octopus.fragments.ProfileFragment;
import br.com.alratec.octopus.fragments.RecommendationsFragment;


import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * Created in setUp for each test and ended in tearDown, so no users, ids or notifications
     * carry over between tests.
     */
    private Backend mBackend;
    /**
     * Ana is the user every test logs in as, since login() uses her email.
     */
    private User mAna;
    private User mCarlos;
    private User mDaniela;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        // The password here must match the one login() sends, or the login fails.
        mAna = mBackend.addUser("Ana", "Souza", "ana.souza@mail.example", "segredo");
        mCarlos = mBackend.addUser("Carlos", "Pereira", "carlos.pereira@mail.example", "segredo");
        mDaniela = mBackend.addUser("Daniela", "Rocha", "daniela.rocha@mail.example", "segredo");
    }

    @After
    public void tearDown() {
        TestSupport.end(mBackend);
        // Several tests set facebook.account and one clears it midway, so clearing it here keeps a
        // failed or finished test from changing the next one.
        System.clearProperty("facebook.account");
    }

    @Test
    public void ownProfileShowsTheHeaderAndItsActivitiesOpenWhatTheyStandFor() throws Exception {
        mAna.expertiseCities = "[[\"SP\",\"São Paulo\"]]";
        // Ana checks in at place 1 before login, so the header's place line and a check-in
        // activity row both name that place, and clicking either must open PlaceFragment with
        // placeId 1.
        TestSupport.api(mBackend, mAna, "POST", "checkin", "place_id=1");
        // This friendship and Carlos's recommendation give the header its counts of exactly one
        // friend and one recommendation.
        befriend(mCarlos, mAna);
        TestSupport.api(mBackend, mCarlos, "POST", "recommend/" + mAna.id, "recommendation=Excelente");
        MainActivity main = login();
        TestSupport.clickMenu(main, "menu.Profile");
        ProfileFragment profile = loaded(main, ProfileFragment.class);

        // The header is row 0 of the profile adapter, built directly with no view to recycle
        // rather than read from the laid-out list.
        View header = profile.getListAdapter().getView(0, null, profile.getListView());
        assertEquals("Ana Souza", text(header, R.id.title));
        assertEquals(mAna.points + " pontos", text(header, R.id.score));
        assertEquals("In loco em Fórum João Mendes Júnior", text(header, R.id.place));
        assertEquals("1 amigo", text(header, R.id.btn_profile_friends));
        assertEquals("1 recomendação", text(header, R.id.btn_profile_recommendations));
        assertEquals("2 conquistas", text(header, R.id.btn_profile_achievements));
        // bottom_container is hidden on one's own profile, while the next test expects it visible
        // on another user's profile.
        assertEquals(View.GONE, profile.getView().findViewById(R.id.bottom_container).getVisibility());

        header.findViewById(R.id.place).performClick();
        back(main, PlaceFragment.class, "placeId", 1);
        // loaded is called again after every back(), so each row is read from whatever
        // ProfileFragment is current once its list has refilled.
        clickRow(loaded(main, ProfileFragment.class), "Ana Souza fez check-in em Fórum João Mendes Júnior");
        back(main, PlaceFragment.class, "placeId", 1);
        clickRow(loaded(main, ProfileFragment.class), "Ana Souza agora é amigo de Carlos Pereira");
        back(main, ProfileFragment.class, "profileId", mCarlos.id);
        clickRow(loaded(main, ProfileFragment.class), "Ana Souza conquistou a medalha Primeiro amigo");
        back(main, AchievementsFragment.class, "profileId", mAna.id);
        // buttons and screens are parallel arrays: the button at index i must open screens[i] with
        // Ana's id as profileId.
        int[] buttons = {R.id.btn_profile_friends, R.id.btn_profile_recommendations, R.id.btn_profile_achievements};
        Class<?>[] screens = {FriendsFragment.class, RecommendationsFragment.class, AchievementsFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            profile = loaded(main, ProfileFragment.class);
            profile.getListAdapter().getView(0, null, profile.getListView()).findViewById(buttons[i]).performClick();
            back(main, screens[i], "profileId", mAna.id);
        }
    }

    @Test
    public void anotherUsersProfileAddsAFriendRecommendsAndMessages() throws Exception {
        // Daniela is Ana's friend, and Carlos is Daniela's friend but not Ana's, so Carlos appears
        // on Daniela's friend list yet gets the add button on his own profile.
        befriend(mDaniela, mAna);
        befriend(mCarlos, mDaniela);
        MainActivity main = login();
        TestSupport.clickMenu(main, "menu.Friends");
        clickRow(loaded(main, FriendsFragment.class), "Daniela Rocha");

        ProfileFragment daniela = loaded(main, ProfileFragment.class);
        assertEquals(View.VISIBLE, daniela.getView().findViewById(R.id.bottom_container).getVisibility());
        // On a friend's profile the add button is hidden and recommend is shown; Carlos's profile
        // below shows the reverse.
        assertEquals(View.GONE, daniela.getView().findViewById(R.id.btn_profile_add).getVisibility());
        daniela.getView().findViewById(R.id.btn_profile_recommend).performClick();
        back(main, RecommendationsFragment.class, "profileId", mDaniela.id);
        loaded(main, ProfileFragment.class).getView().findViewById(R.id.btn_profile_message).performClick();
        back(main, MessageThreadFragment.class, "userId", mDaniela.id);
        daniela = loaded(main, ProfileFragment.class);
        daniela.getListAdapter().getView(0, null, daniela.getListView()).findViewById(R.id.btn_profile_friends)
                .performClick();

        FriendsFragment friends = loaded(main, FriendsFragment.class);
        // button1 opens the Facebook list on Ana's own friends screen; on Daniela's list it must
        // stay hidden, and it is checked again after a refresh.
        assertEquals(View.GONE, friends.getView().findViewById(android.R.id.button1).getVisibility());
        // Calls the pull-to-refresh callback directly instead of simulating the gesture, then
        // waits for the list to fill again.
        friends.onRefreshStarted(friends.getView());
        friends = loaded(main, FriendsFragment.class);
        assertEquals(View.GONE, friends.getView().findViewById(android.R.id.button1).getVisibility());
        clickRow(friends, "Carlos Pereira");

        ProfileFragment carlos = loaded(main, ProfileFragment.class);
        assertEquals("Carlos Pereira", main.getTitle().toString());
        assertEquals(View.GONE, carlos.getView().findViewById(R.id.btn_profile_recommend).getVisibility());
        // The same request is sent twice: the alert appears both times, but Carlos's
        // friendRequests must keep a single entry for Ana.
        carlos.getView().findViewById(R.id.btn_profile_add).performClick();
        TestSupport.assertAlert("Pedido de amizade enviado.");
        assertTrue(mCarlos.friendRequests.contains(mAna));
        // The newest notification addressed to Carlos must be a FRIEND_REQUEST whose data carries
        // Ana's id under user_id.
        assertEvent(lastNotification(mCarlos), Backend.FRIEND_REQUEST, "user_id", mAna.id);
        carlos.getView().findViewById(R.id.btn_profile_add).performClick();
        TestSupport.assertAlert("Pedido de amizade enviado.");
        assertEquals(1, mCarlos.friendRequests.size());
    }

    @Test
    public void friendsListShowsSearchesOpensAndRemovesTickedFriends() throws Exception {
        befriend(mCarlos, mAna);
        befriend(mDaniela, mAna);
        // Only Carlos checks in, so his row's summary names the place, while Daniela's row is
        // later expected to show an empty status.
        TestSupport.api(mBackend, mCarlos, "POST", "checkin", "place_id=1");
        MainActivity main = login();
        TestSupport.clickMenu(main, "menu.Friends");
        FriendsFragment friends = loaded(main, FriendsFragment.class);
        assertEquals("Amigos", main.getTitle().toString());

        View carlos = row(friends, "Carlos Pereira");
        assertEquals("Fórum João Mendes Júnior", text(carlos, R.id.summary));
        assertEquals(mCarlos.points + " pontos", text(carlos, R.id.score));
        assertEquals("visitante", text(carlos, R.id.status));
        assertEquals(View.VISIBLE, carlos.findViewById(R.id.select_item).getVisibility());

        clickRow(friends, "Carlos Pereira");
        back(main, ProfileFragment.class, "profileId", mCarlos.id);

        friends = loaded(main, FriendsFragment.class);
        ((CheckBox) row(friends, "Carlos Pereira").findViewById(R.id.select_item)).performClick();
        // While a friend is ticked, the Facebook button (button1) is hidden. It is shown again
        // after the removal below empties the selection.
        assertEquals(View.GONE, friends.getView().findViewById(android.R.id.button1).getVisibility());
        // Filtering to "Dan" leaves one row whose tick is empty, and clearing the query restores
        // both rows with Carlos still ticked, so a tick survives filtering.
        search(main, friends, "Dan", 1);
        View daniela = row(friends, "Daniela Rocha");
        assertFalse(((CheckBox) daniela.findViewById(R.id.select_item)).isChecked());
        assertEquals("", text(daniela, R.id.status));
        search(main, friends, "", 2);
        assertTrue(((CheckBox) row(friends, "Carlos Pereira").findViewById(R.id.select_item)).isChecked());
        // actions_container removes the ticked friends. The wait for a count of 1 confirms that
        // only Carlos was removed, and the next checks confirm that both sides of the friendship
        // are gone.
        friends.getView().findViewById(R.id.actions_container).performClick();
        // friends is reassigned above, so it is not effectively final and a lambda cannot use it;
        // list is the final copy.
        final FriendsFragment list = friends;
        TestSupport.waitFor("one friend left", () -> list.getListAdapter() != null
                && list.getListAdapter().getCount() == 1);
        assertFalse(mAna.friends.contains(mCarlos));
        assertFalse(mCarlos.friends.contains(mAna));
        assertEquals(View.VISIBLE, list.getView().findViewById(android.R.id.button1).getVisibility());
    }

    @Test
    public void facebookFriendsListsTheAccountsFriendsWhoUseTheAppAndNoneWithoutAnAccount() throws Exception {
        // Bruno is a fourth app user added only here; the Facebook list for account 100001 is
        // still expected to hold exactly 2 rows.
        mBackend.addUser("Bruno", "Lima", "bruno.lima@mail.example", "segredo");
        System.setProperty("facebook.account", "100001");
        MainActivity main = login();
        TestSupport.clickMenu(main, "menu.Friends");
        loaded(main, FriendsFragment.class).getView().findViewById(android.R.id.button1).performClick();

        FacebookFriendsFragment facebook = loaded(main, FacebookFriendsFragment.class);
        assertEquals("Amigos do Facebook", main.getTitle().toString());
        assertEquals(2, facebook.getListAdapter().getCount());
        // The search must narrow the two Facebook rows to Carlos's row, which then opens his
        // profile.
        search(main, facebook, "Car", 1);
        clickRow(facebook, "Carlos Pereira");
        back(main, ProfileFragment.class, "profileId", mCarlos.id);

        // Without the account property, reopening the Facebook list must end with no adapter and
        // the empty text.
        System.clearProperty("facebook.account");
        main.getSupportFragmentManager().popBackStackImmediate();
        loaded(main, FriendsFragment.class).getView().findViewById(android.R.id.button1).performClick();
        // waitForContent is used rather than loaded, because loaded waits for an adapter that
        // stays null here.
        facebook = TestSupport.waitForContent(main, FacebookFriendsFragment.class);
        // Runs the pending main-looper tasks so a late load result has arrived before the null
        // adapter is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(facebook.getListAdapter());
        assertEquals("Nenhum resultado encontrado.",
                text(facebook.getView(), org.holoeverywhere.R.id.internalEmpty));
    }

    @Test
    public void invitationsAreAcceptedOrRefusedAndFacebookFriendsInvited() throws Exception {
        // Carlos and Daniela each send Ana a request that is never approved, which leaves two
        // pending invites.
        TestSupport.api(mBackend, mCarlos, "GET", "user/friend_request/" + mAna.id, null);
        TestSupport.api(mBackend, mDaniela, "GET", "user/friend_request/" + mAna.id, null);
        MainActivity main = login();
        TestSupport.clickMenu(main, "menu.Invites");
        InvitesFragment invites = loaded(main, InvitesFragment.class);
        assertEquals(2, invites.getListAdapter().getCount());
        clickRow(invites, "Carlos Pereira");
        back(main, ProfileFragment.class, "profileId", mCarlos.id);

        invites = loaded(main, InvitesFragment.class);
        View carlos = row(invites, "Carlos Pereira");
        ((CheckBox) carlos.findViewById(R.id.select_item)).performClick();
        // Carlos's row view recycled for Daniela shows her own (empty) tick
        View recycled = invites.getListAdapter().getView(position(invites, "Daniela Rocha"), carlos, invites.getListView());
        assertFalse(((CheckBox) recycled.findViewById(R.id.select_item)).isChecked());
        // Accepting leaves one invite. It must make the two users mutual friends and send Carlos a
        // FRIEND notification with Ana's id under friend_id.
        invites.getView().findViewById(R.id.btn_invite_accept).performClick();
        final InvitesFragment list = invites;
        TestSupport.waitFor("one invite left", () -> list.getListAdapter() != null
                && list.getListAdapter().getCount() == 1);
        assertTrue(mAna.friends.contains(mCarlos));
        assertTrue(mCarlos.friends.contains(mAna));
        assertEvent(lastNotification(mCarlos), Backend.FRIEND, "friend_id", mAna.id);
        ((CheckBox) row(list, "Daniela Rocha").findViewById(R.id.select_item)).performClick();
        // Refusing leaves no invites and no friendship, and it also empties Ana's friendRequests.
        list.getView().findViewById(R.id.btn_invite_refuse).performClick();
        TestSupport.waitFor("no invites", () -> list.getListAdapter() != null
                && list.getListAdapter().getCount() == 0);
        assertFalse(mAna.friends.contains(mDaniela));
        assertTrue(mAna.friendRequests.isEmpty());

        System.setProperty("facebook.account", "100001");
        // With an account set, button1 on the invites screen sends invitations to Facebook friends
        // and reports this in an alert.
        list.getView().findViewById(android.R.id.button1).performClick();
        TestSupport.assertAlert("Convites enviados aos seus amigos.");
    }

    @Test
    public void listsLoadAgainAfterLeavingWhileLoading() throws Exception {
        befriend(mCarlos, mAna);
        TestSupport.api(mBackend, mDaniela, "GET", "user/friend_request/" + mAna.id, null);
        System.setProperty("facebook.account", "100001");
        MainActivity main = login();
        // Each path given to leaveWhileLoading is the API path that screen requests. The test
        // passes only if the list still fills to its expected count afterwards.
        TestSupport.leaveWhileLoading(mBackend, "user/" + mAna.id + "/friends", () -> TestSupport.clickMenu(main, "menu.Friends"));
        FriendsFragment friends = loaded(main, FriendsFragment.class);
        // One row, Carlos, the only friend seeded.
        TestSupport.waitFor("friends", () -> friends.getListAdapter().getCount() == 1);
        TestSupport.leaveWhileLoading(mBackend, "user/friends_requests", () -> TestSupport.clickMenu(main, "menu.Invites"));
        InvitesFragment invites = loaded(main, InvitesFragment.class);
        TestSupport.waitFor("invites", () -> invites.getListAdapter().getCount() == 1);
        TestSupport.clickMenu(main, "menu.Friends");
        View button = loaded(main, FriendsFragment.class).getView().findViewById(android.R.id.button1);
        TestSupport.leaveWhileLoading(mBackend, "user/fb_friends", button::performClick);
        FacebookFriendsFragment facebook = loaded(main, FacebookFriendsFragment.class);
        // Two rows, the same count the Facebook test expects for account 100001.
        TestSupport.waitFor("Facebook friends", () -> facebook.getListAdapter().getCount() == 2);
    }

    @Test
    public void profileLoadsAgainAfterLeavingWhileLoadingAndShowsNoHeaderAfterAFailure() throws Exception {
        TestSupport.api(mBackend, mAna, "POST", "checkin", "place_id=1");
        befriend(mCarlos, mAna);
        MainActivity main = login();
        TestSupport.leaveWhileLoading(mBackend, "user/" + mAna.id + "/profile", () -> TestSupport.clickMenu(main, "menu.Profile"));
        ProfileFragment profile = loaded(main, ProfileFragment.class);
        assertEquals("Ana Souza", text(profile.getListAdapter().getView(0, null, profile.getListView()), R.id.title));
        // The count must exceed 1, because row 0 is the header, so at least one activity row has
        // to load again.
        TestSupport.leaveWhileLoading(mBackend, "user/" + mAna.id + "/activities", () -> profile.onRefreshStarted(null));
        TestSupport.waitFor("activities", () -> profile.getListAdapter() != null && profile.getListAdapter().getCount() > 1);

        // Carlos's account is gone: his profile fails
        TestSupport.clickMenu(main, "menu.Friends");
        FriendsFragment friends = loaded(main, FriendsFragment.class);
        // Carlos is removed after the friends list has loaded, so his row is still shown but his
        // profile request fails with the server-error alert.
        mBackend.users.remove(mCarlos);
        clickRow(friends, "Carlos Pereira");
        TestSupport.assertAlert("Ocorreu um erro no servidor. Tente novamente mais tarde.");
        // Waits a fixed second of wall-clock time so a late failed header has time to arrive
        // before the checks run.
        long delivered = System.currentTimeMillis() + 1000;
        TestSupport.waitFor("the failed header delivered", () -> System.currentTimeMillis() > delivered);
        ProfileFragment carlos = TestSupport.waitForContent(main, ProfileFragment.class);
        // After the failure the profile has no adapter and keeps its progress indicator visible,
        // which means no header was shown.
        assertNull(carlos.getListAdapter());
        assertEquals(View.VISIBLE, carlos.getView().findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void acceptingAndRemovingSurviveATurnOfTheScreen() throws Exception {
        TestSupport.api(mBackend, mCarlos, "GET", "user/friend_request/" + mAna.id, null);
        befriend(mDaniela, mAna);
        MainActivity main = login();
        TestSupport.clickMenu(main, "menu.Invites");
        InvitesFragment invites = loaded(main, InvitesFragment.class);
        ((CheckBox) row(invites, "Carlos Pereira").findViewById(R.id.select_item)).performClick();
        // turnWhileLoading returns the recreated activity, and main is reassigned so the later
        // menu clicks reach the live one.
        main = TestSupport.turnWhileLoading(mBackend, "user/approve_friendship/" + mCarlos.id,
                () -> invites.getView().findViewById(R.id.btn_invite_accept).performClick());
        assertTrue(mAna.friends.contains(mCarlos));

        TestSupport.clickMenu(main, "menu.Friends");
        FriendsFragment friends = loaded(main, FriendsFragment.class);
        ((CheckBox) row(friends, "Daniela Rocha").findViewById(R.id.select_item)).performClick();
        // The returned activity is ignored because only the Backend's state is checked afterwards.
        TestSupport.turnWhileLoading(mBackend, "user/quit_friendship/" + mDaniela.id,
                () -> friends.getView().findViewById(R.id.actions_container).performClick());
        assertFalse(mAna.friends.contains(mDaniela));
    }

    // ---- helpers ----

    private MainActivity login() throws Exception {
        return TestSupport.login(mAna.email, "segredo");
    }

    /** The requester asks and the other accepts, through the API. */
    private void befriend(User requester, User other) throws Exception {
        // Both calls go through the API before login. Later removal tests expect each user's
        // friends set to hold the other afterwards.
        TestSupport.api(mBackend, requester, "GET", "user/friend_request/" + other.id, null);
        TestSupport.api(mBackend, other, "POST", "user/approve_friendship/" + requester.id, null);
    }

    /**
     * A null notification (none sent) makes notification.data throw, which fails the test. The id
     * is read as a long under key, so an int argument such as a place id is widened before
     * comparison.
     */
    private static void assertEvent(UserNotification notification, int type, String key, long id) throws Exception {
        Event event = Event.parse(notification.data);
        assertEquals(type, event.getType());
        assertEquals(id, event.getData().getLong(key));
    }

    /**
     * Scans every notification and keeps the last one addressed to that exact User object,
     * compared by identity, so the newest in list order wins; the result is null when there is
     * none.
     */
    private UserNotification lastNotification(User to) {
        UserNotification last = null;
        for (UserNotification notification : mBackend.notifications) {
            if (notification.to == to) {
                last = notification;
            }
        }
        return last;
    }

    /** Waits until the content area shows that list screen with its list filled. */
    private static <T extends ListFragment> T loaded(final MainActivity main, final Class<T> type) throws Exception {
        // Re-reads the content on every poll, because navigation swaps fragments; both the type
        // and a non-null adapter must hold, so a screen still loading is not returned.
        TestSupport.waitFor(type.getSimpleName() + " loaded", () -> type.isInstance(TestSupport.content(main))
                && ((ListFragment) TestSupport.content(main)).getListAdapter() != null);
        return TestSupport.waitForContent(main, type);
    }

    /** Checks the screen just opened and its argument, then goes back. */
    private static void back(MainActivity main, Class<?> type, String key, long value) throws Exception {
        Fragment fragment = (Fragment) TestSupport.waitForContent(main, type);
        // Ids are compared as longs, so back(main, PlaceFragment.class, "placeId", 1) widens 1 to
        // 1L.
        assertEquals(value, fragment.getArguments().getLong(key));
        // popBackStackImmediate runs the pop synchronously, so the caller's next loaded() sees the
        // previous screen.
        main.getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Matches only ListItem items by label and returns the first match, skipping items of any
     * other type. An absent label throws AssertionError naming the label.
     */
    private static int position(ListFragment fragment, String label) {
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ListItem && label.equals(((ListItem) item).getLabel())) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The row view of that label, laid out in the list as shown. */
    private static View row(ListFragment fragment, String label) {
        ListView list = fragment.getListView();
        int position = position(fragment, label);
        // Forces a measure and layout of 480 by 3000 pixels so the ListView creates its child
        // views. Child indexes are relative to the first visible position, for example position 3
        // with first visible 0 gives child 3.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void clickRow(ListFragment fragment, String label) {
        ListView list = fragment.getListView();
        int position = position(fragment, label);
        // Passes the laid-out row, its position and the adapter's item id, the same values a tap
        // would deliver to the item click listener.
        list.performItemClick(row(fragment, label), position, list.getAdapter().getItemId(position));
    }

    /** Types into the screen's search box in the action bar. */
    private static void search(MainActivity main, ListFragment fragment, String query, int rows) throws Exception {
        // The SearchView is looked up in the whole window's decor view, because it lives in the
        // action bar and not in the fragment's view.
        com.actionbarsherlock.widget.SearchView search = TestSupport.find(main.getWindow().getDecorView(),
                com.actionbarsherlock.widget.SearchView.class);
        // false sets the text without submitting, so the list is filtered by the text change and
        // the wait needs an exact row count.
        search.setQuery(query, false);
        TestSupport.waitFor(rows + " rows for " + query, () -> fragment.getListAdapter().getCount() == rows);
    }

    private static String text(View view, int id) {
        // A missing view or one that is not a TextView throws here, which fails the calling test.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
