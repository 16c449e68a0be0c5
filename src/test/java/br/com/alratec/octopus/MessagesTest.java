/*
 * Robolectric tests of the messages, thread, chat and notifications screens. Each test starts a
 * fresh Backend with three users: Maria, who logs in, João and Ana. Threads, friendships and
 * notifications are seeded through Backend and its MessagesApi before login; the tests then tap
 * rows built straight from each list's adapter and check both what the rows show and what the
 * backend recorded. Several tests hold a backend request, through hold and holdPath or
 * TestSupport's leaveWhileLoading and turnWhileLoading, so the screen can be left or rotated while
 * the request is in flight. Gallery serves one generated picture for the attach flow.
 */
package br.com.alratec.octopus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.MessagesApi;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.backend.UserNotification;
import br.com.alratec.octopus.fragments.AchievementsFragment;
import br.com.alratec.octopus.fragments.ChatFragment;
import br.com.alratec.octopus.fragments.InvitesFragment;
import br.com.alratec.octopus.fragments.NotificationsFragment;
import br.com.alratec.octopus.fragments.PlaceFragment;
import br.com.alratec.octopus.fragments.PostFragment;
import br.com.alratec.octopus.fragments.ProfileFragment;
import br.com.alratec.octopus.fragments.RecommendationsFragment;
import br.com.alratec.octopus.fragments.MessageThreadFragment;
import br.com.alratec.octopus.fragments.MessagesFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Started anew in setUp and passed to TestSupport.end in tearDown.
     */
    private Backend mBackend;
    /**
     * The backend's messages store; tests create threads and send messages through it and read a
     * thread's archived, unread and messages lists.
     */
    private MessagesApi mMessages;
    /**
     * Maria is the account every test logs in with; João and Ana are the people she talks to.
     */
    private User mMaria, mJoao, mAna;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        mMessages = mBackend.messages;
        mMaria = mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        mJoao = mBackend.addUser("João", "Souza", "joao@mail.example", "segredo");
        mAna = mBackend.addUser("Ana", "Lima", "ana@mail.example", "segredo");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included.
        TestSupport.end(mBackend);
    }

    @Test
    public void messagesListThreadsArchivesTickedOnesAndOpensOne() throws Exception {
        // Maria's message to Ana is sent first and João's to Maria second; João's thread is listed
        // first.
        mMessages.send(mMessages.thread(mMaria, mAna), mMaria, "Bom dia, Ana", "");
        mMessages.send(mMessages.thread(mJoao, mMaria), mJoao, "Oi Maria", "");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        MessagesFragment messages = openMessages(main, 2);
        ListView list = messages.getListView();

        // row builds a fresh view from the adapter, not the list's child, so it reflects the
        // adapter's current data.
        View joao = row(list, 0);
        View ana = row(list, 1);
        assertEquals("João Souza", text(joao, R.id.title));
        assertEquals("Oi Maria", text(joao, R.id.summary));
        // João's thread is unread by Maria and takes the title_blue background; Ana's, whose last
        // message Maria wrote, is transparent.
        assertEquals(main.getResources().getColor(R.color.title_blue), ((ColorDrawable) joao.getBackground()).getColor());
        assertEquals("Ana Lima", text(ana, R.id.title));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) ana.getBackground()).getColor());

        // tick Ana's thread; a recycled row takes its own tick, not the one of the row it drew before
        ana.findViewById(R.id.select_item).performClick();
        // Ana's ticked view reused for position 0 comes back unticked, and for position 1 ticked:
        // the tick is kept per position, not in the view.
        assertFalse(((CheckBox) list.getAdapter().getView(0, ana, list).findViewById(R.id.select_item)).isChecked());
        assertTrue(((CheckBox) list.getAdapter().getView(1, ana, list).findViewById(R.id.select_item)).isChecked());
        // The actions bar shows once a row is ticked; tapping it archives the ticked threads.
        View archive = messages.getView().findViewById(R.id.actions_container);
        assertEquals(View.VISIBLE, archive.getVisibility());
        archive.performClick();
        TestSupport.waitFor("archived", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && "João Souza".equals(text(row(list, 0), R.id.title)));
        // Archiving is per user: only Maria's view of the thread changes.
        assertTrue(mMessages.thread(mMaria, mAna).archived.contains(mMaria));

        // Tapping a row passes the adapter's id for that position.
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        MessageThreadFragment thread = TestSupport.waitForContent(main, MessageThreadFragment.class);
        // The thread screen is opened with the other person's user id.
        assertEquals(mJoao.id, thread.getArguments().getLong("userId"));
        waitForRows(thread.getListView(), 1);
        // Opening the thread marks it read for Maria.
        assertFalse(mMessages.thread(mMaria, mJoao).unread.contains(mMaria));
    }

    @Test
    public void threadPagesOlderMessagesAndSendsText() throws Exception {
        MessagesApi.Thread joao = mMessages.thread(mJoao, mMaria);
        // Twelve messages alternate: odd numbers from João, even from Maria.
        for (int i = 1; i <= 12; i++) {
            mMessages.send(joao, i % 2 == 1 ? mJoao : mMaria, "Mensagem " + i, "");
        }
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        MessageThreadFragment thread = openThread(main);
        ListView list = thread.getListView();
        // Eleven rows: the ten newest messages, 3 to 12, under a load-older row at position 0.
        waitForRows(list, 11);
        assertEquals("Carregar mensagens anteriores", ((TextView) row(list, 0)).getText().toString());
        assertEquals("João Souza", text(row(list, 1), R.id.name));
        assertEquals("Mensagem 3", text(row(list, 1), R.id.content));
        assertEquals("Maria Silva", text(row(list, 10), R.id.name));
        assertEquals("Mensagem 12", text(row(list, 10), R.id.content));
        // The list selects its last row, the newest message.
        assertEquals(10, list.getSelectedItemPosition());

        // Loading older brings in messages 1 and 2; with none older left the load row is gone,
        // giving twelve message rows with message 1 at row 0.
        row(list, 0).performClick();
        waitForRows(list, 12);
        assertEquals("Mensagem 1", text(row(list, 0), R.id.content));

        View send = thread.getView().findViewById(R.id.message_send);
        // Sending an empty field shows an alert instead.
        send.performClick();
        TestSupport.assertAlert("Digite uma mensagem.");

        TextView message = (TextView) thread.getView().findViewById(R.id.message);
        // a finger on the field focuses it (Robolectric's activity only knows the focus it is told)
        message.requestFocus();
        // Robolectric's activity does not track focus by itself, so the shadow is told the field
        // has it.
        shadowOf(main).setCurrentFocus(message);
        message.setText("Até amanhã");
        // João gets a GCM token before the send; the last push recorded is then checked to be
        // addressed to him.
        mJoao.gcmTokens.put("joao-phone", "gcm-joao");
        send.performClick();
        // After the send the list shows eleven rows again: messages 4 to 13 under the load row,
        // with the new one at row 10.
        TestSupport.waitFor("the sent message", () -> list.getAdapter() != null && list.getAdapter().getCount() == 11
                && "Até amanhã".equals(text(row(list, 10), R.id.content)));
        assertEquals("", message.getText().toString());
        // Index 12 is the thirteenth message, the one just sent.
        assertEquals("Até amanhã", joao.messages.get(12).content);
        Backend.Push push = mBackend.pushes.get(mBackend.pushes.size() - 1);
        assertEquals(mJoao, push.to);
        // The push payload names the thread by its id, as text.
        assertEquals(String.valueOf(joao.id), push.payload.getString("thread"));
    }

    @Test
    public void threadAttachesPictureAndReloadsOnPush() throws Exception {
        MessagesApi.Thread joao = mMessages.thread(mJoao, mMaria);
        mMessages.send(joao, mJoao, "Oi Maria", "");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        MessageThreadFragment thread = openThread(main);
        ListView list = thread.getListView();
        waitForRows(list, 1);

        // the picker answers with a picture of the device's gallery
        Robolectric.setupContentProvider(Gallery.class, "octopus.test.gallery");
        ShadowActivity activity = shadowOf(main);
        // On this screen menu item 1 starts the picture picker for a result.
        activity.clickMenuItem(1);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        // The result carries the gallery's picture URI, as a real picker would.
        activity.receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://octopus.test.gallery/1")));
        // The app starts UploadIntentService for the picture; building it and calling
        // onHandleIntent here runs the upload on this thread, so it has finished before the wait
        // below.
        Intent upload = activity.getNextStartedService();
        Robolectric.buildIntentService(UploadIntentService.class, upload).create().get().onHandleIntent(upload);
        // The thread reloads to two rows, the second showing an image.
        TestSupport.waitFor("the picture", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && row(list, 1).findViewById(R.id.image).getVisibility() == View.VISIBLE);
        MessagesApi.Message picture = joao.messages.get(1);
        assertEquals("[imagem]", picture.content);
        // The picture message's text is a placeholder, and its image is served from the local
        // backend.
        assertTrue(picture.imageUrl.startsWith("http://127.0.0.1"));
        row(list, 1).findViewById(R.id.image).performClick();
        // Tapping the image opens ImageActivity with the image URL as an extra.
        Intent image = activity.getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(picture.imageUrl, image.getStringExtra("imageUrl"));

        // João answers: his push reaches the open thread as GcmReceiver passes it on
        mMessages.send(joao, mJoao, "Chegou!", "");
        Backend.Push push = mBackend.pushes.get(mBackend.pushes.size() - 1);
        // Only the thread, title and message fields are copied, and GcmReceiver is called directly
        // rather than through a broadcast.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("thread", push.payload.getString("thread"));
        gcm.putExtra("title", push.payload.getString("title"));
        gcm.putExtra("message", push.payload.getString("message"));
        new GcmReceiver().onReceive(main, gcm);
        TestSupport.waitFor("the pushed message", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3
                && "Chegou!".equals(text(row(list, 2), R.id.content)));
    }

    @Test
    public void chatListsFriendsFiltersAndOpensThread() throws Exception {
        User pedro = mBackend.addUser("Pedro", "Alves", "pedro@mail.example", "segredo");
        // Friendship is set on both sides.
        for (User friend : new User[] {mJoao, mAna, pedro}) {
            mMaria.friends.add(friend);
            friend.friends.add(mMaria);
        }
        // João has a check-in, an expertise city and 15 points; Ana a check-in and 1 point; Pedro
        // none of these. The rows below show how each case is drawn.
        mJoao.checkin = mBackend.place(1);
        mJoao.expertiseCities = "[[\"SP\",\"São Paulo\"]]";
        mJoao.points = 15;
        mAna.checkin = mBackend.place(1);
        mAna.points = 1;
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Chat");
        ChatFragment chat = TestSupport.waitForContent(main, ChatFragment.class);
        ListView list = chat.getListView();
        waitForRows(list, 3);

        View joao = row(list, 0);
        assertEquals("João Souza", text(joao, R.id.title));
        assertEquals(mBackend.place(1).name, text(joao, R.id.summary));
        // The points label is plural for 15 and singular for 1.
        assertEquals("15 pontos", text(joao, R.id.score));
        assertEquals("in loco", text(joao, R.id.status));
        // Chat rows have no tick box.
        assertEquals(View.GONE, joao.findViewById(R.id.select_item).getVisibility());
        View ana = row(list, 1);
        assertEquals("1 ponto", text(ana, R.id.score));
        assertEquals("visitante", text(ana, R.id.status));
        // Pedro has no place: his row, drawn on Ana's, shows no status
        View pedroRow = list.getAdapter().getView(2, ana, list);
        assertEquals("Pedro Alves", text(pedroRow, R.id.title));
        assertEquals("", text(pedroRow, R.id.summary));
        assertEquals("", text(pedroRow, R.id.status));

        // The search field is found in the window's view tree.
        com.actionbarsherlock.widget.SearchView search = TestSupport.find(main.getWindow().getDecorView(),
                com.actionbarsherlock.widget.SearchView.class);
        // false filters without submitting; "ana" leaves only Ana's row.
        search.setQuery("ana", false);
        waitForRows(list, 1);
        assertEquals("Ana Lima", text(row(list, 0), R.id.title));
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        MessageThreadFragment thread = TestSupport.waitForContent(main, MessageThreadFragment.class);
        assertEquals(mAna.id, thread.getArguments().getLong("userId"));
        // The title turns to the other person's name once the thread has loaded, so it is polled
        // for.
        TestSupport.waitFor("the thread with Ana", () -> "Ana Lima".equals(main.getTitle().toString()));
    }

    @Test
    public void notificationsAreStoredShownNewestFirstAndOpenTheirEvent() throws Exception {
        // {type, data, screen, argument}: oldest first
        Object[][] events = {
                {Backend.COMMENT, Backend.json("post_id", 7, "comment_id", 3), PostFragment.class, "postId", 7L},
                {Backend.CHECKIN, Backend.json("place_id", 2), PlaceFragment.class, "placeId", 2L},
                {Backend.FRIEND_REQUEST, Backend.json("user_id", mJoao.id), InvitesFragment.class, null, null},
                {Backend.FRIEND, Backend.json("friend_id", mAna.id), ProfileFragment.class, "profileId", mAna.id},
                {Backend.RECOMMENDATION_RECEIVED, Backend.json("user_id", mJoao.id), RecommendationsFragment.class,
                        null, null},
                {Backend.RECOMMENDATION, Backend.json("user_id", mAna.id), RecommendationsFragment.class, "profileId",
                        mAna.id},
                {Backend.ACHIEVEMENT, Backend.json("achievement_id", 1, "user_id", mMaria.id), AchievementsFragment.class,
                        "profileId", mMaria.id},
                {Backend.NOTICE, Backend.json("title", "Manutenção", "message", "O serviço para às 22h."), null, null,
                        null}};
        // Each event becomes a backend notification titled with its index, 0 for the oldest.
        for (int i = 0; i < events.length; i++) {
            mBackend.notify(mMaria, (Integer) events[i][0], (org.json.JSONObject) events[i][1], "Notificação " + i);
        }
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // Eight rows, newest first: row 0 is event 7, row 7 is event 0.
        ListView list = openNotifications(main, events.length);
        int blue = main.getResources().getColor(R.color.title_blue);
        assertEquals("Notificação 7", text(row(list, 0), R.id.title));
        assertEquals("Notificação 0", text(row(list, 7), R.id.title));
        // The unread rows take the title_blue background.
        assertEquals(blue, ((ColorDrawable) row(list, 7).getBackground()).getColor());
        // Fetching the list marks every notification delivered on the backend.
        for (UserNotification notification : mBackend.notifications) {
            assertTrue(notification.delivered);
        }

        // the notice: its title and text in an alert
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        AlertDialog alert = TestSupport.latestDialog();
        assertEquals("O serviço para às 22h.", ((TextView) alert.findViewById(R.id.message)).getText().toString());
        assertTrue(find(alert.getWindow().getDecorView(), TextView.class, "Manutenção"));
        alert.dismiss();
        // Dismissing the alert leaves all eight rows.
        waitForRows(list, events.length);

        // Walks the events from 6 down to 0; event i sits at row 7 - i, so event 6 is row 1 and
        // event 0 is row 7.
        for (int i = events.length - 2; i >= 0; i--) {
            int position = events.length - 1 - i;
            list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
            FragmentManager fragments = main.getSupportFragmentManager();
            // Runs the queued transaction so the tapped row's screen is in the content frame at
            // once.
            fragments.executePendingTransactions();
            Fragment screen = fragments.findFragmentById(R.id.content_frame);
            assertEquals(events[i][2], screen.getClass());
            // Events that name an argument must pass that id to the screen; the others open it
            // with no id to check.
            if (events[i][3] != null) {
                assertEquals(events[i][4], screen.getArguments().getLong((String) events[i][3]));
            }
            // back before that screen (another area's) loads: stored rows, each fetched once, the tapped ones read
            fragments.popBackStackImmediate();
            // Returning rebuilds the notifications screen, so the list is fetched again.
            list = TestSupport.waitForContent(main, NotificationsFragment.class).getListView();
            waitForRows(list, events.length);
            // The row just tapped is now drawn as read.
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(list, position).getBackground()).getColor());
        }
        // Opens the app's notifications database directly to check what it stored for Maria.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("notifications.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor stored = db.rawQuery("SELECT count(*), sum(unread) FROM notifications WHERE profile_id = ?",
                new String[] {String.valueOf(mMaria.id)});
        stored.moveToFirst();
        assertEquals(events.length, stored.getInt(0));
        // Eight rows stored, and the unread sum is 0 because each of them, the notice included,
        // was tapped.
        assertEquals(0, stored.getInt(1));
        stored.close();
        db.close();
    }

    @Test
    public void screensLoadAgainAfterLeavingWhileLoading() throws Exception {
        MessagesApi.Thread joao = mMessages.thread(mJoao, mMaria);
        mMessages.send(joao, mJoao, "Oi Maria", "");
        mMaria.friends.add(mAna);
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // The messages request is held while the screen is left; once back, the list still loads.
        TestSupport.leaveWhileLoading(mBackend, "messages", () -> TestSupport.clickMenu(main, "menu.Messages"));
        waitForRows(TestSupport.waitForContent(main, MessagesFragment.class).getListView(), 1);
        TestSupport.leaveWhileLoading(mBackend, "user/friends", () -> TestSupport.clickMenu(main, "menu.Chat"));
        waitForRows(TestSupport.waitForContent(main, ChatFragment.class).getListView(), 1);
    }

    @Test
    public void archiveEndingAfterTheScreenIsRecreated() throws Exception {
        MessagesApi.Thread ana = mMessages.thread(mMaria, mAna);
        mMessages.send(ana, mMaria, "Bom dia, Ana", "");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        MessagesFragment messages = openMessages(main, 1);
        row(messages.getListView(), 0).findViewById(R.id.select_item).performClick();
        // the wait ends with no screen left to reload
        TestSupport.turnWhileLoading(mBackend, "message/" + ana.id + "/archive",
                () -> messages.getView().findViewById(R.id.actions_container).performClick());
        assertTrue(ana.archived.contains(mMaria));
    }

    @Test
    public void notificationsFetchedWhenTheAppIsLeftAreKept() throws Exception {
        mBackend.notify(mMaria, Backend.CHECKIN, Backend.json("place_id", 2), "Notificação 0");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // The notifications request is held while the app is left; its row still appears
        // afterwards.
        TestSupport.leaveWhileLoading(mBackend, "user/notifications",
                () -> TestSupport.clickMenu(main, "menu.Notifications"));
        waitForRows(TestSupport.waitForContent(main, NotificationsFragment.class).getListView(), 1);
    }

    @Test
    public void notificationsFetchedWhileAReloadReadsTheStoredOnesAreKept() throws Exception {
        mBackend.notify(mMaria, Backend.CHECKIN, Backend.json("place_id", 2), "Notificação 0");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        // The latch stops the backend on the notifications path; held counts requests waiting on
        // it.
        mBackend.hold = new CountDownLatch(1);
        mBackend.holdPath = "user/notifications";
        TestSupport.clickMenu(main, "menu.Notifications");
        TestSupport.waitFor("the notifications request", () -> mBackend.held.get() > 0);
        mBackend.hold.countDown();
        // Spins until the held request has been answered.
        while (mBackend.held.get() > 0) {
            Thread.sleep(10);
        }
        // the answer waits on the main looper; a reload comes after it, once the fetched list is on its way
        Thread.sleep(300);
        // Posted to the main looper behind the fetched answer; after a 300 ms pause it taps menu
        // item 1, which on this screen reloads from the stored rows.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            android.os.SystemClock.sleep(300);
            shadowOf(main).clickMenuItem(1);
        });
        ListView list = TestSupport.waitForContent(main, NotificationsFragment.class).getListView();
        waitForRows(list, 1);
        // The fetched row survives the reload.
        assertEquals("Notificação 0", text(row(list, 0), R.id.title));
    }

    @Test
    public void threadAnswersComingAfterTheThreadWasLeft() throws Exception {
        MessagesApi.Thread joao = mMessages.thread(mJoao, mMaria);
        mMessages.send(joao, mJoao, "Oi Maria", "");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        ListView list = openMessages(main, 1).getListView();
        // back before the thread is found
        mBackend.hold = new CountDownLatch(1);
        // Holds the lookup of the thread with João, the request made by tapping his row.
        mBackend.holdPath = "messages/retrieve_thread/" + mJoao.id;
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        TestSupport.waitFor("the thread lookup", () -> mBackend.held.get() > 0);
        // Back is pressed while the lookup waits; it is then released and given 300 ms to answer.
        main.onBackPressed();
        mBackend.hold.countDown();
        Thread.sleep(300);
        waitForRows(TestSupport.waitForContent(main, MessagesFragment.class).getListView(), 1);

        // back while a picture is sent
        waitForRows(openThread(main).getListView(), 1);
        Robolectric.setupContentProvider(Gallery.class, "octopus.test.gallery");
        ShadowActivity activity = shadowOf(main);
        activity.clickMenuItem(1);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://octopus.test.gallery/1")));
        Intent upload = activity.getNextStartedService();
        // Back is pressed before the upload runs; running it afterwards still adds the picture
        // message.
        main.onBackPressed();
        Robolectric.buildIntentService(UploadIntentService.class, upload).create().get().onHandleIntent(upload);
        TestSupport.waitFor("the picture", () -> joao.messages.size() == 2);

        // the screen turns while a text is sent
        MessageThreadFragment thread = openThread(main);
        waitForRows(thread.getListView(), 2);
        ((TextView) thread.getView().findViewById(R.id.message)).setText("Até amanhã");
        // The send is held during a turn; the message still reaches the backend, making three.
        TestSupport.turnWhileLoading(mBackend, "messages", () -> thread.getView().findViewById(R.id.message_send).performClick());
        assertEquals(3, joao.messages.size());
    }

    /** A device gallery with one picture. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.ORIENTATION});
            cursor.addRow(new Object[] {0});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("gallery", ".png");
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200,
                        android.graphics.Bitmap.Config.ARGB_8888);
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The only thread in the messages list, opened by tapping it. */
    private static MessageThreadFragment openThread(MainActivity main) throws Exception {
        // Expects the messages list to hold exactly one thread.
        ListView list = openMessages(main, 1).getListView();
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        return TestSupport.waitForContent(main, MessageThreadFragment.class);
    }

    /** The messages screen from the side menu, once it shows that many rows. */
    private static MessagesFragment openMessages(MainActivity main, int count) throws Exception {
        TestSupport.clickMenu(main, "menu.Messages");
        MessagesFragment messages = TestSupport.waitForContent(main, MessagesFragment.class);
        waitForRows(messages.getListView(), count);
        return messages;
    }

    /** The notifications screen from the side menu, once it shows that many rows. */
    private static ListView openNotifications(MainActivity main, int count) throws Exception {
        TestSupport.clickMenu(main, "menu.Notifications");
        ListView list = TestSupport.waitForContent(main, NotificationsFragment.class).getListView();
        waitForRows(list, count);
        return list;
    }

    /** Whether a TextView under the view shows that text. */
    private static boolean find(View view, Class<TextView> type, String text) {
        // type.isInstance tests the view against the class passed in, here TextView.
        if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches children depth-first and stops at the first match.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (find(group.getChildAt(i), type, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void waitForRows(ListView list, int count) throws Exception {
        // Waits until the list is on screen and its adapter holds exactly that many rows; a larger
        // count keeps it waiting.
        TestSupport.waitFor(count + " rows", () -> list.isShown() && list.getAdapter() != null
                && list.getAdapter().getCount() == count);
    }

    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter build a new view on every call.
        return adapter.getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
