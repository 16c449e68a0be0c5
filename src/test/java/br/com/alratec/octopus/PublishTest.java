/*
 * Robolectric tests cover publishing: choosing a state and city in PublishFragment, then in
 * PublishListFragment listing that city's places and, on tab 0, its professionals, ticking rows
 * and sending a message or post. Fixture users get an expertise city through expert, which calls
 * PUT user as the settings screen does, and what was sent is read back through the API as the
 * recipients. Row texts are read by walking each row's view tree, where find leaves out check
 * boxes when collecting TextViews. Other tests break the state, city and list loads while they
 * run, or stop the backend, to check that the screens load again or show the connection error.
 */
package br.com.alratec.octopus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.fragments.PublishFragment;
import br.com.alratec.octopus.fragments.PublishListFragment;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Spinner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    /**
     * Started anew for each test with no users; each test adds the ones it needs.
     */
    private Backend mBackend;

    @Before
    public void setUp() {
        mBackend = Backend.start();
    }

    @After
    public void tearDown() {
        TestSupport.end(mBackend);
    }

    @Test
    public void choosesACityAndListsItsProfessionalsAndPlaces() throws Exception {
        // Three professionals: two with São Paulo city as expertise and one with Campinas, so only
        // the first two may show for São Paulo city.
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        expert(mBackend.addUser("Ana", "Souza", "ana@mail.example", "x"), "São Paulo", "São Paulo");
        User bruno = expert(mBackend.addUser("Bruno", "Lima", "bruno@mail.example", "x"), "São Paulo", "São Paulo");
        expert(mBackend.addUser("Carla", "Reis", "carla@mail.example", "x"), "São Paulo", "Campinas");
        // This check-in gives that professional an "in loco" caption naming place 2.
        TestSupport.api(mBackend, bruno, "POST", "checkin", "place_id=2");

        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        PublishListFragment list = openCity(main, "São Paulo", "São Paulo");

        // Before any tab is chosen the list shows the city's four places.
        assertEquals(4, rows(list).size());
        assertEquals("Fórum João Mendes Júnior|Fórum central cível da capital.", rows(list).get(0));
        // Publishing with nothing ticked must alert instead of opening the message dialog.
        TestSupport.content(main).getView().findViewById(R.id.btnpublicar).performClick();
        TestSupport.assertAlert("Seleciona as pessoas ou locais para enviar mensagem");

        main.getSupportActionBar().getTabAt(0).select();
        waitForRows(list, 2);
        // A professional with no check-in shows a single space as caption.
        assertEquals("Ana Souza| ", rows(list).get(0));
        assertEquals("Bruno Lima|in loco em Palácio da Justiça", rows(list).get(1));
    }

    /**
     * Needs PUT messages/publica (MessagesApi) and PUT place/publica (PostsApi): what was sent is read back through
     * the recipients' GET messages and the places' GET place/{id}/posts.
     */
    @Test
    public void sendsAMessageToTickedProfessionalsAndAPostToTickedPlaces() throws Exception {
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        User ana = expert(mBackend.addUser("Ana", "Souza", "ana@mail.example", "x"), "São Paulo", "São Paulo");
        User bruno = expert(mBackend.addUser("Bruno", "Lima", "bruno@mail.example", "x"), "São Paulo", "São Paulo");
        User carla = expert(mBackend.addUser("Carla", "Reis", "carla@mail.example", "x"), "São Paulo", "São Paulo");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        PublishListFragment list = openCity(main, "São Paulo", "São Paulo");
        main.getSupportActionBar().getTabAt(0).select();
        waitForRows(list, 3);

        // Carla unticked and Bruno ticked twice: the message goes to Ana and Bruno, once each.
        tick(list, "Ana Souza", "Bruno Lima", "Carla Reis", "Carla Reis", "Bruno Lima", "Bruno Lima");
        send(main, "Audiência amanhã às 10h");
        for (User user : new User[] {ana, bruno}) {
            // Each recipient must have exactly one thread, with the text and the sender's full
            // name.
            JSONArray threads = new JSONObject(TestSupport.api(mBackend, user, "GET", "messages", null)).getJSONArray("threads");
            assertEquals(1, threads.length());
            assertEquals("Audiência amanhã às 10h", threads.getJSONObject(0).getString("content"));
            assertEquals("Maria Silva", threads.getJSONObject(0).getJSONObject("user").getString("full_name"));
        }
        assertEquals(0, new JSONObject(TestSupport.api(mBackend, carla, "GET", "messages", null)).getJSONArray("threads").length());
        // After a send nothing is ticked any more.
        TestSupport.content(main).getView().findViewById(R.id.btnpublicar).performClick();
        TestSupport.assertAlert("Seleciona as pessoas ou locais para enviar mensagem");

        main.getSupportActionBar().getTabAt(1).select();
        waitForRows(list, 4);
        // Fórum Hely Lopes Meirelles ticked, then unticked: no post goes to it.
        tick(list, "Fórum João Mendes Júnior", "Palácio da Justiça", "Fórum Hely Lopes Meirelles", "Fórum Hely Lopes Meirelles");
        send(main, "Pauta cheia hoje");
        // Places 1 and 2 must each hold the post and place 3 none; the posts are read as another
        // user.
        for (int place = 1; place <= 3; place++) {
            JSONArray posts = new JSONObject(TestSupport.api(mBackend, ana, "GET", "place/" + place + "/posts", null)).getJSONArray("posts");
            assertEquals(place < 3 ? 1 : 0, posts.length());
            if (place < 3) {
                assertEquals("Pauta cheia hoje", posts.getJSONObject(0).getJSONObject("post").getString("post"));
            }
        }
    }

    @Test
    public void statesCitiesAndListsLoadAgainAfterLeavingWhileLoading() throws Exception {
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        expert(mBackend.addUser("Ana", "Souza", "ana@mail.example", "x"), "São Paulo", "São Paulo");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TestSupport.leaveWhileLoading(mBackend, "states", () -> TestSupport.clickMenu(main, "menu.Publish"));
        PublishFragment publish = TestSupport.waitForContent(main, PublishFragment.class);
        Spinner state = (Spinner) publish.getView().findViewById(R.id.estado);
        Spinner city = (Spinner) publish.getView().findViewById(R.id.cidade);
        // After the states load the first state's cities load on their own, three of them here.
        TestSupport.waitFor("Acre's cities", () -> city.getAdapter() != null && city.getAdapter().getCount() == 3);
        assertEquals(27, state.getAdapter().getCount());

        // Index 24 of the 27 states must be São Paulo, whose four cities load again after the
        // broken request.
        TestSupport.leaveWhileLoading(mBackend, "cities", () -> state.setSelection(24));
        TestSupport.waitFor("São Paulo's cities", () -> city.getAdapter().getCount() == 4);
        // Confirming loads the chosen city's places through this path.
        TestSupport.leaveWhileLoading(mBackend, "cities/2501/places/",
                () -> publish.getView().findViewById(R.id.publish_confirm).performClick());
        PublishListFragment list = TestSupport.waitForContent(main, PublishListFragment.class);
        waitForRows(list, 4);
        main.getSupportActionBar().getTabAt(0).select();
        // Reloaded as a pull does (the reload menu item never shows: no setHasOptionsMenu).
        TestSupport.leaveWhileLoading(mBackend, "cities/2501/users/", () -> list.onRefreshStarted(list.getListView()));
        // The one professional with expertise in the city.
        waitForRows(list, 1);
    }

    @Test
    public void aFailedListLoadShowsTheError() throws Exception {
        mBackend.addUser("Maria", "Silva", "maria@mail.example", "segredo");
        MainActivity main = TestSupport.login("maria@mail.example", "segredo");
        TestSupport.clickMenu(main, "menu.Publish");
        PublishFragment publish = TestSupport.waitForContent(main, PublishFragment.class);
        pick((Spinner) publish.getView().findViewById(R.id.estado), "São Paulo");
        pick((Spinner) publish.getView().findViewById(R.id.cidade), "São Paulo");
        // With the backend stopped, the list load fails, and the error_connection alert must show.
        mBackend.stop();
        publish.getView().findViewById(R.id.publish_confirm).performClick();
        TestSupport.assertAlert(main.getString(R.string.error_connection));
    }

    // ---- helpers ----

    /** Clicks the check box of the shown rows with those labels, in turn. */
    private static void tick(PublishListFragment list, String... labels) {
        ListView view = (ListView) list.getView().findViewById(android.R.id.list);
        for (String label : labels) {
            // Only row views now laid out as children are searched, so only shown rows can be
            // ticked.
            for (int i = 0; i < view.getChildCount(); i++) {
                List<TextView> texts = new ArrayList<>();
                find((ViewGroup) view.getChildAt(i), TextView.class, texts);
                // A row's first TextView is its label.
                if (label.equals(texts.get(0).getText().toString())) {
                    List<CheckBox> boxes = new ArrayList<>();
                    find((ViewGroup) view.getChildAt(i), CheckBox.class, boxes);
                    // Every shown row whose label matches gets one click per time that label is
                    // given.
                    boxes.get(0).performClick();
                }
            }
        }
    }

    /** Publishes: the message dialog, its text, OK, then the sent alert. */
    private static void send(MainActivity main, String text) throws Exception {
        TestSupport.content(main).getView().findViewById(R.id.btnpublicar).performClick();
        // The dialog the publish button opens, where the message is typed.
        AlertDialog dialog = TestSupport.latestDialog();
        TestSupport.type(dialog, R.id.message, text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.assertAlert("Mensagem Enviada");
    }

    /** Gives the user an expertise city through PUT user, as the settings screen does. */
    private User expert(User user, String state, String city) throws Exception {
        // expertise_cities is a JSON array of [state, city] pairs; for São Paulo and Campinas it
        // sends [["São Paulo","Campinas"]], URL-encoded like the names.
        TestSupport.api(mBackend, user, "PUT", "user", "first_name=" + enc(user.firstName) + "&last_name=" + enc(user.lastName)
                + "&expertise_cities=" + enc(new JSONArray().put(new JSONArray().put(state).put(city)).toString()));
        return user;
    }

    private static String enc(String value) throws Exception {
        // UTF-8 form encoding, so accented names and JSON brackets reach the backend unchanged.
        return java.net.URLEncoder.encode(value, "UTF-8");
    }

    /** Opens Publish from the menu, picks the state and the city and confirms. */
    private PublishListFragment openCity(MainActivity main, String state, String city) throws Exception {
        TestSupport.clickMenu(main, "menu.Publish");
        PublishFragment publish = TestSupport.waitForContent(main, PublishFragment.class);
        pick((Spinner) publish.getView().findViewById(R.id.estado), state);
        pick((Spinner) publish.getView().findViewById(R.id.cidade), city);
        publish.getView().findViewById(R.id.publish_confirm).performClick();
        PublishListFragment list = TestSupport.waitForContent(main, PublishListFragment.class);
        // One row means the first list has loaded; callers wait for more rows themselves.
        waitForRows(list, 1);
        return list;
    }

    private static void pick(final Spinner spinner, final String item) throws Exception {
        // Polls until the spinner's adapter exists and holds the item, then selects the first
        // position whose toString matches.
        TestSupport.waitFor(item, () -> {
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                if (item.equals(spinner.getAdapter().getItem(i).toString())) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        });
    }

    private static void waitForRows(final PublishListFragment list, final int count) throws Exception {
        // At least count rows, not exactly, so a list that is still growing also passes.
        TestSupport.waitFor(count + " rows", () -> rows(list).size() >= count);
    }

    /** "label|caption" of each row the list shows. */
    private static List<String> rows(PublishListFragment list) {
        ListView view = (ListView) list.getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // A hidden list counts as no rows; rows come from the adapter, so rows not laid out also
        // count.
        for (int i = 0; view.getVisibility() == View.VISIBLE && i < view.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            find((ViewGroup) view.getAdapter().getView(i, null, view), TextView.class, texts);
            // Each row needs at least two TextViews: label, then caption.
            rows.add(texts.get(0).getText() + "|" + texts.get(1).getText());
        }
        return rows;
    }

    private static <T> void find(ViewGroup group, Class<T> type, List<T> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // CheckBox extends TextView, so it is left out when TextViews are sought; otherwise it
            // could take the label's or the caption's index. A matched view's children are not
            // searched.
            if (type.isInstance(child) && !(child instanceof CheckBox && type == TextView.class)) {
                found.add(type.cast(child));
            } else if (child instanceof ViewGroup) {
                find((ViewGroup) child, type, found);
            }
        }
    }
}
