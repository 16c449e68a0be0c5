/*
 * Robolectric tests of the home feed, run against a Backend started before each test and ended
 * after it. setUp adds three users and makes Maria and João friends of each other, so only João's
 * entries count as friends' activities for Maria. Each test records activities, logs in as Maria
 * through TestSupport and waits for the HomeFragment list with feed(). rows() then reads that list
 * back as strings, or open() and opened() tap a row and check which fragment lands in the content
 * frame. opened() pops back to home each time, so the next lookup starts from the feed again.
 */
package br.com.alratec.octopus;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.backend.UserActivity;
import br.com.alratec.octopus.fragments.AchievementsFragment;
import br.com.alratec.octopus.fragments.CheckinFragment;
import br.com.alratec.octopus.fragments.FindPlaceFragment;
import br.com.alratec.octopus.fragments.HomeFragment;
import br.com.alratec.octopus.fragments.PlaceFragment;
import br.com.alratec.octopus.fragments.PostFragment;
import br.com.alratec.octopus.fragments.ProfileFragment;
import br.com.alratec.octopus.fragments.RecommendationsFragment;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.holoeverywhere.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static br.com.alratec.octopus.backend.Backend.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Recreated per test by setUp; the users are kept so activities can be recorded for them and
     * their ids compared with fragment arguments.
     */
    private Backend mBackend;
    private User mMaria;
    private User mJoao;
    private User mAna;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        mMaria = mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        mJoao = mBackend.addUser("João", "Souza", "joao@mail.example", "segredo");
        mAna = mBackend.addUser("Ana", "Lima", "ana@mail.example", "segredo");
        // Friendship is added in both directions; Ana has no friends, so her entries appear only
        // under the last activities.
        mMaria.friends.add(mJoao);
        mJoao.friends.add(mMaria);
    }

    @After
    public void tearDown() {
        TestSupport.end(mBackend);
    }

    @Test
    public void headerGreetsAndItsButtonsOpenCheckinAndPlaceSearch() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        HomeFragment home = feed(main);
        // rows() reads row 0 as the greeting, so the header is the first entry.
        assertEquals("Olá, Maria Silva!", rows(home).get(0));
        home.getListView().findViewById(R.id.btn_home_checkin).performClick();
        opened(main, CheckinFragment.class);
        // The list is looked up again through feed() because opened() has just popped back from
        // the check-in screen.
        feed(main).getListView().findViewById(R.id.btn_home_findplace).performClick();
        opened(main, FindPlaceFragment.class);
    }

    @Test
    public void feedShowsFriendsAndLastActivitiesUnderTheirTitles() throws Exception {
        mBackend.record(mAna, Backend.CHECKIN, json("place_id", 1), "fez check-in em " + mBackend.place(1).name);
        mBackend.record(mJoao, Backend.RECOMMENDATION, json("user_id", mAna.id), "recomendou Ana Lima");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        List<String> rows = rows(feed(main));
        List<String> friends = new ArrayList<>();
        List<String> all = new ArrayList<>();
        // Inserting at index 0 reverses the backend's order, so both expected lists run from the
        // last entry to the first, the order they are compared in below.
        for (UserActivity activity : mBackend.activities) {
            all.add(0, row(main, activity));
            if (activity.user == mJoao) {
                friends.add(0, row(main, activity));
            }
        }
        int friendsTitle = rows.indexOf("Atividades dos amigos");
        int lastTitle = rows.indexOf("Últimas atividades");
        // friendsTitle must be above 0 because row 0 is always the greeting.
        assertTrue(friendsTitle > 0 && lastTitle > friendsTitle);
        // The counts pin mBackend.activities at four entries after the two records above, two of
        // them João's.
        assertEquals(2, friends.size());
        assertEquals(4, all.size());
        // The two rows right after the title, indexes friendsTitle+1 and friendsTitle+2, must
        // equal João's entries in that order.
        assertEquals(friends, rows.subList(friendsTitle + 1, friendsTitle + 3));
        assertEquals(all, rows.subList(lastTitle + 1, lastTitle + 5));
    }

    @Test
    public void friendsActivityOpensWhatItsEventNames() throws Exception {
        mBackend.record(mJoao, Backend.POST, json("post_id", 7, "place_id", 1), "publicou no fórum");
        mBackend.record(mJoao, Backend.CHECKIN, json("place_id", 2), "fez check-in no fórum");
        mBackend.record(mJoao, Backend.FRIEND, json("friend_id", mAna.id), "agora é amigo de Ana Lima");
        mBackend.record(mJoao, Backend.RECOMMENDATION, json("user_id", mAna.id), "recomendou Ana Lima");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // Each open() call taps a friends'-activity row by its exact label and returns the
        // arguments of the screen it opened, here the post and place ids from the recorded JSON.
        assertEquals(7, open(main, "João Souza publicou no fórum", true, PostFragment.class).getLong("postId"));
        assertEquals(2, open(main, "João Souza fez check-in no fórum", true, PlaceFragment.class).getLong("placeId"));
        assertEquals(mAna.id, open(main, "João Souza agora é amigo de Ana Lima", true, ProfileFragment.class)
                .getLong("profileId"));
        assertEquals(mAna.id, open(main, "João Souza recomendou Ana Lima", true, RecommendationsFragment.class)
                .getLong("profileId"));
        // No achievement is recorded here directly; the row exists after the post above and opens
        // João's own achievements.
        assertEquals(mJoao.id, open(main, "João Souza conquistou a medalha Primeira publicação", true,
                AchievementsFragment.class).getLong("profileId"));
    }

    @Test
    public void lastActivityRowOpensItsUsersProfile() throws Exception {
        // Ana is not Maria's friend, so this entry only shows under the last activities, hence
        // friends is false below.
        mBackend.record(mAna, Backend.FRIEND, json("friend_id", mJoao.id), "agora é amiga de João Souza");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        assertEquals(mAna.id, open(main, "Ana Lima agora é amiga de João Souza", false, ProfileFragment.class)
                .getLong("profileId"));
    }

    @Test
    public void followedPlaceRowOpensThePlace() throws Exception {
        // Maria follows place 2 through the API before logging in, so the feed already has the
        // followed-place row.
        TestSupport.api(mBackend, mBackend.userByEmail("maria@mail.example"), "POST", "place/2/follow", "");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        ListView list = feed(main).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Matched by the start of the label, since the row may add more text after the place
            // name.
            if (item instanceof ListItem && ((ListItem) item).getLabel().startsWith("Palácio da Justiça")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        assertEquals(2, opened(main, PlaceFragment.class).getLong("placeId"));
    }

    @Test
    public void pullAndReloadItemPickUpNewActivities() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        HomeFragment home = feed(main);
        // Before anything is recorded there are no friends' activities, so that section title is
        // absent.
        assertEquals(-1, rows(home).indexOf("Atividades dos amigos"));
        mBackend.record(mJoao, Backend.FRIEND, json("friend_id", mAna.id), "agora é amigo de Ana Lima");
        // A drag down from the top of the list; the new entry may only appear after the refresh it
        // starts.
        pull(home.getListView());
        // The adapter is checked first because rows() dereferences it and it can be null while the
        // list is rebuilt.
        TestSupport.waitFor("pulled feed", () -> home.getListAdapter() != null
                && rows(home).contains(row(main, mBackend.activities.get(0))));
        mBackend.record(mJoao, Backend.RECOMMENDATION, json("user_id", mAna.id), "recomendou Ana Lima");
        // Menu item 1 reloads the feed; index 2 below names an entry that only exists after the
        // second record.
        shadowOf(main).clickMenuItem(1);
        TestSupport.waitFor("reloaded feed", () -> home.getListAdapter() != null
                && rows(home).contains(row(main, mBackend.activities.get(2))));
    }

    @Test
    public void loadFailureReachesHandleErrorsAndLeavesTheHeader() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        HomeFragment home = feed(main);
        // With the backend stopped, the reload fails; the connection error must be shown and the
        // list rebuilt with only the greeting.
        mBackend.stop();
        shadowOf(main).clickMenuItem(1);
        TestSupport.assertAlert(main.getString(R.string.error_connection));
        TestSupport.waitFor("rebuilt list", () -> home.getListAdapter() != null);
        assertEquals(Collections.singletonList("Olá, Maria Silva!"), rows(home));
    }

    @Test
    public void gcmRegistrationHandsTheIdToMainActivity() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // The id the registration returns must end up saved as gcmToken in the UserData
        // preferences.
        String id = GoogleCloudMessaging.getInstance(main).register("YOUR_GCM_SENDER_ID");
        TestSupport.waitFor("gcm token", () -> id.equals(
                main.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("gcmToken", null)));
    }

    @Test
    public void feedLoadsAgainAfterLeavingWhileLoading() throws Exception {
        mBackend.record(mJoao, Backend.FRIEND, json("friend_id", mAna.id), "agora é amigo de Ana Lima");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        HomeFragment home = feed(main);
        List<String> shown = rows(home);
        // The three section titles show that all three loads finished before any reload is cut
        // short.
        assertTrue(shown.containsAll(Arrays.asList("Atividades dos amigos", "Melhores usuários", "Últimas atividades")));
        // For each request the feed is built from, a reload is started while that request is in
        // flight, and the list must come back exactly as first shown.
        for (String path : new String[] {"user/friends_activities", "rank", "user/last_all_activities"}) {
            TestSupport.leaveWhileLoading(mBackend, path, () -> shadowOf(main).clickMenuItem(1));
            TestSupport.waitFor(path, () -> home.getListAdapter() != null && shown.equals(rows(home)));
        }
    }

    /** Waits for the home screen's list. */
    private static HomeFragment feed(MainActivity main) throws Exception {
        // Waits for the fragment, then for its adapter, which arrives only once the feed has
        // loaded.
        HomeFragment home = TestSupport.waitForContent(main, HomeFragment.class);
        TestSupport.waitFor("home list", () -> home.getListAdapter() != null);
        return home;
    }

    /** The rows as shown: the greeting, section titles, "label | caption" of the others. */
    private static List<String> rows(HomeFragment home) {
        ListView list = home.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh view per position, so the text comes from the adapter and not from rows that
            // are already on screen.
            View view = adapter.getView(i, null, list);
            View title = view.findViewById(android.R.id.title);
            if (i == 0) {
                rows.add(text(view, R.id.welcome_message));
            } else if (title != null) {
                rows.add(((TextView) title).getText().toString());
            } else {
                // For example "João Souza recomendou Ana Lima | " followed by the formatted date.
                rows.add(text(view, R.id.title) + " | " + text(view, R.id.summary));
            }
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds the text an activity row should show: the full name and description, then the
     * creation date parsed and formatted the way OctopusApiClient does.
     */
    private static String row(MainActivity main, UserActivity activity) {
        return activity.user.fullName() + " " + activity.description + " | "
                + OctopusApiClient.formatDate(main, OctopusApiClient.dateFromString(activity.createdAt));
    }

    /** Taps the row of a friends' (or last) activity, checks the screen it opens and comes back. */
    private static Bundle open(MainActivity main, String label, boolean friends, Class<?> screen)
            throws Exception {
        ListView list = feed(main).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The same label can appear in both sections; a String extra marks the friends' row,
            // so friends picks which of the two is tapped.
            if (item instanceof ListItem && label.equals(((ListItem) item).getLabel().toString())
                    && (((ListItem) item).getExtra() instanceof String) == friends) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return opened(main, screen);
            }
        }
        // Reached when no row has the label in the chosen section.
        throw new AssertionError("no row " + label);
    }

    /**
     * The screen a tap put in the content area, and its args; then back home. It is opened at once and left
     * before it loads: what it shows is its own screen's test.
     */
    private static Bundle opened(MainActivity main, Class<?> screen) {
        FragmentManager manager = main.getSupportFragmentManager();
        // Applies the transaction the tap queued, so the content frame holds the new fragment
        // before it is looked up.
        manager.executePendingTransactions();
        Fragment shown = manager.findFragmentById(R.id.content_frame);
        assertTrue(screen.getSimpleName(), screen.isInstance(shown));
        // Returns home at once; the arguments are read from the fragment reference held before the
        // pop.
        manager.popBackStackImmediate();
        return shown.getArguments();
    }

    /** A finger pulling the list down from its top. */
    private static void pull(ListView list) {
        // All four events share one timestamp and x = 10.
        long now = SystemClock.uptimeMillis();
        // Down at the top, a small move, then a move well past the list's height, where the finger
        // lifts.
        float[] ys = {0, 40, list.getHeight() + 100, list.getHeight() + 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 10, ys[i], 0));
        }
    }
}
