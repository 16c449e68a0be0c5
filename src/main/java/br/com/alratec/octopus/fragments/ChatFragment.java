/*
 * Shows friends in a filterable list, with a score and a presence status on each row, and opens a
 * message thread for the tapped friend. A nested AsyncTaskLoader fetches the friends over HTTP,
 * parses them into ListItem rows and hands them to onLoadFinished, which builds an adapter only
 * when none is set. Refresh therefore clears the adapter before restarting the loader. HTTP
 * failures travel from the loader to a Handler made in onAttach, which reports them through
 * OctopusApiClient. Scroll position is tracked by onScroll, saved in the instance state and
 * reapplied once a new adapter is in place.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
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
import com.actionbarsherlock.widget.SearchView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as its own pull-to-refresh listener, loader callback and scroll listener, so all three are
 * wired to this one instance.
 */
public class ChatFragment extends ListFragment
        implements PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<List<ListItem>>,
            AbsListView.OnScrollListener {

    /**
     * Passed weakly to each new loader. It is set only between onAttach and onDetach, so a loader
     * created outside that window gets a reference to null and drops its failure reports.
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
     * Pixel offset of the first visible row's top edge, paired with mListPosition so the exact
     * scroll position can be restored, not just the row.
     */
    private int mListTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and can add the reload and search items.
        setHasOptionsMenu(true);

        // Restore if there is something to restore
        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState, and the values are applied
            // later by onLoadFinished once the list has rows.
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is MainActivity, which also supplies the pull-to-refresh
        // attacher, the drawer state and the navigation used below.
        MainActivity activity = (MainActivity) getSupportActivity();
        activity.setTitle(getResources().getString(R.string.chat));
        setEmptyText(getResources().getString(R.string.no_results_found));

        // Pull to refresh support
        mPullToRefresh = activity.getPullToRefreshAttacher();
        // A pull on this list now calls onRefreshStarted, and onDestroyView detaches it again.
        mPullToRefresh.setRefreshableView(getListView(), this);

        // Disable scroll listener until the list is loaded
        getListView().setOnScrollListener(null);

        // Create loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The no-argument Handler constructor binds to the current thread's Looper, the main
        // thread here, so failures are reported on the UI thread. The handler keeps the activity
        // only weakly.
        mHandler = new ChatHandler(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the strong reference held here, since loaders hold the handler only weakly.
        mHandler =  null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // The offset is read from the first child view rather than inferred from firstVisibleItem.
        // For example, item 5 scrolled up by 30 px is stored as 5 and -30 and comes back through
        // setSelectionFromTop(5, -30).
        View v = getListView().getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        int top = (v == null) ? 0 : v.getTop();
        mListPosition = firstVisibleItem;
        mListTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the position reported by onScroll is needed, so scroll state changes are ignored.
        return;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the last values onScroll recorded; while the listener is detached during a load,
        // they keep their earlier values.
        savedInstanceState.putInt("listPosition", mListPosition);
        savedInstanceState.putInt("listTop", mListTop);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detach pull to refresh
        mPullToRefresh.setRefreshableView(null, null);
        // Without an adapter, the next onLoadFinished builds a fresh one for the new view instead
        // of skipping the result.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Hide keyboard
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getSupportActivity().getCurrentFocus();
        // With no focused view there is no window token, so there is no keyboard to hide.
        if (focus != null)
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Create the new fragment
        MainActivity activity = (MainActivity) getSupportActivity();
        MessageThreadFragment newFragment = new MessageThreadFragment();
        Bundle args = new Bundle();
        // The row id reported by the list is forwarded under the userId key for
        // MessageThreadFragment.
        args.putLong("userId", id);
        newFragment.setArguments(args);

        // Navigate to the message thread
        activity.navigateTo(newFragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Reload
        MenuItem item = menu.add(Menu.NONE, 1, 20,
                getResources().getString(R.string.reload));
        // Item id 1 is the reload action matched in onOptionsItemSelected and
        // onPrepareOptionsMenu. Order 20 places it after search, which uses 10.
        item.setIcon(R.drawable.ic_refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Search
        SearchView searchView = new SearchView(getSupportActivity()
                .getSupportActionBar().getThemedContext());
        // Themed from the action bar context so the view matches the bar; starting iconified shows
        // only the search icon until it is tapped.
        searchView.setIconifiedByDefault(true);

        // Id 2 lets onPrepareOptionsMenu hide search while the drawer is open.
        item = menu.add(Menu.NONE, 2, 10,
                getResources().getString(R.string.search));
        item.setIcon(android.R.drawable.ic_menu_search)
                .setActionView(searchView)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // When user is searching
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hide keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getSupportActivity().getCurrentFocus();
                if (focus != null)
                    inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Returning false lets the SearchView run its default submit handling after the
                // keyboard is hidden.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter list
                ArrayAdapter<ListItem> adapter =
                        (ArrayAdapter<ListItem>) getListAdapter();
                // The adapter is null while a load or refresh is under way, so typing at that time
                // filters nothing.
                if (adapter != null) {
                    // The adapter's own Filter narrows the rows to those matching the typed text.
                    adapter.getFilter().filter(newText);
                }
                return false;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MainActivity activity = (MainActivity) getSupportActivity();
        // Both actions are hidden while the navigation drawer is open and shown again the next
        // time the menu is prepared.
        boolean isDrawerOpen = activity.isDrawerOpen();
        menu.findItem(1).setVisible(!isDrawerOpen);
        menu.findItem(2).setVisible(!isDrawerOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Shows the indicator by hand, because a menu tap skips the pull gesture that normally
            // turns it on.
            mPullToRefresh.setRefreshing(true);
            // Reuses the pull-to-refresh path, so both triggers reload the same way.
            onRefreshStarted(getView());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Clearing the adapter first is what lets onLoadFinished install the new data, since it
        // ignores results while an adapter is set.
        setListAdapter(null);
        // restartLoader discards the current loader and creates a new one through onCreateLoader;
        // its empty cache forces a fresh request.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
        // The application context outlives the fragment, and whatever mHandler holds at this
        // moment is what the loader keeps.
        return new ChatLoader(getSupportApplication(), mHandler);
    }

    @Override
    public void onLoadFinished(Loader<List<ListItem>> loader,
            List<ListItem> data) {
        // Results that arrive while an adapter is already set, such as cached data redelivered
        // when the loader starts again, are ignored; only the refresh indicator is cleared.
        if (getListAdapter() == null) {
            ImageCaptionItemAdapter adapter = new ImageCaptionItemAdapter(
                    getSupportActivity(), data) {
                // Extends the shared adapter to fill the score and status views that the
                // user_snippet layout adds.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    ListItem item = getItem(position);
                    // extra is the two-element array built by the loader: index 0 holds the status
                    // code and index 1 the score.
                    Object[] extra = (Object[]) item.getExtra();
                    Integer score = (Integer) extra[1];

                    TextView scoreView = (TextView) v.findViewById(R.id.score);
                    scoreView.setTextColor(getResources().getColor(R.color.dark_blue));
                    // score both chooses the plural form and is the number inserted into it.
                    scoreView.setText(getResources().getQuantityString(
                            R.plurals.score, score, score));

                    TextView statusView = (TextView) v.findViewById(R.id.status);
                    Integer status = (Integer) extra[0];
                    // Status 0 means the friend is at no place, so the text is left empty. The
                    // loader only produces 0, 1 or 2, so 2 is shown as visitante.
                    if (status > 0) {
                        String message = "visitante";
                        if (status == 1) {
                            message = "in loco";
                        }
                        statusView.setText(message);
                    } else {
                        // Clearing matters because rows are recycled and would otherwise keep the
                        // status of an earlier friend.
                        statusView.setText("");
                    }
                    return v;
                }
            };
            // Rows inflate user_snippet, which contains the score and status views looked up in
            // getView.
            adapter.setLayoutId(R.layout.user_snippet);
            setListAdapter(adapter);

            // Restore scroll
            getListView().setSelectionFromTop(mListPosition, mListTop);

            // Enable scroll listener again
            getListView().setOnScrollListener(this);
        }
        // Runs on every delivery, including ignored ones, so the indicator stops after each load.
        mPullToRefresh.setRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<ListItem>> loader) {
        // Drops the adapter that wraps the loader's list, so the view stops showing data the
        // loader is releasing.
        setListAdapter(null);
    }

    /**
     * Loader that retrieves the list of friends and statuses
     */
    protected static class ChatLoader extends AsyncTaskLoader<List<ListItem>> {

        /**
         * Created for each request in onStartLoading and used by onStopLoading to cancel what it
         * started.
         */
        private OctopusApiClient mClient;
        /**
         * Cached result. The HTTP callback fills this list and loadInBackground returns it. A
         * non-null value is redelivered on the next start without a new request, and null makes
         * the next start fetch again.
         */
        List<ListItem> mData;
        /**
         * Weak, so a loader kept by the LoaderManager does not keep the fragment's handler, or the
         * activity behind it, alive.
         */
        WeakReference<Handler> mHandler;

        public ChatLoader(Context context, Handler handler) {
            super(context);
            this.mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // Cached data from a finished request goes straight back to the callbacks.
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // Allocated before the request so the success callback has a list to append to.
                mData = new ArrayList<ListItem>();

                // Make the request
                mClient = new OctopusApiClient(getContext(), true, "chat");
                // The call returns at once; results come back through the callbacks below, and
                // nothing is delivered from this method.
                mClient.get(getContext(), "http://ws.app.example/api/user/friends",
                        new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // If parsing fails part way, rows already added are kept and the rest of
                        // the array is skipped; onFinish still delivers what was collected.
                        try {
                            // The body is expected to be a JSON array with one object per friend.
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String placeName = jsonObject.getString("place_name");
                                Integer status = 0;
                                // A JSON null comes back from getString as the text null; both
                                // forms mean the friend is at no place, which gives status 0.
                                if (placeName == null || placeName.equals("null")) {
                                    placeName = "";
                                    status = 0;
                                } else {
                                    String statusName = jsonObject.getString("status");
                                    // Any status other than inloco becomes 2; for example, a
                                    // friend at a place with another status value is later shown
                                    // as visitante.
                                    if (statusName.equals("inloco")) {
                                        status = 1;
                                    } else {
                                        status = 2;
                                    }
                                }
                                // extra packs status and score in the order getView reads them
                                // back.
                                mData.add(new ListItem(jsonObject.getLong("id"),
                                        R.drawable.thumb_placeholder,
                                        jsonObject.getString("thumb_url"),
                                        jsonObject.getString("full_name"),
                                        placeName, 0, new Object[]{status, jsonObject.getInt("score")}));
                            }
                        } catch (Exception e) {
                            // Ignore malformed responses
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // The handler may already have been collected after the fragment detached,
                        // in which case the failure is dropped.
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            Bundle data = new Bundle();
                            // The response body travels in the bundle and the Throwable in obj,
                            // the two pieces ChatHandler reads.
                            data.putString("content", content);
                            Message handlerMsg = new Message();
                            handlerMsg.setData(data);
                            handlerMsg.obj = error;
                            handler.sendMessage(handlerMsg);
                        }
                    }

                    // While the loader is still started, forceLoad runs loadInBackground. That
                    // passes the filled list, or an empty one after a failure, to onLoadFinished.
                    @Override
                    public void onFinish() {
                        // A request that a stop cancelled leaves no cache, so the next start fetches again
                        if (isStarted()) forceLoad(); else mData = null;
                    }
                });
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels any HTTP request this client started, then any background load already
            // queued by forceLoad.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Outstanding work is cancelled before the cache is cleared, so a later start begins a
            // fresh request.
            onStopLoading();
            mData = null;
        }

        @Override
        public List<ListItem> loadInBackground() {
            // Runs on a background thread but only returns the list the HTTP callback already
            // filled; the network work happens in onStartLoading.
            return mData;
        }
    }

    /**
     * Handles error messages sent by the loader
     */
    protected static class ChatHandler extends Handler {

        /**
         * Weak, so queued error messages do not keep a destroyed activity alive; messages arriving
         * after it is gone are dropped.
         */
        private WeakReference<Context> mContext;

        public ChatHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                String content = msg.getData().getString("content");
                // Error display is delegated to OctopusApiClient with the original Throwable and
                // the response body.
                OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
            }
        }
    }
}
