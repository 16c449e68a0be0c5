/*
 * Drives a logged-in MainActivity under Robolectric against a Backend started for each test. The
 * tests cover a place's screen (header, post board with paging, online and ranking tabs), a post's
 * comment screen, posting text and photos, likes, follows, deletes, reports and reloads. Each test
 * seeds the backend, logs in, opens a screen, acts on rows built with getView, then waits with
 * TestSupport.waitFor until the list or the backend reaches the expected state, because loads are
 * asynchronous. Helpers at the end play the composer, the upload service, dialogs and touch
 * gestures the way the app meets them.
 */
package br.com.alratec.octopus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.Place;
import br.com.alratec.octopus.backend.PostsApi;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.backend.UserNotification;
import br.com.alratec.octopus.fragments.HomeFragment;
import br.com.alratec.octopus.fragments.PlaceFragment;
import br.com.alratec.octopus.fragments.PostFragment;
import br.com.alratec.octopus.fragments.ProfileFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    private Backend mBackend;
    private User mAna;
    private User mBeto;
    private Place mPlace;

    @Before
    public void setUp() {
        // Each test gets its own backend with two users and place 1; a test that needs another
        // place sets mPlace before opening it.
        mBackend = Backend.start();
        mAna = mBackend.addUser("Ana", "Souza", "ana@mail.example", "segredo");
        mBeto = mBackend.addUser("Beto", "Lima", "beto@mail.example", "segredo");
        mPlace = mBackend.place(1);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, because @After always runs.
        TestSupport.end(mBackend);
    }

    @Test
    public void placeShowsHeaderAndBoardNewestFirstAndLoadsOlderPages() throws Exception {
        // Twelve posts fill more than a page: the first board has the header, posts 12 down to 3
        // at rows 1 to 10, and a loading row at 11, so 12 rows.
        for (int i = 1; i <= 12; i++) {
            mBackend.posts.post(mBeto, mPlace, "Post " + i);
        }
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        ListView list = openPlace(main, 12);
        assertEquals(mPlace.name, main.getTitle().toString());
        assertEquals(mPlace.name, text(list, 0, R.id.title));
        assertEquals(mPlace.description, text(list, 0, R.id.description));
        assertEquals(mPlace.phone, text(list, 0, R.id.phone));
        assertEquals("Seguir", text(list, 0, R.id.btn_place_favorite));
        assertEquals("Check-in", text(list, 0, R.id.btn_place_checkin));
        assertEquals("Post 12", text(list, 1, R.id.post_content));
        assertEquals("Beto Lima", text(list, 1, R.id.name));
        assertEquals("Post 3", text(list, 10, R.id.post_content));

        // the loading row: no post behind it; showing it fetches the next page
        assertNull(list.getAdapter().getItem(11));
        // A long press on the loading row is refused.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 11,
                list.getAdapter().getItemId(11)));
        // Building the loading row's view is what requests the next page; afterwards the 13 rows
        // are the header and all 12 posts, with no loading row left.
        assertEquals("Carregando…", ((TextView) list.getAdapter().getView(11, null, list)).getText().toString());
        waitForRows(list, 13);
        assertEquals("Post 2", text(list, 11, R.id.post_content));
        assertEquals("Post 1", text(list, 12, R.id.post_content));
    }

    @Test
    public void postsTextFromTheComposer() throws Exception {
        mBackend.posts.post(mBeto, mPlace, "Bom dia");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        // One post and no loading row: the header plus one row.
        ListView list = openPlace(main, 2);
        main.findViewById(R.id.btn_place_post_text).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("Nova publicação", request.intent.getStringExtra("title"));
        // The text button lets the user attach a picture but does not open with one attached.
        assertTrue(request.intent.getBooleanExtra("allow_attach", false));
        assertFalse(request.intent.getBooleanExtra("attach_image", true));
        compose(main, request, "Audiência adiada", null);
        waitForRows(list, 3);
        assertEquals("Audiência adiada", text(list, 1, R.id.post_content));
        assertEquals("Bom dia", text(list, 2, R.id.post_content));
        // Index 1 in the backend list is the second post created, the one just composed.
        assertEquals(mAna, mBackend.posts.posts.get(1).user);
    }

    @Test
    public void postsAPhotoThatTheBoardAndThePostShowAndAFailedUploadTells() throws Exception {
        mBackend.posts.post(mBeto, mPlace, "Bom dia");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        ListView list = openPlace(main, 2);
        main.findViewById(R.id.btn_place_post_image).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("attach_image", false));
        compose(main, request, "Foto da fila", picture());
        // With a picture, composing starts the upload service; the post appears only after upload
        // runs.
        Intent upload = shadowOf(main).getNextStartedService();
        assertEquals("image", upload.getStringExtra("uploadKey"));
        assertEquals("image/jpeg", upload.getStringExtra("uploadType"));
        upload(upload);
        waitForRows(list, 3);
        PostsApi.Post post = mBackend.posts.posts.get(1);
        assertEquals("Foto da fila", post.text);
        // The image served at the post's URL must match, byte for byte, the file the service was
        // told to upload.
        try (InputStream in = new URL(post.imageUrl).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(upload.getStringExtra("uploadFile")).toPath()),
                    in.readAllBytes());
        }
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.post_image).getVisibility());
        row.findViewById(R.id.post_image).performClick();
        // Tapping the image on the board row opens ImageActivity with the post's image URL.
        assertEquals(post.imageUrl, TestSupport.next(main, ImageActivity.class).getIntent().getStringExtra("imageUrl"));

        // the post's own screen shows the picture too
        row.findViewById(R.id.btn_post_comment).performClick();
        ListView comments = TestSupport.waitForContent(main, PostFragment.class).getListView();
        // A post with no comments has only the post row.
        waitForRows(comments, 1);
        comments.getAdapter().getView(0, null, comments).findViewById(R.id.post_image).performClick();
        assertEquals(post.imageUrl, TestSupport.next(main, ImageActivity.class).getIntent().getStringExtra("imageUrl"));
        main.getSupportFragmentManager().popBackStack();
        // Going back rebuilds the place view, so its list is looked up and waited for again.
        list = TestSupport.waitForContent(main, PlaceFragment.class).getListView();
        waitForRows(list, 3);

        // refused by the server (the place is gone), then a file that is gone
        main.findViewById(R.id.btn_place_post_image).performClick();
        compose(main, shadowOf(main).getNextStartedActivityForResult(), "Outra foto", picture());
        // The place is removed after composing but before the upload runs, so the server refuses
        // the upload.
        mBackend.places.remove(mPlace);
        upload(shadowOf(main).getNextStartedService());
        TestSupport.assertAlert("Ocorreu um erro no servidor. Tente novamente mais tarde.");
        main.findViewById(R.id.btn_place_post_image).performClick();
        compose(main, shadowOf(main).getNextStartedActivityForResult(), "Mais uma", picture());
        upload = shadowOf(main).getNextStartedService();
        // With the file deleted before the upload, the app shows its connection message.
        new File(upload.getStringExtra("uploadFile")).delete();
        upload(upload);
        TestSupport.assertAlert("Não foi possível conectar. Verifique sua conexão e tente novamente.");
        // Neither failed attempt created a post: only the seeded post and the first photo remain.
        assertEquals(2, mBackend.posts.posts.size());
    }

    @Test
    public void followsAndUnfollowsThePlaceLikesAndUnlikesAPost() throws Exception {
        PostsApi.Post post = mBackend.posts.post(mBeto, mPlace, "Bom dia");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        ListView list = openPlace(main, 2);
        View header = list.getAdapter().getView(0, null, list);
        // The label changes right after the click, before the backend confirms, so the backend is
        // checked separately with waitFor.
        header.findViewById(R.id.btn_place_favorite).performClick();
        assertEquals("Seguindo", text(list, 0, R.id.btn_place_favorite));
        TestSupport.waitFor("followed", () -> mAna.followed.contains(mPlace));
        header.findViewById(R.id.btn_place_favorite).performClick();
        assertEquals("Seguir", text(list, 0, R.id.btn_place_favorite));
        TestSupport.waitFor("unfollowed", () -> !mAna.followed.contains(mPlace));

        // Like, then unlike; each pass checks the row at once, then reopens the place to see the
        // count and liked state come back from the server.
        for (boolean like : new boolean[] {true, false}) {
            View row = list.getAdapter().getView(1, null, list);
            row.findViewById(R.id.btn_post_like).performClick();
            assertEquals(like ? " 1 curtida" : " 0 curtidas",
                    ((TextView) row.findViewById(R.id.total_likes)).getText().toString());
            TestSupport.waitFor("like " + like, () -> post.likes.contains(mAna) == like);
            list = openPlace(main, 2);
            assertEquals(like ? " 1 curtida" : " 0 curtidas", text(list, 1, R.id.total_likes));
            assertEquals(like, ((PostItem) list.getAdapter().getItem(1)).isLiked());
        }
        // After the unlike, the newest notification is still the like, addressed to the post's
        // author.
        UserNotification notice = mBackend.notifications.get(mBackend.notifications.size() - 1);
        assertEquals("Ana Souza curtiu seu post", notice.description);
        assertEquals(mBeto, notice.to);
    }

    @Test
    public void deletesOwnPostAndReportsSomeoneElses() throws Exception {
        // The later post is the newest, so row 1 is mAna's own post and row 2 is the other user's.
        PostsApi.Post spam = mBackend.posts.post(mBeto, mPlace, "Compre já");
        mBackend.posts.post(mAna, mPlace, "Minha dúvida");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        ListView list = openPlace(main, 3);
        // For her own post the first dialog item is Excluir; chooseInDialog asserts that before
        // tapping it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.post_more_actions).performClick();
        chooseInDialog("Excluir");
        waitForRows(list, 2);
        assertEquals("Compre já", text(list, 1, R.id.post_content));
        assertEquals(1, mBackend.posts.posts.size());

        // For someone else's post, a long press offers the report action first.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getAdapter().getItemId(1));
        chooseInDialog("Denunciar");
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("Denunciar abuso", request.intent.getStringExtra("title"));
        compose(main, request, "Propaganda", null);
        TestSupport.assertAlert("Denúncia enviada. Obrigado!");
        assertEquals(String.valueOf(spam.id), mBackend.posts.reports.get(0).getString("post_id"));
        // The stored message starts with the typed reason, a period and a newline, then app
        // information.
        assertTrue(mBackend.posts.reports.get(0).getString("message").startsWith("Propaganda.\nOctopus 1.0"));
    }

    @Test
    public void postShowsCommentsOldestFirstPagesOlderOnesAndTakesComments() throws Exception {
        PostsApi.Post post = mBackend.posts.post(mBeto, mPlace, "Bom dia");
        // Comment 1 is by mBeto, so the name on the row that the older page brings can be checked.
        for (int i = 1; i <= 12; i++) {
            mBackend.posts.comment(i == 1 || i == 12 ? mBeto : mAna, post, "Comentário " + i);
        }
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        ListView board = openPlace(main, 2);
        board.getAdapter().getView(1, null, board).findViewById(R.id.btn_post_comment).performClick();
        PostFragment fragment = TestSupport.waitForContent(main, PostFragment.class);
        ListView list = fragment.getListView();
        // Twelve rows: the post, the load-more row, and the newest ten comments, 3 to 12, oldest
        // first.
        waitForRows(list, 12);
        assertEquals("Comentários", main.getTitle().toString());
        assertEquals("Bom dia", text(list, 0, R.id.post_content));
        assertEquals(mPlace.name, text(list, 0, R.id.post_place_name));
        assertEquals("Comentário 3", text(list, 2, R.id.post_content));
        assertEquals("Comentário 12", text(list, 11, R.id.post_content));

        // the load-more row: no comment behind it; a tap brings the older ones on top
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getAdapter().getItemId(1)));
        assertEquals("Ver comentários anteriores", ((TextView) list.getAdapter().getView(1, null, list)).getText()
                .toString());
        list.getAdapter().getView(1, null, list).performClick();
        // After the tap there are 13 rows: the post and all 12 comments, with no load-more row.
        waitForRows(list, 13);
        assertEquals("Comentário 1", text(list, 1, R.id.post_content));
        assertEquals("Beto Lima", text(list, 1, R.id.name));

        TextView box = (TextView) fragment.getView().findViewById(R.id.comment);
        // A send with the box empty and unfocused must add nothing; the count of 13 below holds
        // only if this tap posted no comment.
        fragment.getView().findViewById(R.id.comment_send).performClick();
        // a finger on the field focuses it (Robolectric's activity only knows the focus it is told)
        box.requestFocus();
        shadowOf(main).setCurrentFocus(box);
        box.setText("Obrigado");
        fragment.getView().findViewById(R.id.comment_send).performClick();
        // The new comment is waited for at row 11, where the newest comment sat on the first load.
        waitForRow(list, 11, "Obrigado");
        assertEquals(13, post.comments.size());
        assertEquals("Ana Souza comentou seu post",
                mBackend.notifications.get(mBackend.notifications.size() - 1).description);

        list.getAdapter().getView(11, null, list).findViewById(R.id.post_more_actions).performClick();
        chooseInDialog("Excluir");
        // Deleting the new comment puts comment 12 back at row 11.
        waitForRow(list, 11, "Comentário 12");
        assertEquals(12, post.comments.size());

        list.getAdapter().getView(11, null, list).findViewById(R.id.post_more_actions).performClick();
        chooseInDialog("Denunciar");
        compose(main, shadowOf(main).getNextStartedActivityForResult(), "Ofensivo", null);
        TestSupport.assertAlert("Denúncia enviada. Obrigado!");
        // Row 11 is comment 12, index 11 in the backend list, so the report carries its id.
        assertEquals(String.valueOf(post.comments.get(11).id), mBackend.posts.reports.get(0).getString("comment_id"));

        // the author, the place
        list.getAdapter().getView(0, null, list).findViewById(R.id.post_header).performClick();
        // The header opens the author's profile; openedProfile goes back, and the post screen
        // loads again.
        assertEquals(mBeto.id, openedProfile(main));
        ListView shown = TestSupport.waitForContent(main, PostFragment.class).getListView();
        waitForRows(shown, 12);
        shown.getAdapter().getView(0, null, shown).findViewById(R.id.post_place).performClick();
        // The post's place link opens the place; its board has the header and the one post.
        openedPlace(main, 2);
    }

    @Test
    public void onlineAndRankingTabsListThePlacesUsersAndOpenTheirProfiles() throws Exception {
        mBackend.posts.post(mBeto, mPlace, "Cheguei");
        // mAna checks in at place 1 and then at place 2, so her check-in ends at place 2 while
        // mBeto stays at place 1.
        checkin(mBeto, mPlace);
        checkin(mAna, mPlace);
        checkin(mAna, mBackend.place(2));
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        ListView list = openPlace(main, 2);
        // Tab 1 lists online users: mAna, now checked in at place 2, shows as Visitante, and
        // mBeto, checked in here, as In loco.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        waitForRows(list, 2);
        assertEquals("Ana Souza", text(list, 0, R.id.title));
        assertEquals("Visitante", text(list, 0, R.id.status));
        assertEquals("Beto Lima", text(list, 1, R.id.title));
        assertEquals("In loco", text(list, 1, R.id.status));
        assertEquals("55 pontos", text(list, 1, R.id.score));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        assertEquals(mBeto.id, openedProfile(main));
        list = TestSupport.waitForContent(main, PlaceFragment.class).getListView();
        // Tab 2 lists mBeto with 15 points above mAna with 10, and each row opens that user's
        // profile.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        waitForRows(list, 2);
        assertEquals("Beto Lima", text(list, 0, R.id.title));
        assertEquals("15 pontos", text(list, 0, R.id.summary));
        assertEquals("10 pontos", text(list, 1, R.id.summary));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        assertEquals(mAna.id, openedProfile(main));
    }

    @Test
    public void pullAndTheReloadItemReloadTheCurrentTab() throws Exception {
        mBackend.posts.post(mBeto, mPlace, "Bom dia");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        ListView list = openPlace(main, 2);
        // This post is added after the board has loaded, so only a reload can show it.
        mBackend.posts.post(mBeto, mPlace, "Boa tarde");
        pull(main.getPullToRefreshAttacher(), list);
        waitForRows(list, 3);
        assertEquals("Boa tarde", text(list, 1, R.id.post_content));

        main.getSupportActionBar().setSelectedNavigationItem(1);
        // Nobody is checked in at the place yet, so the online tab starts empty.
        waitForRows(list, 0);
        checkin(mBeto, mPlace);
        // Menu item 1 reloads the tab now shown, not the board.
        shadowOf(main).clickMenuItem(1);
        waitForRows(list, 1);
        assertEquals("Beto Lima", text(list, 0, R.id.title));
    }

    @Test
    public void placeAndItsTabsLoadAgainAfterLeavingWhileLoading() throws Exception {
        mBackend.posts.post(mBeto, mPlace, "Bom dia");
        checkin(mBeto, mPlace);
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        PlaceFragment place = new PlaceFragment();
        Bundle args = new Bundle();
        args.putLong("placeId", mPlace.id);
        place.setArguments(args);
        // Each step runs inside leaveWhileLoading with the request path it starts, and the waits
        // that follow require the screen to fill in anyway.
        TestSupport.leaveWhileLoading(mBackend, "place/1", () -> main.navigateTo(place));
        ListView list = openedPlace(main, 2);
        assertEquals(mPlace.name, text(list, 0, R.id.title));
        TestSupport.leaveWhileLoading(mBackend, "place/1/posts", () -> shadowOf(main).clickMenuItem(1));
        waitForRow(list, 1, "Bom dia");
        TestSupport.leaveWhileLoading(mBackend, "place/1/online_users",
                () -> main.getSupportActionBar().setSelectedNavigationItem(1));
        waitForRows(list, 1);
        TestSupport.leaveWhileLoading(mBackend, "place/1/rank", () -> main.getSupportActionBar().setSelectedNavigationItem(2));
        waitForRows(list, 1);
    }

    @Test
    public void aPlaceWithoutDescriptionShowsItsCityAndState() throws Exception {
        mPlace = mBackend.place(10);
        ListView list = openPlace(TestSupport.login("ana@mail.example", "segredo"), 1);
        // With no description, the description field shows the city and the state, joined by a
        // slash.
        assertEquals("Brasília/DF", text(list, 0, R.id.description));
    }

    @Test
    public void aPhotoUploadEndingAfterLeavingThePlaceIsPosted() throws Exception {
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        openPlace(main, 1);
        main.findViewById(R.id.btn_place_post_image).performClick();
        compose(main, shadowOf(main).getNextStartedActivityForResult(), "Foto da fila", picture());
        // The place screen is left before the upload runs; the post must still be created and the
        // home screen shown.
        main.getSupportFragmentManager().popBackStackImmediate();
        upload(shadowOf(main).getNextStartedService());
        TestSupport.waitFor("the post", () -> mBackend.posts.posts.size() == 1);
        TestSupport.waitForContent(main, HomeFragment.class);
    }

    @Test
    public void postLoadsAgainAfterLeavingWhileLoading() throws Exception {
        PostsApi.Post post = mBackend.posts.post(mBeto, mPlace, "Bom dia");
        mBackend.posts.comment(mAna, post, "Comentário 1");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        PostFragment fragment = post(post.id);
        TestSupport.leaveWhileLoading(mBackend, "post/" + post.id + "/comments", () -> main.navigateTo(fragment));
        // Row 1 is the only comment, below the post row.
        waitForRow(fragment.getListView(), 1, "Comentário 1");
    }

    @Test
    public void commentsKeepTheirOrderWhenThePostShowsAgain() throws Exception {
        PostsApi.Post post = mBackend.posts.post(mBeto, mPlace, "Bom dia");
        for (int i = 1; i <= 3; i++) {
            mBackend.posts.comment(mAna, post, "Comentário " + i);
        }
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        main.navigateTo(post(post.id));
        ListView list = TestSupport.waitForContent(main, PostFragment.class).getListView();
        waitForRow(list, 3, "Comentário 3");
        list.getAdapter().getView(0, null, list).findViewById(R.id.post_header).performClick();
        assertEquals(mBeto.id, openedProfile(main));
        list = TestSupport.waitForContent(main, PostFragment.class).getListView();
        // Shown again after the profile, the post must keep the comments in the same oldest-first
        // order.
        waitForRows(list, 4);
        assertEquals("Comentário 1", text(list, 1, R.id.post_content));
        assertEquals("Comentário 3", text(list, 3, R.id.post_content));
    }

    @Test
    public void aFailedReloadOfThePostHidesTheCommentBox() throws Exception {
        PostsApi.Post post = mBackend.posts.post(mBeto, mPlace, "Bom dia");
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        PostFragment fragment = post(post.id);
        main.navigateTo(fragment);
        TestSupport.waitForContent(main, PostFragment.class);
        waitForRows(fragment.getListView(), 1);
        View box = fragment.getView().findViewById(R.id.bottom_container);
        assertEquals(View.VISIBLE, box.getVisibility());
        // With the post gone, the reload fails; the screen must report the error and hide the
        // comment box.
        mBackend.posts.posts.remove(post);
        shadowOf(main).clickMenuItem(1);
        TestSupport.assertAlert("Ocorreu um erro no servidor. Tente novamente mais tarde.");
        TestSupport.waitFor("the comment box hidden", () -> box.getVisibility() == View.GONE);
    }

    @Test
    public void aPostAndACommentSentWhileTheDeviceTurnsAreKept() throws Exception {
        MainActivity main = TestSupport.login("ana@mail.example", "segredo");
        openPlace(main, 1);
        main.findViewById(R.id.btn_place_post_text).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // turnWhileLoading returns the activity that replaces main, and the composed post must
        // still reach the backend.
        MainActivity turned = TestSupport.turnWhileLoading(mBackend, "place/1/post",
                () -> compose(main, request, "Bom dia", null));
        PostsApi.Post post = mBackend.posts.posts.get(0);
        PostFragment fragment = post(post.id);
        turned.navigateTo(fragment);
        waitForRows(TestSupport.waitForContent(turned, PostFragment.class).getListView(), 1);
        ((TextView) fragment.getView().findViewById(R.id.comment)).setText("Obrigado");
        MainActivity again = TestSupport.turnWhileLoading(mBackend, "post/" + post.id + "/comment",
                () -> fragment.getView().findViewById(R.id.comment_send).performClick());
        TestSupport.waitForContent(again, PostFragment.class);
        // The comment sent during the second turn is stored as the post's first comment.
        assertEquals("Obrigado", post.comments.get(0).text);
    }

    /**
     * Builds a post screen whose postId argument is the given id.
     */
    private static PostFragment post(long id) {
        PostFragment fragment = new PostFragment();
        Bundle args = new Bundle();
        args.putLong("postId", id);
        fragment.setArguments(args);
        return fragment;
    }

    /** Opens the place as the app's rows do and waits for its board of so many rows. */
    private ListView openPlace(MainActivity main, int rows) throws Exception {
        PlaceFragment fragment = new PlaceFragment();
        Bundle args = new Bundle();
        args.putLong("placeId", mPlace.id);
        fragment.setArguments(args);
        main.navigateTo(fragment);
        return openedPlace(main, rows);
    }

    private static ListView openedPlace(MainActivity main, int rows) throws Exception {
        // Waits for the place screen to be the content and for its list to reach exactly that row
        // count.
        ListView list = TestSupport.waitForContent(main, PlaceFragment.class).getListView();
        waitForRows(list, rows);
        return list;
    }

    /** Runs the composer the screen asked for, types the text (and picks the picture) and answers the screen. */
    private static void compose(MainActivity main, IntentForResult request, String text, Uri picture) {
        // Built with the same intent the screen sent, so it sees the same title and flags.
        ComposerActivity composer = Robolectric.buildActivity(ComposerActivity.class, request.intent).setup().get();
        if (picture != null) {
            // The composer's own picker request is answered with the file's URI.
            shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(picture));
        }
        ((TextView) composer.findViewById(R.id.message)).setText(text);
        composer.findViewById(R.id.send).performClick();
        // Hands the composer's result code and data back to main as the answer to its request.
        shadowOf(main).receiveResult(request.intent, shadowOf(composer).getResultCode(),
                shadowOf(composer).getResultIntent());
    }

    /** A picture in the device's storage. */
    private static Uri picture() throws Exception {
        File file = File.createTempFile("picture", ".png");
        // An all-black 64 by 48 image written as PNG to a temporary file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /**
     * The id the profile screen that a tap opened was given; then back to the screen before (the profile's own
     * loading is the profile screen's job).
     */
    private static long openedProfile(MainActivity main) {
        // Runs the pending navigation so the profile fragment is in content_frame before it is
        // read.
        main.getSupportFragmentManager().executePendingTransactions();
        long id = ((ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .getArguments().getLong("profileId");
        // Pops at once, so callers can wait for the earlier screen straight away.
        main.getSupportFragmentManager().popBackStackImmediate();
        return id;
    }

    /** Runs the upload service as the system would. */
    private static void upload(Intent intent) {
        // onHandleIntent is called directly, so the upload runs synchronously on the test thread.
        Robolectric.buildIntentService(UploadIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Picks an item of the dialog list shown. */
    private static void chooseInDialog(String item) {
        AlertDialog dialog = TestSupport.latestDialog();
        ListView items = dialog.getListView();
        // Only the first item is ever chosen; checking its label fails the test if the dialog
        // offers something else first.
        assertEquals(item, items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
    }

    /** A finger pulling the list down. */
    private static void pull(PullToRefreshAttacher attacher, View list) {
        long now = SystemClock.uptimeMillis();
        // Each step gives the action and the y position: down at 0, a move to 50, a long move to
        // 2000, then up; x is always 10 and every event has the same time.
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 50},
                {MotionEvent.ACTION_MOVE, 2000}, {MotionEvent.ACTION_UP, 2000}}) {
            attacher.onTouch(list, MotionEvent.obtain(now, now, (int) step[0], 10, step[1], 0));
        }
    }

    private void checkin(User user, Place place) {
        user.checkin = place;
        // Also records a check-in event carrying the place id and a description.
        mBackend.record(user, Backend.CHECKIN, Backend.json("place_id", place.id), "fez check-in em " + place.name);
    }

    private static void waitForRows(final ListView list, final int rows) throws Exception {
        TestSupport.waitFor(rows + " rows", () -> {
            ListAdapter adapter = list.getAdapter();
            // A missing adapter counts as not ready, and the count must match exactly, so extra
            // rows also keep it waiting.
            return adapter != null && adapter.getCount() == rows;
        });
    }

    /** Waits until the row at that position shows that text. */
    private static void waitForRow(final ListView list, final int position, final String text) throws Exception {
        // The count check comes first, so text never asks for a row past the end.
        TestSupport.waitFor(text, () -> list.getAdapter() != null && list.getAdapter().getCount() > position
                && text.equals(text(list, position, R.id.post_content)));
    }

    private static String text(ListView list, int position, int id) {
        // A fresh view each call, built with no convertView, so it shows the adapter's current
        // data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
