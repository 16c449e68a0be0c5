/*
 * Drives the ranking, recommendations and achievements screens end to end under Robolectric,
 * against a backend replacement started fresh for each test. Each test sets up state in one of two
 * ways: TestSupport.api calls made as a given user, or direct edits to User fields and friend
 * lists. It then logs in as mAna through the login dialog and reaches a screen from the side menu
 * or with navigateTo. Assertions read views built by the list adapters and also inspect the
 * backend's own ranking.recommendations and notifications. Some tests hold a named request at the
 * backend and leave or rotate the screen while that request is in flight.
 */
package br.com.alratec.octopus;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;


import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.RankingApi;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.fragments.AchievementsFragment;
import br.com.alratec.octopus.fragments.ProfileFragment;
import br.com.alratec.octopus.fragments.RankingFragment;
import br.com.alratec.octopus.fragments.RecommendationsFragment;

import org.holoeverywhere.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    private Backend mBackend;
    /**
     * Three fixture users who share one password; only mAna ever logs into the app, while the
     * other two act only through direct API calls.
     */
    private User mAna;
    private User mBruno;
    private User mCarla;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        mAna = mBackend.addUser("Ana", "Souza", "ana@mail.example", "segredo");
        mBruno = mBackend.addUser("Bruno", "Lima", "bruno@mail.example", "segredo");
        mCarla = mBackend.addUser("Carla", "Dias", "carla@mail.example", "segredo");
    }

    @After
    public void tearDown() {
        // TestSupport.end first closes every activity the helpers started, then stops the backend.
        TestSupport.end(mBackend);
    }

    @Test
    public void rankingShowsOwnPositionAndTheBestUsersAndOpensAProfile() throws Exception {
        // Bruno: two check-ins and the first check-in medal (40); Carla: one check-in and the medal (30).
        TestSupport.api(mBackend, mBruno, "POST", "checkin", "place_id=1");
        TestSupport.api(mBackend, mBruno, "POST", "checkin", "place_id=2");
        TestSupport.api(mBackend, mCarla, "POST", "checkin", "place_id=1");
        // Set straight on the backend's User object rather than through the settings screen; row 2
        // later shows this single [state, city] pair as "Santos - SP".
        mCarla.expertiseCities = "[[\"SP\",\"Santos\"]]";
        // mAna has no check-ins, so she is the third of three users, and the header row shows "3".
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Ranking");
        final RankingFragment ranking = TestSupport.waitForContent(main, RankingFragment.class);
        TestSupport.waitFor("ranking", () -> ranking.getListAdapter() != null);

        ListView list = ranking.getListView();
        ListAdapter adapter = list.getAdapter();
        // Four rows: row 0 is the own-position header and rows 1 to 3 are the three users, best
        // first.
        assertEquals(4, adapter.getCount());
        assertEquals("3", text(adapter.getView(0, null, list), R.id.ranking_position));
        View first = adapter.getView(1, null, list);
        assertEquals("1", text(first, R.id.rank_position));
        assertEquals("Bruno Lima", text(first, R.id.title));
        assertEquals("in loco em Palácio da Justiça", text(first, R.id.location));
        assertEquals("40 pontos", text(first, R.id.rank_point));
        View second = adapter.getView(2, null, list);
        assertEquals("Carla Dias", text(second, R.id.title));
        assertEquals("Santos - SP", text(second, R.id.summary));
        assertEquals("30 pontos", text(second, R.id.rank_point));

        // Clicking the header row at position 0 changes nothing, so the content area is still the
        // RankingFragment.
        list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
        assertTrue(TestSupport.content(main) instanceof RankingFragment);
        // Clicking a user row replaces the content with a ProfileFragment whose profileId argument
        // is that user's id.
        list.performItemClick(second, 2, adapter.getItemId(2));
        assertEquals(mCarla.id, openedProfile(main));
    }

    @Test
    public void ownRecommendationsAreAcceptedRefusedAndDeleted() throws Exception {
        // Leaves two pending recommendations to mAna, from mBruno and then mCarla, so newest-first
        // order puts mCarla's at row 0.
        final RecommendationsFragment fragment = ownTwoPendingRecommendations();

        // Newest first, both pending: accept Bruno's.
        assertEquals("Carla Dias", text(row(fragment, 0), R.id.name));
        // Pending rows show the accept/refuse command group.
        assertEquals(View.VISIBLE, row(fragment, 1).findViewById(R.id.recommendation_commands).getVisibility());
        row(fragment, 1).findViewById(R.id.btn_recommendation_accept).performClick();
        // After accepting, the list reloads with both rows still there; the approved row (still
        // index 1) now shows the more-actions control instead of the commands.
        TestSupport.waitFor("approved first", () -> fragment.getListAdapter() != null
                && fragment.getListAdapter().getCount() == 2 && row(fragment, 1).findViewById(
                R.id.recommendation_more_actions).getVisibility() == View.VISIBLE);
        assertEquals("Carla Dias", text(row(fragment, 0), R.id.name));
        // Checks the backend object directly, so the approval is proven on the server and not only
        // in the row's look.
        assertTrue(recommendation(mBruno).approved);

        // Refuse Carla's after confirming.
        row(fragment, 0).findViewById(R.id.btn_recommendation_refuse).performClick();
        // Refusing asks for confirmation first; nothing is removed until the positive button is
        // clicked.
        AlertDialog confirm = TestSupport.latestDialog();
        assertEquals("Deseja recusar esta recomendação?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only mBruno's approved recommendation remains, which is the one whose text is "Advogada
        // dedicada".
        waitForRows(fragment, 1);
        assertEquals("Advogada dedicada", text(row(fragment, 0), R.id.recommendation_content));

        // Delete the approved one through the more-actions dialog.
        row(fragment, 0).findViewById(R.id.recommendation_more_actions).performClick();
        // The returned dialog is ignored; the call only idles the looper so the more-actions list
        // dialog is shown before item 0 is clicked.
        TestSupport.latestDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForRows(fragment, 0);
        // Deleting through the list dialog empties the backend's recommendations, not just the
        // list.
        assertTrue(mBackend.ranking.recommendations.isEmpty());
    }

    @Test
    public void anotherUsersRecommendationsAndWritingOne() throws Exception {
        // Links each pair in both directions before any recommendation is written between them.
        befriend(mAna, mBruno);
        befriend(mCarla, mBruno);
        TestSupport.api(mBackend, mCarla, "POST", "recommend/" + mBruno.id, "recommendation=Excelente");
        // mBruno approves mCarla's recommendation through the API, so mBruno's profile has exactly
        // one approved recommendation.
        TestSupport.api(mBackend, mBruno, "POST", "recommendation/" + recommendation(mCarla).id + "/approve", null);
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        // Another user's list is opened with a profileId argument rather than from the menu, which
        // only opens the user's own list.
        RecommendationsFragment other = new RecommendationsFragment();
        Bundle args = new Bundle();
        args.putLong("profileId", mBruno.id);
        other.setArguments(args);
        main.navigateTo(other);
        final RecommendationsFragment fragment = TestSupport.waitForContent(main, RecommendationsFragment.class);
        waitForRows(fragment, 1);
        assertEquals("Excelente", text(row(fragment, 0), R.id.recommendation_content));
        // Rows on someone else's list have no accept/refuse commands.
        assertEquals(View.GONE, row(fragment, 0).findViewById(R.id.recommendation_commands).getVisibility());

        View send = fragment.getView().findViewById(R.id.recommendation_send);
        // Sending with an empty field only brings up a dialog; the count check below shows no
        // recommendation was added.
        send.performClick();
        TestSupport.latestDialog();
        assertEquals(1, mBackend.ranking.recommendations.size());
        TextView edit = (TextView) fragment.getView().findViewById(R.id.recommendation);
        edit.setText("Ótimo colega");
        send.performClick();
        // Polls until the latest alert carries the success message, because the send answers
        // asynchronously.
        TestSupport.waitFor("sent alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Recomendação enviada.".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The input is cleared after a successful send.
        assertEquals("", edit.getText().toString());
        RankingApi.Recommendation sent = recommendation(mAna);
        assertEquals("Ótimo colega", sent.text);
        // A new recommendation starts out pending, even though the two users are friends.
        assertFalse(sent.approved);
        // mBruno sees it in his own user/recommendations JSON, and the last notification goes to
        // him.
        assertTrue(TestSupport.api(mBackend, mBruno, "GET", "user/recommendations", null).contains("\"recommendation\":\"Ótimo colega\""));
        assertEquals(mBruno, mBackend.notifications.get(mBackend.notifications.size() - 1).to);

        // Clicking a row's header opens the profile of that recommendation's author, here mCarla.
        row(fragment, 0).findViewById(R.id.recommendation_header).performClick();
        assertEquals(mCarla.id, openedProfile(main));
    }

    @Test
    public void acceptingAndRefusingSurviveATurnOfTheScreen() throws Exception {
        RecommendationsFragment fragment = ownTwoPendingRecommendations();
        // The approve request is held while the activity is recreated; once released, the approval
        // is still recorded in the backend.
        MainActivity main = TestSupport.turnWhileLoading(mBackend, "recommendation/" + recommendation(mBruno).id + "/approve",
                () -> row(fragment, 1).findViewById(R.id.btn_recommendation_accept).performClick());
        assertTrue(recommendation(mBruno).approved);

        // The recreated activity restores RecommendationsFragment, which loads both rows again.
        RecommendationsFragment turned = TestSupport.waitForContent(main, RecommendationsFragment.class);
        waitForRows(turned, 2);
        row(turned, 0).findViewById(R.id.btn_recommendation_refuse).performClick();
        AlertDialog confirm = TestSupport.latestDialog();
        // The refuse confirmed in the dialog completes across a second recreation, leaving one
        // recommendation at the backend.
        TestSupport.turnWhileLoading(mBackend, "recommendation/" + recommendation(mCarla).id + "/remove",
                () -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(1, mBackend.ranking.recommendations.size());
    }

    @Test
    public void achievementsAwardedByTheRulesShowFromTheMenu() throws Exception {
        // mAna checks in once and writes one recommendation; the screen then lists exactly two
        // achievements, in the order asserted below.
        befriend(mAna, mBruno);
        TestSupport.api(mBackend, mAna, "POST", "checkin", "place_id=1");
        TestSupport.api(mBackend, mAna, "POST", "recommend/" + mBruno.id, "recommendation=Recomendo");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Achievements");
        final AchievementsFragment fragment = TestSupport.waitForContent(main, AchievementsFragment.class);
        TestSupport.waitFor("achievements", () -> fragment.getListAdapter() != null);

        ListView list = fragment.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Primeiro check-in", text(first, R.id.title));
        assertEquals("Fez o primeiro check-in em um fórum.", text(first, R.id.summary));
        assertEquals("Conselheiro", text(list.getAdapter().getView(1, null, list), R.id.title));
    }

    @Test
    public void rankingRecommendationsAndAchievementsLoadAgainAfterLeavingWhileLoading() throws Exception {
        befriend(mAna, mBruno);
        TestSupport.api(mBackend, mAna, "POST", "checkin", "place_id=1");
        TestSupport.api(mBackend, mBruno, "POST", "recommend/" + mAna.id, "recommendation=Advogada+dedicada");
        // The expected position comes from the backend's ranked() list (0-based index plus 1), so
        // the test does not depend on a fixed number.
        String position = String.valueOf(mBackend.ranking.ranked().indexOf(mAna) + 1);
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        // The ranking screen makes both of these requests; each pass holds one of them, leaves the
        // app while it is in flight, and requires the screen to load fully after coming back.
        for (String path : new String[] {"ranking_position", "rank"}) {
            TestSupport.leaveWhileLoading(mBackend, path, () -> TestSupport.clickMenu(main, "menu.Ranking"));
            RankingFragment ranking = TestSupport.waitForContent(main, RankingFragment.class);
            TestSupport.waitFor(path, () -> ranking.getListAdapter() != null && ranking.getListAdapter().getCount() == 4
                    && position.equals(text(ranking.getListAdapter().getView(0, null, ranking.getListView()), R.id.ranking_position)));
        }
        TestSupport.leaveWhileLoading(mBackend, "user/recommendations", () -> TestSupport.clickMenu(main, "menu.Recommendations"));
        // One row, mBruno's recommendation to mAna, must load after leaving during
        // user/recommendations.
        waitForRows(TestSupport.waitForContent(main, RecommendationsFragment.class), 1);
        TestSupport.leaveWhileLoading(mBackend, "user/" + mAna.id + "/achievements",
                () -> TestSupport.clickMenu(main, "menu.Achievements"));
        AchievementsFragment achievements = TestSupport.waitForContent(main, AchievementsFragment.class);
        // mAna has a single check-in, so one achievement must load after leaving during the
        // achievements request.
        TestSupport.waitFor("achievements", () -> achievements.getListAdapter() != null
                && achievements.getListAdapter().getCount() == 1);
    }

    /** Bruno and Carla recommend Ana, who opens her recommendations from the menu; waits for both rows. */
    private RecommendationsFragment ownTwoPendingRecommendations() throws Exception {
        befriend(mAna, mBruno);
        befriend(mAna, mCarla);
        TestSupport.api(mBackend, mBruno, "POST", "recommend/" + mAna.id, "recommendation=Advogada+dedicada");
        TestSupport.api(mBackend, mCarla, "POST", "recommend/" + mAna.id, "recommendation=Muito+competente");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Recommendations");
        RecommendationsFragment fragment = TestSupport.waitForContent(main, RecommendationsFragment.class);
        waitForRows(fragment, 2);
        return fragment;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * has no such id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The id of the profile the content area now shows (its loading is not waited for). */
    private static long openedProfile(MainActivity main) {
        // Commits the fragment transaction that the click queued, so findFragmentById sees the new
        // screen; it throws ClassCastException if that screen is not a profile.
        main.getSupportFragmentManager().executePendingTransactions();
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return profile.getArguments().getLong("profileId");
    }

    /**
     * Builds a new view for that position with a null convertView, so it reflects the adapter's
     * current data; clicks on it run the adapter's listeners.
     */
    private static View row(RecommendationsFragment fragment, int position) {
        ListView list = fragment.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The count is part of the label, so a timeout names how many rows were expected.
     */
    private static void waitForRows(final RecommendationsFragment fragment, final int count) throws Exception {
        TestSupport.waitFor(count + " rows", () -> fragment.getListAdapter() != null
                && fragment.getListAdapter().getCount() == count);
    }

    /**
     * Compares by identity and returns the first recommendation written by that user, or null if
     * there is none.
     */
    private RankingApi.Recommendation recommendation(User from) {
        for (RankingApi.Recommendation r : mBackend.ranking.recommendations) {
            if (r.from == from) {
                return r;
            }
        }
        return null;
    }

    private static void befriend(User a, User b) {
        a.friends.add(b);
        b.friends.add(a);
    }
}
