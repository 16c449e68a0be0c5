/*
 * Robolectric tests of the main screen after login. Each test starts a fresh Backend with one user
 * and logs in through TestSupport.login. It then drives the side menu, the drawer and local or GCM
 * broadcasts, and checks both the screens shown and what the Backend recorded: feedback, devices,
 * tokens and pushes. The private helpers read menu rows by preference key, advance the main looper
 * so the drawer's slide completes, walk the tutorial pages and replay a recorded Backend push as a
 * GCM intent.
 */
package br.com.alratec.octopus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.fragments.*;

import java.time.Duration;
import java.util.Iterator;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Started anew in setUp and passed to TestSupport.end in tearDown; tests read its lists and
     * maps to see what the app sent it.
     */
    private Backend mBackend;
    /**
     * The account every test logs in with; tests set or read its hideTutorial, devices and
     * gcmTokens fields.
     */
    private User mUser;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        mUser = mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        // With the tutorial on, login starts TutorialActivity first, as the tutorial test shows,
        // so setUp turns it off and the other tests can wait for HomeFragment directly.
        mUser.hideTutorial = true;
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so each test's Backend is handed
        // to TestSupport.end.
        TestSupport.end(mBackend);
    }

    @Test
    public void mainScreenShowsHomeAndTheDrawerWithTheMenu() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TestSupport.waitForContent(main, HomeFragment.class);
        // The drawer's list lives in the menu_frame container; the content screens go to a
        // separate frame.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);
        assertNotNull(main.getPullToRefreshAttacher());
        assertNotNull(main.getLocationClient());

        // The home button opens the drawer, but the drawer only reports open after animate has
        // advanced the clock and drawn the window.
        main.onHomePressed();
        animate(main);
        assertTrue(main.isDrawerOpen());
        // Navigating from the open drawer both swaps the content and closes the drawer, which
        // again needs animate before isDrawerOpen is false.
        main.navigateTo(new CreditsFragment());
        TestSupport.waitForContent(main, CreditsFragment.class);
        animate(main);
        assertFalse(main.isDrawerOpen());
        assertEquals("Créditos", main.getTitle().toString());
    }

    @Test
    public void menuRowsOpenTheirScreens() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // Each pair is a menu preference key and the fragment class its click must put in the
        // content frame; rows are clicked in this order, so every navigation starts from the
        // previous row's screen.
        Object[][] rows = {{"menu.Home", HomeFragment.class}, {"menu.Checkin", CheckinFragment.class},
                {"menu.Follows", FollowsFragment.class}, {"menu.Favorites", FavoritesFragment.class},
                {"menu.Publish", PublishFragment.class}, {"menu.Ranking", RankingFragment.class},
                {"menu.Invites", InvitesFragment.class}, {"menu.Achievements", AchievementsFragment.class},
                {"menu.Recommendations", RecommendationsFragment.class}, {"menu.Messages", MessagesFragment.class},
                {"menu.Notifications", NotificationsFragment.class}, {"menu.Feedback", FeedbackFragment.class},
                {"menu.Terms", TermsFragment.class}, {"menu.Credits", CreditsFragment.class},
                {"menu.Chat", ChatFragment.class}, {"menu.FindPlace", FindPlaceFragment.class},
                {"menu.Friends", FriendsFragment.class}, {"menu.Profile", ProfileFragment.class}};
        for (Object[] row : rows) {
            TestSupport.clickMenu(main, (String) row[0]);
            TestSupport.waitForContent(main, (Class<?>) row[1]);
        }
    }

    @Test
    public void profileRowShowsTheUserAndItsEditControlOpensSettings() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // The profile row joins first and last name with a space.
        assertEquals("Maria Silva", rowText(main, "menu.Profile", R.id.name));

        // commit() writes the new name synchronously, so it is stored before the RUN broadcast on
        // the local manager makes the menu reread it.
        main.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("full_name", "Maria Souza").commit();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("android.intent.action.RUN"));
        // The menu may redraw after the broadcast returns, so the new name is polled for rather
        // than asserted at once.
        TestSupport.waitFor("new name", () -> "Maria Souza".equals(rowText(main, "menu.Profile", R.id.name)));

        ListView list = ((MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame))
                .getListView();
        // The profile row is the list's first child here; its edit control, not the row itself,
        // opens SettingsFragment.
        list.getChildAt(0).findViewById(R.id.edit).performClick();
        TestSupport.waitForContent(main, SettingsFragment.class);
    }

    @Test
    public void placeRowShowsTheCurrentPlaceAndFollowsCheckins() throws Exception {
        // The check-in at place 1 is made on the backend before login, so the menu starts with a
        // current-place row showing that place's name.
        TestSupport.api(mBackend, mUser, "POST", "checkin", "place_id=1");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TestSupport.waitFor("place row", () -> "Fórum João Mendes Júnior".equals(rowText(main, "menu.CurrentPlace", R.id.title)));

        // a second check-in, as PlaceFragment announces it
        Intent checkin = new Intent("android.intent.action.RUN").putExtra("placeId", 2L)
                .putExtra("placeName", "Palácio da Justiça");
        // The broadcast alone carries the new place, id 2 and its name, and the row's title
        // follows it.
        LocalBroadcastManager.getInstance(main).sendBroadcast(checkin);
        TestSupport.waitFor("new place", () -> "Palácio da Justiça".equals(rowText(main, "menu.CurrentPlace", R.id.title)));

        TestSupport.clickMenu(main, "menu.CurrentPlace");
        PlaceFragment place = TestSupport.waitForContent(main, PlaceFragment.class);
        // The row opens PlaceFragment with the broadcast's id, 2, not the id 1 checked in on the
        // backend.
        assertEquals(2L, place.getArguments().getLong("placeId"));

        // A placeId of 0 removes the row; rowText then finds no row with that key and returns
        // null.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("android.intent.action.RUN")
                .putExtra("placeId", 0L));
        TestSupport.waitFor("no place row", () -> rowText(main, "menu.CurrentPlace", R.id.title) == null);
    }

    @Test
    public void tutorialShowsOnceAfterLoginAndFromTheMenu() throws Exception {
        // Turned back on for this test alone, undoing setUp.
        mUser.hideTutorial = false;
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TutorialActivity tutorial = TestSupport.next(main, TutorialActivity.class);
        assertPages(tutorial, false);
        // Showing the tutorial stores the tutorial flag in the UserData preferences.
        assertTrue(main.getSharedPreferences("UserData", Context.MODE_PRIVATE).getBoolean("tutorial", false));

        TestSupport.clickMenu(main, "menu.Tutorial");
        // Opened from the menu, every page carries fromMenu set to true.
        assertPages(TestSupport.next(main, TutorialActivity.class), true);

        // A new MainActivity reads the same preferences; with the flag already stored it starts no
        // activity, so the tutorial shows once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForContent(again, HomeFragment.class);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void termsAndCredits() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Terms");
        TermsFragment terms = TestSupport.waitForContent(main, TermsFragment.class);
        View page = terms.getView();
        // Descends through first children until the WebView; a layer whose first child is not a
        // ViewGroup on the way would fail the cast.
        while (!(page instanceof WebView)) {
            page = ((ViewGroup) page).getChildAt(0);
        }
        // Robolectric's WebView shadow records the last URL passed to it, here the bundled terms
        // page.
        assertEquals("file:///android_asset/terms.html", shadowOf((WebView) page).getLastLoadedUrl());
        assertEquals("Termos de uso", main.getTitle().toString());

        TestSupport.clickMenu(main, "menu.Credits");
        CreditsFragment credits = TestSupport.waitForContent(main, CreditsFragment.class);
        assertEquals("Versão 1.0", ((TextView) credits.getView().findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void feedbackSendsTheTextAndNothingWhenEmpty() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Feedback");
        FeedbackFragment feedback = TestSupport.waitForContent(main, FeedbackFragment.class);
        EditText text = (EditText) feedback.getView().findViewById(R.id.feedback);
        // Kept to compare by identity later: if no dialog was shown, the latest one is still this
        // object.
        Object before = ShadowDialog.getLatestDialog();

        feedback.getView().findViewById(R.id.feedback_send).performClick();
        // The short sleep and TestSupport.content give any send time to reach the backend before
        // checking that an empty field sent nothing and showed no alert.
        Thread.sleep(200);
        TestSupport.content(main);
        assertTrue(mBackend.main.feedback.isEmpty());
        assertTrue(before == ShadowDialog.getLatestDialog());

        text.setText("Ótimo app");
        feedback.getView().findViewById(R.id.feedback_send).performClick();
        TestSupport.assertAlert("Obrigado! Sua mensagem foi enviada.");
        assertEquals(1, mBackend.main.feedback.size());
        // The sent text gains a period, a newline, the app name and version and a bracketed part;
        // only the prefix is checked.
        assertTrue(mBackend.main.feedback.get(0).startsWith("Ótimo app.\nOctopus 1.0 ["));
        // A sent message clears the field.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndShowsLogin() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // Login registers this device's identifier with the user; logout must remove it.
        String device = DeviceIdentifier.getIdentifier(main);
        assertTrue(mUser.devices.containsKey(device));

        TestSupport.clickMenu(main, "menu.Logout");
        TestSupport.next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        // Logout clears every UserData preference, removes the device and leaves the backend with
        // no tokens.
        assertTrue(main.getSharedPreferences("UserData", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(mUser.devices.containsKey(device));
        assertTrue(mBackend.tokens.isEmpty());
    }

    @Test
    public void feedbackAndLogoutAnsweredAfterARotation() throws Exception {
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Feedback");
        FeedbackFragment feedback = TestSupport.waitForContent(main, FeedbackFragment.class);
        ((EditText) feedback.getView().findViewById(R.id.feedback)).setText("Ótimo app");
        // turnWhileLoading returns the activity in use after the turn; the feedback still reaches
        // the backend exactly once.
        MainActivity turned = TestSupport.turnWhileLoading(mBackend, "feedback",
                () -> feedback.getView().findViewById(R.id.feedback_send).performClick());
        assertEquals(1, mBackend.main.feedback.size());

        // the logout is not finished on the new screen; tapped again, it is
        MainActivity again = TestSupport.turnWhileLoading(mBackend, "logout", () -> TestSupport.clickMenu(turned, "menu.Logout"));
        TestSupport.clickMenu(again, "menu.Logout");
        TestSupport.next(again, LoginActivity.class);
        assertTrue(again.getSharedPreferences("UserData", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void pushReachesTheOpenThreadElseTheStatusBar() throws Exception {
        // The thread opened below uses userId 2; João is the second user added.
        mBackend.addUser("João", "Lima", "joao@mail.example", "segredo");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        String device = DeviceIdentifier.getIdentifier(main);
        // The GCM token is registered after login, so it is polled for; the app stores the same
        // token under gcmToken.
        TestSupport.waitFor("device registered", () -> mUser.gcmTokens.containsKey(device));
        assertEquals(mUser.gcmTokens.get(device), main.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("gcmToken", null));

        // with no thread open: a status-bar notification that opens the app
        mBackend.push(mUser, Backend.json("thread", "7", "title", "João Lima", "message", "Olá!"));
        // Backend.push records the payload in pushes; deliver turns it into the broadcast GCM
        // would send.
        deliver(main, mBackend.pushes.get(0));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the thread number from the payload, 7 here.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("João Lima", shadowOf(notification).getContentTitle().toString());
        assertEquals("Olá!", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the status-bar notification opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        // Cleared so the final size check counts only what the second push adds.
        manager.cancelAll();

        // the open thread takes it and reloads
        Bundle args = new Bundle();
        args.putLong("userId", 2);
        MessageThreadFragment thread = new MessageThreadFragment();
        thread.setArguments(args);
        main.navigateTo(thread);
        TestSupport.waitFor("thread loaded", () -> thread.getListAdapter() != null);
        Bundle state = new Bundle();
        // The saved state holds the server's thread id, so the second push names the thread that
        // is open.
        thread.onSaveInstanceState(state);
        // Kept to detect the reload: the open thread replaces its adapter with a new object.
        Object loaded = thread.getListAdapter();
        mBackend.push(mUser, Backend.json("thread", String.valueOf(state.getLong("threadId")), "title", "João Lima",
                "message", "Tudo bem?"));
        deliver(main, mBackend.pushes.get(1));
        TestSupport.waitFor("thread reloaded", () -> thread.getListAdapter() != null
                && thread.getListAdapter() != loaded);
        // With the thread open, the push reloads it and adds no status-bar notification.
        assertEquals(0, shadowOf(manager).size());
    }

    /** Delivers a push to the app as the push service would: a GCM message with the payload as text extras. */
    private static void deliver(Context context, Backend.Push push) throws Exception {
        // The action is GCM's receive action and the category is the app's package, as a real
        // delivery carries.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("br.com.alratec.octopus");
        // Each payload field becomes a string extra under its own key, so numbers arrive as text.
        for (Iterator<String> keys = push.payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            gcm.putExtra(key, push.payload.getString(key));
        }
        context.sendBroadcast(gcm);
        // The cast means the context passed in must be a MainActivity.
        TestSupport.content((MainActivity) context);
    }

    private static void assertPages(TutorialActivity tutorial, boolean fromMenu) throws Exception {
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        // The tutorial has seven pages.
        assertEquals(7, pager.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            // false jumps straight to the page with no smooth scroll.
            pager.setCurrentItem(i, false);
            final int position = i;
            // Waits until the page fragment has a view and its image is loaded; instantiateItem is
            // used to get the fragment at that position.
            TestSupport.waitFor("page " + i, () -> {
                TutorialFragment page = (TutorialFragment) pager.getAdapter().instantiateItem(pager, position);
                return page.getView() != null
                        && ((ImageView) page.getView().findViewById(R.id.image)).getDrawable() != null;
            });
            TutorialFragment page = (TutorialFragment) pager.getAdapter().instantiateItem(pager, i);
            // Each page is told its own position and whether it was opened from the menu.
            assertEquals(i, page.getArguments().getInt("position"));
            assertEquals(fromMenu, page.getArguments().getBoolean("fromMenu"));
        }
    }

    /** The text of the side menu's row with that key, or null while the menu has no such row. */
    private static String rowText(MainActivity main, String key, int id) {
        ListView list = ((MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame))
                .getListView();
        // The adapter's items are Preferences; the row is found by preference key, not by its
        // place in the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // Adapter positions and child indexes differ by the first visible position, so
                // scrolling shifts the index.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // A row in the adapter but not on screen gives an empty string, telling it apart
                // from an absent row, which gives null.
                return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    /** Lets the drawer's slide run: the clock moves on and the window is drawn. */
    private static void animate(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        // An off-screen bitmap the size of the window, used only as a drawing target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten steps of 100 ms move the clock a second, drawing after each step so the drawer's
        // animation advances frame by frame.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(canvas);
        }
    }
}
