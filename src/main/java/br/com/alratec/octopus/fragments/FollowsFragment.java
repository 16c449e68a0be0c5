/*
 * Shows the places the user follows as a checkable list, lets the user unfollow the checked ones
 * in one batch, and reloads afterwards. onActivityCreated shows a progress view and starts loader
 * 0. FollowsLoader fetches and parses the places over HTTP, caches them, and hands them to
 * onLoadFinished, which builds the adapter once and restores the scroll position. Checkbox changes
 * update mSelectedIds and mCheckedCount, which show or hide the actions bar. Tapping that bar
 * sends one DELETE per selected id and waits on a CountDownLatch before refreshing.
 * Pull-to-refresh and the reload menu item both go through onRefreshStarted, and request failures
 * reach FollowsHandler while the activity is alive.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.CompoundButton;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.adapters.ImageCaptionCountItemAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FollowsFragment extends ListFragment
        implements PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<List<ListItem>>, AbsListView.OnScrollListener {

    /**
     * Shared attacher taken from MainActivity; it is bound to this list in onActivityCreated and
     * unbound in onDestroyView.
     */
    private PullToRefreshAttacher mPullToRefresh;
    /**
     * Set in onAttach and cleared in onDetach; a loader gets whatever value it holds when
     * onCreateLoader runs.
     */
    private Handler mHandler;
    /**
     * Index of the first visible row and the pixel offset of its top, kept by onScroll, saved with
     * the instance state and reapplied once an adapter is set.
     */
    private int mListPosition;
    private int mListTop;
    /**
     * Ids of the checked rows, kept outside the row views because the adapter recycles them.
     */
    private List<Long> mSelectedIds;
    /**
     * Number of checked boxes; the actions bar is visible only while this is above zero.
     */
    private int mCheckedCount;
    /**
     * Recreated for each batch with one count per selected id.
     */
    private CountDownLatch mLatch;
    private ProgressDialog mProgressDialog;
    private View mActionsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        mSelectedIds = new ArrayList<Long>();

        // On a fresh start both values stay 0, so the list opens at its top.
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        }
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.follows, null);

        mActionsContainer = v.findViewById(R.id.actions_container);
        mActionsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled, so it stays up until the latch opens.
                mProgressDialog.show();
                // The count is fixed at click time. With 3 ids, 3 DELETEs go out and the task
                // continues after the third onFinish. With 0 ids, await returns at once.
                mLatch = new CountDownLatch(mSelectedIds.size());
                // Waits until every delete request has finished, then reloads the list
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            mLatch.await();
                        } catch (InterruptedException e) {
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void o) {
                        // The view may have been destroyed while the task waited; in that case the
                        // UI is not touched.
                        if (getView() == null) return;
                        mProgressDialog.dismiss();
                        mPullToRefresh.setRefreshing(true);
                        onRefreshStarted(getView());
                    }
                };
                // The latch is assigned before any request starts, so every onFinish counts down
                // this batch's latch.
                task.execute(new Void[0]);

                OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "invites");
                for (Long l : mSelectedIds) {
                    // Each id is formatted into the path, e.g. 42 gives "place/42/follow".
                    client.delete("http://ws.api-host.example/api/" + String.format("place/%d/follow", l), new AsyncHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            // onFinish runs after success and after failure, so each request
                            // lowers the count once either way.
                            mLatch.countDown();
                        }
                    });
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity must be a MainActivity, or this cast throws.
        MainActivity activity = (MainActivity) getSupportActivity();
        activity.setTitle(getResources().getString(R.string.follows));

        setEmptyText(getResources().getString(R.string.no_places_found));

        mPullToRefresh = activity.getPullToRefreshAttacher();
        mPullToRefresh.setRefreshableView(getListView(), this);

        mProgressDialog = new ProgressDialog(getSupportActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);

        // No scroll listener is set while no data is shown, so early scroll callbacks cannot
        // overwrite the restored position. onLoadFinished attaches it again after restoring that
        // position.
        getListView().setOnScrollListener(null);
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        // initLoader reuses a loader that survived a configuration change, so its cached list is
        // delivered without a new request.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The handler keeps the activity only through a weak reference.
        mHandler = new FollowsHandler(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mHandler = null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Offset of the first visible child; it is negative when that row is partly scrolled off,
        // e.g. -20 when 20 pixels are hidden.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        mListPosition = firstVisibleItem;
        mListTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("listPosition", mListPosition);
        savedInstanceState.putInt("listTop", mListTop);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds the list so the shared attacher stops pointing at this fragment's destroyed
        // view.
        mPullToRefresh.setRefreshableView(null, null);
        // With no adapter, the next onLoadFinished builds one for the new view.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Hides the soft keyboard, if any view has focus, before leaving this screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getSupportActivity().getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        PlaceFragment fragment = new PlaceFragment();
        Bundle bundle = new Bundle();
        // The row id reported by the adapter becomes the place id for the detail screen.
        bundle.putLong("placeId", id);
        fragment.setArguments(bundle);

        MainActivity activity = (MainActivity) getSupportActivity();
        activity.navigateTo(fragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 1 is the id that onPrepareOptionsMenu looks up.
        menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload))
                .setIcon(R.drawable.ic_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MainActivity activity = (MainActivity) getSupportActivity();
        boolean isDrawerOpen = activity.isDrawerOpen();
        // The reload action is hidden while the navigation drawer is open.
        menu.findItem(1).setVisible(!isDrawerOpen);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Every options item that reaches this method starts a refresh; the item is not checked.
        mPullToRefresh.setRefreshing(true);
        onRefreshStarted(getView());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Dropping the adapter makes onLoadFinished build a fresh one from the new data.
        setListAdapter(null);
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        mActionsContainer.setVisibility(View.GONE);
        // The selection is cleared because the rows are about to be replaced.
        mCheckedCount = 0;
        mSelectedIds.clear();
        // restartLoader discards the cached loader, so a new FollowsLoader issues a new request.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
        return new FollowsLoader(getSupportApplication(), mHandler);
    }

    @Override
    public void onLoadFinished(Loader<List<ListItem>> listLoader, final List<ListItem> data) {
        // When an adapter already exists, the delivered list is ignored and only the refresh
        // indicator is stopped.
        if (getListAdapter() == null) {

            ImageCaptionCountItemAdapter adapter = new ImageCaptionCountItemAdapter(getSupportActivity(), data) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    CheckBox cb = (CheckBox) v.findViewById(R.id.select_item);
                    // The old listener is removed first so that setChecked on a recycled view does
                    // not change the count for another row.
                    cb.setOnCheckedChangeListener(null);
                    // Checked state comes from mSelectedIds, not from the recycled view.
                    cb.setChecked(mSelectedIds.contains(getItemId(position)));
                    // The tag carries this row's id, so the listener acts on the row currently
                    // bound to the box.
                    cb.setTag(Long.valueOf(getItemId(position)));
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            if (isChecked) {
                                mCheckedCount++;
                                // The tag is stored as a Long, so the cast yields the boxed id
                                // that is added here.
                                mSelectedIds.add((Long) buttonView.getTag());
                            } else {
                                mCheckedCount--;
                                // Casting to Long picks List.remove(Object), which removes by
                                // value; remove(int) would treat the id as an index.
                                mSelectedIds.remove((Long) buttonView.getTag());
                            }

                            if (mCheckedCount > 0)
                                mActionsContainer.setVisibility(View.VISIBLE);
                            else
                                mActionsContainer.setVisibility(View.GONE);

                        }
                    });

                    return v;
                }
            };

            getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
            getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);

            adapter.setLayoutId(R.layout.selectable_list_item_with_count);
            setListAdapter(adapter);
            // Reapplies the saved first row and pixel offset.
            getListView().setSelectionFromTop(mListPosition, mListTop);

            getListView().setOnScrollListener(this);
        }

        mPullToRefresh.setRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<ListItem>> listLoader) {
        setListAdapter(null);
    }

    /**
     * Fetches the followed places once and caches them. Later starts deliver the cached list until
     * a reset clears it or a stop cancels the request.
     */
    protected static class FollowsLoader extends AsyncTaskLoader<List<ListItem>> {

        /**
         * Cached result. The response handler fills this same list, and loadInBackground returns
         * it.
         */
        List<ListItem> mData;
        private OctopusApiClient mClient;
        /**
         * Weak, so a pending request does not keep the handler alive.
         */
        WeakReference<Handler> mHandler;

        public FollowsLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {

            // With a cache present, the list is delivered without a network call.
            if (mData != null)
                deliverResult(mData);
            else if (takeContentChanged() || mData == null) {
                // A new empty list is created before the request so the response callbacks can
                // fill it.
                mData = new ArrayList<ListItem>();
                // Kept in a field so onStopLoading can cancel its requests.
                mClient = new OctopusApiClient(getContext(), true, "favorites");
                mClient.get(getContext(), "http://ws.api-host.example/api/user/places/followed", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        try {
                            JSONArray places = new JSONArray(content);
                            for (int i = 0; i < places.length(); i++) {
                                JSONObject place = places.getJSONObject(i);
                                // Each place becomes an item with a fixed drawable, its name, a
                                // subtitle made of the city and state values joined by a slash,
                                // and its activity count.
                                ListItem item = new ListItem(place.getLong("id"), R.drawable.tribunal, null, place.getString("name"),
                                        String.format("%s/%s", place.getString("city"), place.getString("state")), place.getInt("activities_count"), null);
                                mData.add(item);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        // If the handler has been collected, the failure is not reported.
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("content", content);
                            Message msg = new Message();
                            msg.setData(bundle);
                            // The Throwable goes in obj and the response body in the bundle, which
                            // is where FollowsHandler reads them.
                            msg.obj = e;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Runs on success and on failure alike, so a result is always delivered.
                        // After a failure or a parse error that list is empty or partial, and the
                        // empty text shows. A request that a stop cancelled leaves no cache, so
                        // the next start fetches again.
                        if (isStarted()) forceLoad(); else mData = null;
                    }
                });
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels the in-flight request so its onFinish does not deliver into a stopped
            // loader.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Clearing the cache makes the next start fetch again.
            mData = null;
        }

        @Override
        public List<ListItem> loadInBackground() {
            // No network work happens here; the background step only returns the list the HTTP
            // callbacks filled.
            return mData;
        }

    }

    /**
     * Receives the loader's failure messages and passes the Throwable and the response body to
     * OctopusApiClient.handleErrors. It holds the context weakly, so messages that arrive after
     * the context is collected are dropped.
     */
    protected static class FollowsHandler extends Handler {

        private WeakReference<Context> mContext;

        public FollowsHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                String content = msg.getData().getString("content");
                OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
            }
        }

    }
}
