/*
 * Lists places near the last location reported by the activity's location client and opens the
 * chosen place with a check-in flag set. A button under the list leads to a place search. A nested
 * AsyncTaskLoader sends the coordinates in an HTTP request, parses the places into ListItem rows
 * and delivers them to onLoadFinished. That method swaps the progress view for the list and builds
 * an adapter only when none is set. A refresh, from a pull or the reload item, rereads the
 * location, clears the adapter and restarts the loader so the new coordinates are used.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.adapters.ImageCaptionItemAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as its own pull-to-refresh listener, loader callback and scroll listener.
 */
public class CheckinFragment extends ListFragment
        implements PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<List<ListItem>>,
            AbsListView.OnScrollListener {

    /**
     * Passed weakly to each loader; it is null outside the onAttach to onDetach window, which
     * silences failure reports for a loader created then.
     */
    private Handler mHandler;

    /**
     * Pull to refresh
     */
    private PullToRefreshAttacher mPullToRefresh;

    /**
     * List state
     */
    private int mListPosition;
    /**
     * Top pixel offset of the first visible row, restored together with mListPosition through
     * setSelectionFromTop.
     */
    private int mListTop;

    /**
     * Location
     */
    private Location mLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the reload item.
        setHasOptionsMenu(true);

        // Restore if there is something to restore
        if (savedInstanceState != null) {
            // Written by onSaveInstanceState and applied in onLoadFinished after data arrives.
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A Handler built here binds to the main thread's Looper, so error reports run on the UI
        // thread; it keeps the activity only weakly.
        mHandler = new CheckinHandler(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases this strong reference, since loaders hold the handler only weakly.
        mHandler =  null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout supplies the button1 button, plus the progress_container and list views
        // toggled during loads.
        View v = inflater.inflate(R.layout.list_with_button, null);

        Button btn = (Button) v.findViewById(android.R.id.button1);
        btn.setBackgroundResource(R.drawable.btn_white);
        btn.setText(R.string.more_places);
        btn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getSupportActivity().getCurrentFocus();
                // Without a focused view there is no window token to hide the keyboard from.
                if (focus != null)
                    inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                // Navigate to find fragment
                MainActivity activity = (MainActivity) getSupportActivity();
                // A new FindPlaceFragment is created on each tap and handed to MainActivity for
                // navigation.
                activity.navigateTo(new FindPlaceFragment());
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getResources().getString(R.string.no_places_found));
        MainActivity activity = (MainActivity) getSupportActivity();
        activity.setTitle(getResources().getString(R.string.checkin));

        // Pull to refresh support
        mPullToRefresh = activity.getPullToRefreshAttacher();
        // A pull on this list calls onRefreshStarted, and onDestroyView detaches it again.
        mPullToRefresh.setRefreshableView(getListView(), this);

        // Restore or create location
        if (savedInstanceState != null) {
            // Only coordinates are kept in the saved state, so a bare Location is rebuilt from
            // them; if none were saved, getDouble yields 0 for both.
            mLocation = new Location("");
            mLocation.setLatitude(savedInstanceState.getDouble("latitude"));
            mLocation.setLongitude(savedInstanceState.getDouble("longitude"));
        } else {
            // Can return null, hence the fallback to 0,0 below.
            mLocation = activity.getLocationClient().getLastLocation();
            if (mLocation == null) {
                mLocation = new Location("");
                mLocation.setLatitude(0);
                // The fallback keeps mLocation non-null, which the loader needs to build its lat
                // and lon parameters.
                mLocation.setLongitude(0);
            }
        }

        // Disable scroll listener until the list is loaded
        getListView().setOnScrollListener(null);

        // Disable list for now
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        // The list stays hidden behind the progress view until onLoadFinished installs an adapter.
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);

        // Create loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Create the new fragment
        MainActivity activity = (MainActivity) getSupportActivity();
        Bundle args = new Bundle();
        PlaceFragment newFragment = new PlaceFragment();
        // The list row id is passed as placeId, with doCheckin set to true, for PlaceFragment.
        args.putLong("placeId", id);
        args.putBoolean("doCheckin", true);
        newFragment.setArguments(args);

        // Navigate to the place
        activity.navigateTo(newFragment);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        View v = getListView().getChildAt(0);
        // An empty list has no first child, so the offset defaults to 0. For example, row 3
        // scrolled up by 12 px is stored as position 3 and top -12.
        int top = (v == null) ? 0 : v.getTop();
        mListPosition = firstVisibleItem;
        mListTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        return;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // When there is no location, no coordinates are saved, and the restore in
        // onActivityCreated reads 0 for both.
        if (mLocation != null) {
            savedInstanceState.putDouble("latitude", mLocation.getLatitude());
            savedInstanceState.putDouble("longitude", mLocation.getLongitude());
        }
        savedInstanceState.putInt("listPosition", mListPosition);
        savedInstanceState.putInt("listTop", mListTop);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detach pull to refresh
        mPullToRefresh.setRefreshableView(null, null);
        // Leaves no adapter, so the next load result is installed on the new view instead of being
        // ignored.
        setListAdapter(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Reload
        MenuItem item = menu.add(Menu.NONE, 1, 20,
                getResources().getString(R.string.reload));
        item.setIcon(R.drawable.ic_refresh);
        // Id 1 is also looked up in onPrepareOptionsMenu to hide the item while the drawer is
        // open.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MainActivity activity = (MainActivity) getSupportActivity();
        boolean isDrawerOpen = activity.isDrawerOpen();
        menu.findItem(1).setVisible(!isDrawerOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shows the spinner by hand, because a menu tap skips the pull gesture, then runs the same
        // refresh as a pull.
        mPullToRefresh.setRefreshing(true);
        onRefreshStarted(getView());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Update location
        mLocation = ((MainActivity) getSupportActivity()).getLocationClient().getLastLocation();
        // Same fallback as in onActivityCreated, so the new loader has coordinates to send.
        if (mLocation == null) {
            mLocation = new Location("");
            mLocation.setLatitude(0);
            mLocation.setLongitude(0);
        }

        // Without this, onLoadFinished would ignore the new result, since it installs data only
        // when no adapter is set.
        setListAdapter(null);

        // Disable list for now
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        // The progress view replaces the list until onLoadFinished; restartLoader then builds a
        // new loader through onCreateLoader with the updated mLocation.
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);

        // Create loader
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
        // mLocation is read when the loader is created, so a changed location takes effect only
        // through restartLoader.
        return new CheckinLoader(getSupportApplication(), mHandler, mLocation);
    }

    @Override
    public void onLoadFinished(Loader<List<ListItem>> loader,
            List<ListItem> data) {
        // Results delivered while an adapter exists, such as cached data redelivered on a later
        // start, only stop the refresh indicator.
        if (getListAdapter() == null) {
            // Enable list
            getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
            getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
            // Rows show the place name and the city/state caption built by the loader.
            setListAdapter(new ImageCaptionItemAdapter(getSupportActivity(), data));

            // Restore scroll
            getListView().setSelectionFromTop(mListPosition, mListTop);

            // Enable scroll listener again
            getListView().setOnScrollListener(this);
        }
        // Runs on each delivery, so the indicator stops even when the result is ignored.
        mPullToRefresh.setRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<ListItem>> loader) {
        // Drops the adapter that wraps the list the loader is releasing.
        setListAdapter(null);
    }

    /**
     * Loader that retrieves the list of places nearby
     */
    protected static class CheckinLoader extends AsyncTaskLoader<List<ListItem>> {

        /**
         * Created for each request and used by onStopLoading to cancel it.
         */
        private OctopusApiClient mClient;
        /**
         * Cached result. It is null until a request starts or after a stop clears it, and a
         * non-null list is redelivered on start without another request.
         */
        List<ListItem> mData;
        /**
         * Coordinates are fixed at construction, so a new location needs a new loader.
         */
        private Location mLocation;
        /**
         * Weak, so the loader does not keep the fragment's handler, or its activity, alive.
         */
        WeakReference<Handler> mHandler;

        public CheckinLoader(Context context, Handler handler, Location location) {
            super(context);
            mLocation = location;
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // Allocated before the request so the success callback has a list to append to.
                mData = new ArrayList<ListItem>();

                // Setup arguments
                RequestParams params = new RequestParams();
                // Coordinates are sent as Double.toString strings; for example, the 0,0 fallback
                // sends lat=0.0 and lon=0.0.
                params.put("lat", ((Double) mLocation.getLatitude()).toString());
                params.put("lon", ((Double) mLocation.getLongitude()).toString());

                // Make the request
                mClient = new OctopusApiClient(getContext(), true, "checkin");
                // The call returns at once; data arrives through the callbacks below.
                mClient.get(getContext(), "http://ws.app.example/api/" +
                        "places/find_nearby", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Nothing is reported if the handler was already collected.
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            Bundle data = new Bundle();
                            // The body in the bundle and the Throwable in obj are the two pieces
                            // CheckinHandler reads.
                            data.putString("content", content);
                            Message handlerMsg = new Message();
                            handlerMsg.setData(data);
                            handlerMsg.obj = error;
                            handler.sendMessage(handlerMsg);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // If parsing fails part way, rows already added are kept and the rest are
                        // skipped; onFinish still delivers them.
                        try {
                            // The body is an object whose places array holds one entry per place.
                            JSONObject o = new JSONObject(response);
                            JSONArray jsonArray = o.getJSONArray("places");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Every row gets the same drawable, no thumbnail URL and no extra
                                // data. The caption joins city and state, so city A and state B
                                // give A/B.
                                mData.add(new ListItem(jsonObject.getLong("id"),
                                        R.drawable.tribunal, null,
                                        jsonObject.getString("name"), String.format("%s/%s",
                                        jsonObject.getString("city"),
                                        jsonObject.getString("state")),
                                        0, null));
                            }
                        } catch (Exception e) {
                            // Ignore malformed responses
                        }
                    }

                    @Override
                    public void onFinish() {
                        // While started, forceLoad passes the filled, partial or empty list
                        // through loadInBackground to onLoadFinished. Otherwise the cache is
                        // cleared so the next start fetches again.
                        if (isStarted()) forceLoad(); else mData = null;
                    }
                });
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels any request this client started, then any background load already queued.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Cancels outstanding work, then clears the cache so a restart begins a fresh request.
            onStopLoading();
            mData = null;
        }

        @Override
        public List<ListItem> loadInBackground() {
            // The network work already happened in onStartLoading; this only hands the filled list
            // to the delivery step.
            return mData;
        }
    }

    /**
     * Handles error messages sent by the loader
     */
    protected static class CheckinHandler extends Handler {

        /**
         * Weak, so queued messages do not keep the activity alive; they are dropped once it is
         * gone.
         */
        private WeakReference<Context> mContext;

        public CheckinHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                String content = msg.getData().getString("content");
                // Error display is delegated with the original Throwable and the response body.
                OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
            }
        }
    }
}
