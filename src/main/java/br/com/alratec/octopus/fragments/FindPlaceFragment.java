/*
 * Shows a list screen for browsing places, with three action-bar tabs (follows, populars, ranking)
 * and a search box. One nearby request, keyed by the device's last known location, fills all three
 * tab lists in FindPlaceLoader under MAIN_LOADER. onLoadFinished then picks one list by
 * mTabPosition. Typed or submitted queries travel as what-0 messages through
 * FindPlaceSearchHandler, which restarts SEARCH_LOADER with a FindPlaceSearchLoader. Failed
 * requests from either loader are posted to FindPlaceHandler, which passes them to
 * OctopusApiClient.handleErrors. The selected tab, scroll position and location are written to the
 * instance-state bundle and read back in onCreate and onActivityCreated.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.adapters.ImageCaptionCountItemAdapter;
import br.com.alratec.octopus.adapters.ImageCaptionItemAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * The fragment that provides a screen for the user to browse
 * for places.
 */
public class FindPlaceFragment extends ListFragment implements
    PullToRefreshAttacher.OnRefreshListener, ActionBar.TabListener,
    LoaderManager.LoaderCallbacks<HashMap<String, List<ListItem>>>,
    AbsListView.OnScrollListener {

    /**
     * Loader ids. onCreateLoader builds the nearby loader for MAIN_LOADER and the search loader
     * for any other id, and onLoadFinished uses getId to tell main data from search results.
     */
    public static final int MAIN_LOADER = 0;
    public static final int SEARCH_LOADER = 1;

    /**
     * Pull-to-refresh helper obtained from MainActivity. This fragment attaches its list in
     * onActivityCreated and detaches it in onDestroyView.
     */
    private PullToRefreshAttacher mPullToRefresh;
    /**
     * Coordinates sent with the nearby request. When there is no last fix it holds 0,0.
     * FindPlaceLoader keeps the object it was built with, so a new value only reaches the request
     * through a new loader.
     */
    private Location mLocation;
    /**
     * Selected tab index: 0 shows "follows", 1 shows "populars" and 2 shows "ranking" in
     * onLoadFinished.
     */
    private int mTabPosition = 0;
    /**
     * First visible row and its pixel offset, recorded by onScroll and reapplied with
     * setSelectionFromTop after the main adapter is set.
     */
    private int mListPosition;
    private int mListTop;
    /**
     * Error handler given to each loader. It is created in onAttach with the activity and cleared
     * in onDetach; loaders hold it only weakly.
     */
    private Handler mHandler;
    /**
     * Debounce handler for search queries. It lives from onActivityCreated to onDestroyView.
     */
    private Handler mSearchHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // The location is restored separately in onActivityCreated, where the list view and
            // location client are available.
            mTabPosition = savedInstanceState.getInt("tabSelected");
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created here, before onActivityCreated selects a tab and thereby creates MAIN_LOADER, so
        // the loader receives a non-null handler.
        mHandler = new FindPlaceHandler(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain android.R.id.list, R.id.progress_container and
        // android.R.id.button1, because code throughout this class finds them by id.
        View v = inflater.inflate(R.layout.list_with_button, null);

        // feedback button
        Button btn = (Button) v.findViewById(android.R.id.button1);
        btn.setBackgroundResource(R.drawable.btn_white);
        btn.setText(R.string.suggest_new_place);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close keyboard
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard can only be hidden through a window token, so it is hidden only
                // when some view has focus.
                View focus = getSupportActivity().getCurrentFocus();
                if (focus != null)
                    imm.hideSoftInputFromWindow(focus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // The cast assumes the host activity is MainActivity, which owns navigation, the
                // drawer, pull-to-refresh and the location client.
                MainActivity activity = (MainActivity) getSupportActivity();

                FeedbackFragment feedbackFragment = new FeedbackFragment();
                activity.navigateTo(feedbackFragment);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity) getSupportActivity();

        activity.setTitle(getResources().getString(R.string.find_place));

        setEmptyText(getResources().getString(R.string.no_places_found));

        // Created with the view and emptied in onDestroyView, so a pending query cannot restart a
        // loader after the view is gone.
        mSearchHandler = new FindPlaceSearchHandler(this);

        mPullToRefresh = activity.getPullToRefreshAttacher();
        mPullToRefresh.setRefreshableView(getListView(), this);
        // No scroll listener until main data is shown. Attaching one to the empty list would fire
        // onScroll with row 0 and overwrite the restored mListPosition; onLoadFinished attaches it
        // after the position is restored.
        getListView().setOnScrollListener(null);

        if (savedInstanceState != null) {
            // Only the saved coordinates are rebuilt; other Location fields are not restored.
            mLocation = new Location("");
            mLocation.setLatitude(savedInstanceState.getDouble("latitude"));
            mLocation.setLongitude(savedInstanceState.getDouble("longitude"));
        } else {
            // With no saved bundle, a location already held by this instance, for example when the
            // view is rebuilt from the back stack, is kept rather than refetched.
            if (mLocation == null) {
                mLocation = activity.getLocationClient().getLastLocation();

                if (mLocation == null) {
                    mLocation = new Location("");
                    // Falls back to 0,0 so the nearby request still has coordinates to send.
                    mLocation.setLatitude(0D);
                    mLocation.setLongitude(0D);
                }
            }
        }

        // Adding the first tab to an empty bar selects it and calls onTabSelected, which sets
        // mTabPosition to 0. Example: a saved tab 2 becomes 0 during addTab, and the cached 2 is
        // reapplied below.
        int position = mTabPosition; // we cache the last selected position as
                                     // the actionbar tabs are being restored
        ActionBar ab = getSupportActionBar();

        // Clears tabs left from an earlier view, so a recreated view does not show six tabs.
        ab.removeAllTabs();
        ab.addTab(ab.newTab()
            .setText(getResources().getString(R.string.follow))
            .setTabListener(this));
        ab.addTab(ab.newTab()
            .setText(getResources().getString(R.string.populars))
            .setTabListener(this));
        ab.addTab(ab.newTab()
            .setText(getResources().getString(R.string.ranking))
            .setTabListener(this));
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Selecting the restored tab fires onTabSelected, which records the position and calls
        // initLoader. If the position is 0, that tab is already selected and only the empty
        // onTabReselected runs.
        ab.setSelectedNavigationItem(position);
    }

    @Override
    public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The first child's top is its pixel offset and is 0 on an empty list. Example: row 5
        // scrolled 20 px up records position 5, top -20.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        mListPosition = firstVisibleItem;
        mListTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Coordinates are saved only when present. On restore, missing keys read as 0.0 through
        // getDouble, giving 0,0.
        if (mLocation != null) {
            savedInstanceState.putDouble("latitude", mLocation.getLatitude());
            savedInstanceState.putDouble("longitude", mLocation.getLongitude());
        }

        savedInstanceState.putInt("tabSelected", mTabPosition);
        savedInstanceState.putInt("listPosition", mListPosition);
        savedInstanceState.putInt("listTop", mListTop);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the shared pull-to-refresh helper's hold on this fragment's destroyed list.
        mPullToRefresh.setRefreshableView(null, null);

        setListAdapter(null);

        // Drops a typed query still waiting out its 1-second delay.
        mSearchHandler.removeMessages(0);
        mSearchHandler = null;

        ActionBar ab = getSupportActionBar();

        // The tabs belong to this screen. Removing them and returning to standard mode leaves a
        // plain action bar for the next fragment.
        ab.removeAllTabs();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 1 (reload) and id 2 (search) are looked up by id in onPrepareOptionsMenu. Order
        // 20 puts reload after search.
        menu.add(
            0,
            1,
            20,
            getResources().getString(R.string.reload))
            .setIcon(R.drawable.ic_refresh)
            .setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The action bar's themed context makes the search view match the bar's style.
        SearchView searchView = new SearchView(getSupportActivity().getSupportActionBar().getThemedContext());
        searchView.setIconifiedByDefault(true);

        menu.add(
            0,
            2,
            10,
            getResources().getString(R.string.search))
            .setIcon(android.R.drawable.ic_menu_search)
            .setActionView(searchView)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored. A submit replaces any delayed query with an
                // immediate one, so only the submitted text is searched.
                if (query != null && !query.equals("")) {
                    // close keyboard
                    InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getSupportActivity().getCurrentFocus();
                    if (focus != null)
                        imm.hideSoftInputFromWindow(focus.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    // show a progress bar while the search is performed
                    setListAdapter(null);
                    // Hiding the list behind the progress bar lasts until onLoadFinished shows the
                    // list again.
                    getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
                    getView().findViewById(android.R.id.list).setVisibility(View.GONE);

                    // FindPlaceSearchHandler reads the query from obj. Id 0 lets removeMessages
                    // cancel an earlier pending query.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = query;
                    mSearchHandler.removeMessages(0);
                    mSearchHandler.sendMessage(msg);
                }

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text sends nothing; the close listener is what brings back the tab
                // lists.
                if (newText != null && !newText.equals("")) {
                    // show a progress bar while the search is performed
                    setListAdapter(null);
                    getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
                    getView().findViewById(android.R.id.list).setVisibility(View.GONE);

                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = newText;
                    mSearchHandler.removeMessages(0);
                    // Each keystroke cancels the previous pending message. Example: "a", "ab",
                    // "abc" typed 300 ms apart leaves only "abc", sent 1 s after the last key.
                    mSearchHandler.sendMessageDelayed(msg, 1000); // 1sec delay for queries on change
                }

                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Brings back the main data of the existing MAIN_LOADER when the search closes,
                // without a new request; a search still waiting is dropped.
                mSearchHandler.removeMessages(0);
                // The adapter is cleared first because onLoadFinished only builds a main-list
                // adapter when none is set. Cached data redelivered by initLoader then repopulates
                // the current tab.
                setListAdapter(null);
                getLoaderManager().initLoader(MAIN_LOADER, null, FindPlaceFragment.this);
                return false;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MainActivity activity = (MainActivity) getSupportActivity();
        // Both actions are hidden while the navigation drawer is open.
        boolean isDrawerOpen = activity.isDrawerOpen();

        menu.findItem(1).setVisible(!isDrawerOpen);
        menu.findItem(2).setVisible(!isDrawerOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shows the refresh indicator as a pull would, then takes the same reload path.
        // onLoadFinished ends the indicator.
        mPullToRefresh.setRefreshing(true);
        onRefreshStarted(getView());
        return true;
    }

    @Override
    public void onRefreshStarted(View view) {
        // get the last location
        mLocation = ((MainActivity) getSupportActivity()).getLocationClient().getLastLocation();

        if (mLocation == null) {
            mLocation = new Location("");
            mLocation.setLatitude(0D);
            mLocation.setLongitude(0D);
        }

        // show a progress bar and reload
        setListAdapter(null);
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);

        // restartLoader discards the old loader and its cached map, so a new FindPlaceLoader with
        // the current mLocation fetches again. initLoader would only redeliver the cache.
        getLoaderManager().restartLoader(MAIN_LOADER, null, FindPlaceFragment.this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // close keyboard
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getSupportActivity().getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        MainActivity activity = (MainActivity) getSupportActivity();

        Bundle bundle = new Bundle();
        PlaceFragment placeFragment = new PlaceFragment();
        // The adapter's row id is handed to PlaceFragment as "placeId".
        bundle.putLong("placeId", id);
        placeFragment.setArguments(bundle);
        activity.navigateTo(placeFragment);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The position decides which list onLoadFinished shows.
        mTabPosition = tab.getPosition();

        // show a progress bar and reload
        setListAdapter(null);
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);

        // initLoader, not restart: one nearby response holds all three lists. Example: switching
        // from follows to ranking redelivers the cached map, and onLoadFinished builds the ranking
        // adapter. During a first load it only waits for that load.
        getLoaderManager().initLoader(MAIN_LOADER, null, this);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    /**
     * Creates the loader used to request the data
     */
    public Loader<HashMap<String, List<ListItem>>> onCreateLoader(int id, Bundle bundle) {
        // The main loader captures mHandler and mLocation at creation. The search loader reads
        // "query" from args, which FindPlaceSearchHandler supplies.
        if (id == MAIN_LOADER) {
            return new FindPlaceLoader(
                getSupportApplication(),
                mHandler,
                mLocation);
        } else {
            return new FindPlaceSearchLoader(
                getSupportApplication(),
                mHandler,
                bundle.getString("query"));
        }
    }

    /**
     * Sets the retrieved data on the adapter.
     */
    public void onLoadFinished(
        Loader<HashMap<String, List<ListItem>>> loader,
        HashMap<String, List<ListItem>> data) {

        // hide the progress bar and then display the result list
        getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
        // The list is shown again for both main and search results.
        getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);

        if (loader.getId() == MAIN_LOADER) {
            // Main data is applied only when the list was cleared, as every path wanting it does
            // first. A redelivery while search results are showing leaves them in place.
            if (getListAdapter() == null) {
                // The follows tab uses the count adapter, because only follow items carry a
                // non-zero activities_count.
                switch (mTabPosition) {
                case 0:
                    setListAdapter(
                        new ImageCaptionCountItemAdapter(
                            getSupportActivity(),
                            data.get("follows")));
                    break;
                case 1:
                    setListAdapter(
                        new ImageCaptionItemAdapter(
                            getSupportActivity(),
                            data.get("populars")));
                    break;
                case 2:
                    setListAdapter(
                        new ImageCaptionItemAdapter(
                            getSupportActivity(),
                            data.get("ranking")));
                    break;
                }
                // The scroll position is restored before the listener is attached, so onScroll
                // then records the restored values instead of row 0.
                getListView().setSelectionFromTop(mListPosition, mListTop);
                getListView().setOnScrollListener(this);
            }

            // The refresh indicator ends on every main delivery, whether or not the list was
            // rebuilt.
            mPullToRefresh.setRefreshComplete();
        } else { //search results
            // Search results always replace the current list, with no adapter check.
            setListAdapter(
                new ImageCaptionItemAdapter(
                    getSupportActivity(),
                    data.get("results")));
        }
    }

    @Override
    public void onLoaderReset(Loader<HashMap<String, List<ListItem>>> loader) {
        // The lists belong to the loader's map, so the adapter is dropped when that data is
        // discarded.
        setListAdapter(null);
    }

    /**
     * Makes one asynchronous HTTP request per start when nothing is cached, fills three lists from
     * it, then calls forceLoad so that loadInBackground hands the filled map to the fragment. The
     * map is cached until reset.
     */
    protected static class FindPlaceLoader extends AsyncTaskLoader<HashMap<String, List<ListItem>>> {

        /**
         * Map keyed "follows", "populars" and "ranking". Lists are filled by onSuccess on the HTTP
         * callback and read by loadInBackground.
         */
        HashMap<String, List<ListItem>> mData;
        private OctopusApiClient mClient;
        private Location mLocation;
        /**
         * Weak, so a detached fragment's handler and its activity are not kept alive by a loader.
         */
        WeakReference<Handler> mHandler;

        public FindPlaceLoader(Context context, Handler handler, Location location) {
            super(context);

            mLocation = location;
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            // A cached map is redelivered without a request, for example when initLoader is called
            // on a tab switch.
            if (mData != null) {
                // Use the cached result
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // Has something interesting in the configuration changed, or
                // is it the first load?
                mData = new HashMap<String, List<ListItem>>();
                // All three lists exist before the request, so a failed or partly parsed response
                // still delivers every key, each with a possibly empty list.
                mData.put("follows", new ArrayList<ListItem>());
                mData.put("populars", new ArrayList<ListItem>());
                mData.put("ranking", new ArrayList<ListItem>());

                // A new client is made per request; onStopLoading cancels through it.
                mClient = new OctopusApiClient(getContext(), true, "findPlace");
                RequestParams params = new RequestParams();
                // Coordinates go as decimal strings, for example -23.5 becomes "-23.5".
                params.put("lat", Double.valueOf(mLocation.getLatitude()).toString());
                params.put("lon", Double.valueOf(mLocation.getLongitude()).toString());
                mClient.get(
                    getContext(),
                    "https://ws.service.example/api/places/find_nearby/complementary_info",
                    params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable e, String content) {
                            // If the handler was collected after detach, the failure is not
                            // reported.
                            Handler handler = mHandler.get();
                            if (handler != null) {
                                Bundle bundle = new Bundle();
                                // The response body goes in the bundle and the throwable in obj;
                                // FindPlaceHandler reads both.
                                bundle.putString("content", content);

                                Message msg = new Message();
                                msg.setData(bundle);
                                msg.obj = e;

                                handler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, String response) {
                            try {
                                // Sections are parsed in the order most_visited, rank, follow, and
                                // the first exception skips the rest. Example: a missing "rank"
                                // array keeps populars filled and leaves ranking and follows
                                // empty.
                                JSONArray places =
                                    new JSONObject(response).getJSONArray("most_visited");
                                if (places != null) {
                                    List<ListItem> list = mData.get("populars");
                                    for (int i = 0; i < places.length(); i++) {
                                        JSONObject place = places.getJSONObject(i);
                                        // Each item holds the place id, a fixed drawable, the
                                        // name, a "city/state" caption and a count of 0. Example:
                                        // city Campinas, state SP gives "Campinas/SP".
                                        list.add(
                                            new ListItem(
                                                place.getJSONObject("most_visited").getJSONObject("place").getLong("id"),
                                                R.drawable.tribunal,
                                                null,
                                                place.getJSONObject("most_visited").getJSONObject("place").getString("name"),
                                                String.format(
                                                    "%s/%s",
                                                    place.getJSONObject("most_visited").getJSONObject("place").getString("city"),
                                                    place.getJSONObject("most_visited").getJSONObject("place").getString("state")),
                                                0,
                                                null));
                                    }
                                }

                                places =
                                    new JSONObject(response).getJSONArray("rank");

                                if (places != null) {
                                    List<ListItem> list = mData.get("ranking");
                                    for (int i = 0; i < places.length(); i++) {
                                        JSONObject place = places.getJSONObject(i);
                                        // Rank entries nest the place under "rank" the same way
                                        // most_visited entries do.
                                        list.add(
                                            new ListItem(
                                                place.getJSONObject("rank").getJSONObject("place").getLong("id"),
                                                R.drawable.tribunal,
                                                null,
                                                place.getJSONObject("rank").getJSONObject("place").getString("name"),
                                                String.format(
                                                    "%s/%s",
                                                    place.getJSONObject("rank").getJSONObject("place").getString("city"),
                                                    place.getJSONObject("rank").getJSONObject("place").getString("state")),
                                                0,
                                                null));
                                    }
                                }

                                places =
                                    new JSONObject(response).getJSONArray("follow");
                                Log.d("FindPlaceFragment", "follow: " + places.toString());

                                if (places != null) {
                                    List<ListItem> list = mData.get("follows");
                                    for (int i = 0; i < places.length(); i++) {
                                        JSONObject place = places.getJSONObject(i);

                                        // Follow entries hold the place fields directly under
                                        // "follow" and carry activities_count, which the follows
                                        // tab's count adapter displays.
                                        list.add(
                                            new ListItem(
                                                place.getJSONObject("follow").getLong("id"),
                                                R.drawable.tribunal,
                                                null,
                                                place.getJSONObject("follow").getString("name"),
                                                String.format(
                                                    "%s/%s",
                                                    place.getJSONObject("follow").getString("city"),
                                                    place.getJSONObject("follow").getString("state")),
                                                place.getJSONObject("follow").getInt("activities_count"),
                                                null));
                                    }
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }

                        @Override
                        public void onFinish() {
                            // The request is asynchronous, so the loader's own background step
                            // only starts once the response has been handled. forceLoad runs
                            // loadInBackground, which hands over whatever onSuccess put in mData.
                            // Because onFinish also follows a failure, a failed request still
                            // delivers a map with empty lists. A request that a stop cancelled
                            // leaves no cache, so the next start fetches again.
                            if (isStarted()) forceLoad(); else mData = null;
                        }
                    });
            }
        }

        /**
         * Cancels the in-flight request with interruption, and any background load. onFinish then
         * sees the loader stopped and clears the cache.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Clearing the cache makes the next start fetch again.
            mData = null;
        }

        /**
         * Does no work of its own. It runs only after onFinish calls forceLoad, and returns the
         * map filled on the HTTP callback.
         */
        @Override
        public HashMap<String, List<ListItem>> loadInBackground() {
            return mData;
        }
    }

    /**
     * Same cache-then-fetch lifecycle as FindPlaceLoader, for a text query whose matches go into
     * one "results" list.
     */
    protected static class FindPlaceSearchLoader
        extends AsyncTaskLoader<HashMap<String, List<ListItem>>> {

        HashMap<String, List<ListItem>> mData;
        private OctopusApiClient mClient;
        private String mQuery;
        WeakReference<Handler> mHandler;

        public FindPlaceSearchLoader(Context context, Handler handler, String query) {
            super(context);

            mHandler = new WeakReference<Handler>(handler);
            mQuery = query;
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // Use the cached result
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // Has something interesting in the configuration changed, or
                // is it the first load?
                mData = new HashMap<String, List<ListItem>>();
                mData.put("results", new ArrayList<ListItem>());

                // The client is created before the length check, so onStopLoading has a client
                // even when no request is made.
                mClient = new OctopusApiClient(getContext(), true, "findPlace");

                // Queries under two characters get an empty result without a request. Example: "a"
                // shows the no-places-found text.
                if (mQuery.length() < 2) {
                    deliverResult(mData);
                    return;
                }

                RequestParams params = new RequestParams();
                // The query is sent unchanged as the "search" parameter.
                params.put("search", mQuery);
                mClient.get(
                    getContext(),
                    "https://ws.service.example/api/places/find",
                    params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable e, String content) {
                            Handler handler = mHandler.get();
                            if (handler != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("content", content);

                                Message msg = new Message();
                                msg.setData(bundle);
                                msg.obj = e;

                                handler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, String response) {
                            try {
                                // Search results are flat place objects in a "places" array. A
                                // parse error keeps the items added so far.
                                JSONArray places =
                                    new JSONObject(response).getJSONArray("places");

                                if (places != null) {
                                    List<ListItem> list = mData.get("results");
                                    for (int i = 0; i < places.length(); i++) {
                                        JSONObject place = places.getJSONObject(i);

                                        list.add(
                                            new ListItem(
                                                place.getLong("id"),
                                                R.drawable.tribunal,
                                                null,
                                                place.getString("name"),
                                                String.format(
                                                    "%s/%s",
                                                    place.getString("city"),
                                                    place.getString("state")),
                                                0,
                                                null));
                                    }
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }

                        @Override
                        public void onFinish() {
                            // As in FindPlaceLoader: deliver through forceLoad if still started,
                            // otherwise drop the cache so the next start fetches again.
                            if (isStarted()) forceLoad(); else mData = null;
                        }
                    });
            }
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Clearing the cache makes the next start fetch again.
            mData = null;
        }

        @Override
        public HashMap<String, List<ListItem>> loadInBackground() {
            return mData;
        }
    }

    /**
     * Turns a query message into a "query" argument and restarts SEARCH_LOADER, discarding the
     * previous search. The fragment is held weakly, so a pending message does nothing once it is
     * collected.
     */
    protected static class FindPlaceSearchHandler extends Handler {

        private WeakReference<Fragment> mFragment;

        public FindPlaceSearchHandler(Fragment fragment) {
            mFragment = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Fragment fragment = mFragment.get();
            if (fragment != null) {
                Bundle args = new Bundle();
                args.putString("query", (String) msg.obj);
                // The cast needs the fragment to implement the loader callbacks, which
                // FindPlaceFragment does.
                fragment.getLoaderManager().restartLoader(SEARCH_LOADER, args, (LoaderManager.LoaderCallbacks<HashMap<String, List<ListItem>>>) fragment);
            }
        }
    }

    /**
     * Created in onAttach on the main thread, so errors posted from HTTP callbacks are handled
     * there with the activity as context.
     */
    protected static class FindPlaceHandler extends Handler {

        private WeakReference<Context> mContext;

        public FindPlaceHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                String content = msg.getData().getString("content");
                // Reads the two parts the loaders' onFailure packed: the throwable from obj and
                // the response body under "content".
                OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
            }
        }
    }
}
