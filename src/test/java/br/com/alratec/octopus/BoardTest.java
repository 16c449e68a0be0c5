package br.com.alratec.octopus;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.Place;
import br.com.alratec.octopus.backend.User;
import br.com.alratec.octopus.fragments.PlaceFragment;

import org.holoeverywhere.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    private Backend mBackend;
    private User mAna;
    private User mBeto;
    private Place mPlace;

    @Before
    public void setUp() {
        mBackend = Backend.start();
        mAna = mBackend.addUser("Ana", "Souza", "ana@mail.example", "segredo");
        mBeto = mBackend.addUser("Beto", "Lima", "beto@mail.example", "segredo");
        mPlace = mBackend.place(1);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void placeShowsHeaderAndBoardNewestFirstAndLoadsOlderPages() throws Exception {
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
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 11,
                list.getAdapter().getItemId(11)));
        assertEquals("Carregando…", ((TextView) list.getAdapter().getView(11, null, list)).getText().toString());
        waitForRows(list, 13);
        assertEquals("Post 2", text(list, 11, R.id.post_content));
        assertEquals("Post 1", text(list, 12, R.id.post_content));
    }

    /** Opens the place as the app's rows do and waits for its board of so many rows. */
    private ListView openPlace(MainActivity main, int rows) throws Exception {
        PlaceFragment fragment = new PlaceFragment();
        Bundle args = new Bundle();
        args.putLong("placeId", mPlace.id);
        fragment.setArguments(args);
        main.navigateTo(fragment);
        ListView list = (ListView) TestSupport.waitForContent(main, PlaceFragment.class).getListView();
        waitForRows(list, rows);
        return list;
    }

    private static void waitForRows(final ListView list, final int rows) throws Exception {
        TestSupport.waitFor(rows + " rows", () -> {
            ListAdapter adapter = list.getAdapter();
            return adapter != null && adapter.getCount() == rows;
        });
    }

    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
