/*
 * Lists the user's message threads and lets the user open one or tick several and archive them
 * together. MessagesLoader starts the request in onStartLoading, the HTTP callbacks fill its
 * cached list, and forceLoad from onFinish hands that list out through loadInBackground to
 * onLoadFinished. Request failures are posted to MessagesHandler, which reports them against the
 * attached activity. Pull-to-refresh, the reload menu item and a finished archive batch all go
 * through onRefreshStarted, which clears the selection and restarts the loader. The scroll
 * position is tracked while the user scrolls, saved with the instance state and reapplied when an
 * adapter is set.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.adapters.ImageCaptionItemAdapter;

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

public class MessagesFragment extends ListFragment implements
        PullToRefreshAttacher.OnRefreshListener,
        LoaderManager.LoaderCallbacks<List<ListItem>>, AbsListView.OnScrollListener {

    private PullToRefreshAttacher mPullToRefresh;
    /**
     * First visible row and its pixel offset from the list top; for example row 12 at offset -30
     * is restored to that same spot in onLoadFinished.
     */
    private int mListPosition, mListTop;
    /**
     * Created on each attach and passed to every new loader; null after detach.
     */
    private Handler mHandler;
    /**
     * Last list delivered by the loader; click positions index into it, and each item's extra is
     * an Object array holding the thread user's id and the unread flag.
     */
    private List<ListItem> mMessagesList;
    /**
     * Number of ticked checkboxes; the archive bar is visible while this is above zero.
     */
    private int mCheckedCount;
    /**
     * Ids of the ticked threads; recycled rows rebuild their checkbox state from this list.
     */
    private List<Long> mSelectedIds;
    private View mActionsContainer;
    /**
     * Counts down once per archive request and is recreated for each archive batch.
     */
    private CountDownLatch mLatch;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created once here so the selection survives view recreation; each refresh clears it.
        mSelectedIds = new ArrayList<Long>();

        // Restore the list scroll position
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.messages, null);
        mActionsContainer = v.findViewById(R.id.actions_container);
        mActionsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built in onActivityCreated, which runs before the bar can be
                // tapped.
                mProgressDialog.show();

                // One count per selected thread, so three ticked threads need three finished
                // requests before await returns; with no ids the latch is already open.
                mLatch = new CountDownLatch(mSelectedIds.size());

                // Reload the list once every archive request has finished
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Waits on a background thread so the UI thread stays free while the
                            // requests run; an interrupt just falls through to the reload.
                            mLatch.await();
                        } catch (InterruptedException e) {
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The screen was left meanwhile (its dialog went with it)
                        if (getView() == null) return;
                        mProgressDialog.dismiss();

                        // Shows the refresh indicator and reloads, which also clears the
                        // selection.
                        mPullToRefresh.setRefreshing(true);
                        onRefreshStarted(getView());
                    }
                }.execute();

                OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "messages");
                // Each thread is archived with its own DELETE request; onFinish runs after success
                // or failure alike, so a failed request still counts down and cannot hold up the
                // reload.
                for (final Long threadId : mSelectedIds) {
                    client.delete("http://ws.backend.example/api/" + String.format("message/%d/archive", threadId), new AsyncHttpResponseHandler() {
                        @Override
                        public void onFinish() {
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
        final MainActivity mainActivity = (MainActivity) getSupportActivity();

        mainActivity.setTitle(getResources().getString(R.string.messages));
        setEmptyText(getResources().getString(R.string.no_results_found));
        mPullToRefresh = mainActivity.getPullToRefreshAttacher();
        // This fragment is the refresh listener for its own list view.
        mPullToRefresh.setRefreshableView(getListView(), this);

        mProgressDialog = new ProgressDialog(getSupportActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);

        // Scroll tracking stays off until onLoadFinished has reapplied the saved position, so
        // scroll events before then cannot overwrite it.
        getListView().setOnScrollListener(null);

        // The spinner is shown and the list hidden until the first result arrives.
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);

        // initLoader reuses an existing loader with id 0 after recreation, so its cached list is
        // delivered without a new request.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The handler keeps the activity only weakly and uses it to report load errors.
        mHandler = new MessagesHandler(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Loaders hold the handler only weakly, so once this reference is dropped, later error
        // reports can be lost.
        mHandler = null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Offset of the first visible child from the list top, or 0 when the list has no children.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        mListPosition = firstVisibleItem;
        mListTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // do nothing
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
        // Detaches the list from pull-to-refresh so the attacher keeps no reference to the
        // destroyed view.
        mPullToRefresh.setRefreshableView(null, null);
        // Clearing the adapter makes onLoadFinished build a new one for the next view, because it
        // only builds an adapter when none is set.
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        MainActivity mainActivity = (MainActivity) getSupportActivity();
        MessageThreadFragment fragment = new MessageThreadFragment();
        Bundle args = new Bundle();
        // The first element of the extra is the other user's id; the thread screen is opened by
        // user id, not by thread id.
        args.putLong("userId", (Long) ((Object[]) mMessagesList.get(position).getExtra())[0]);
        fragment.setArguments(args);

        mainActivity.navigateTo(fragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 1 is matched again in onPrepareOptionsMenu and onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload));
        item.setIcon(R.drawable.ic_refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MainActivity mainActivity = (MainActivity) getSupportActivity();
        boolean isDrawerOpen = mainActivity.isDrawerOpen();

        // The reload action is hidden while the drawer is open.
        menu.findItem(1).setVisible(!isDrawerOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            mPullToRefresh.setRefreshing(true);
            onRefreshStarted(getView());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Dropping the adapter lets onLoadFinished install a new one with the fresh list.
        setListAdapter(null);

        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        mActionsContainer.setVisibility(View.GONE);

        // The selection is reset along with the list, since the old checkboxes go away.
        mCheckedCount = 0;
        mSelectedIds.clear();

        // restartLoader discards the old loader and its cached list, so a new request is made.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
        // The loader gets the application context, so it never holds on to the activity.
        return new MessagesLoader(getSupportApplication(), mHandler);
    }

    @Override
    public void onLoadFinished(Loader<List<ListItem>> loader, List<ListItem> result) {
        mMessagesList = result;

        // When an adapter is already set, only mMessagesList is replaced and the refresh indicator
        // is stopped.
        if (getListAdapter() == null) {
            ImageCaptionItemAdapter adapter = new ImageCaptionItemAdapter(getSupportActivity(), result) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ListItem item = mMessagesList.get(position);
                    // The second element of the extra is the unread flag.
                    Boolean unread = (Boolean) ((Object[]) item.getExtra())[1];

                    // highlight unread threads
                    if (unread) {
                        v.setBackgroundColor(MessagesFragment.this.getResources().getColor(R.color.title_blue));
                    } else {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }

                    CheckBox cb = (CheckBox) v.findViewById(R.id.select_item);
                    // The listener is removed before setChecked, so restoring a recycled row's
                    // state is not counted as a user tick.
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(mSelectedIds.contains(getItemId(position)));
                    // The tag carries this row's id to the listener, because the same checkbox is
                    // reused for different rows.
                    cb.setTag(getItemId(position));
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mCheckedCount++;
                                mSelectedIds.add((Long) buttonView.getTag());
                            } else {
                                mCheckedCount--;
                                // The cast to Long makes this remove(Object), which removes the id
                                // value and not an index.
                                mSelectedIds.remove((Long) buttonView.getTag());
                            }

                            if (mCheckedCount > 0) {
                                mActionsContainer.setVisibility(View.VISIBLE);
                            } else {
                                mActionsContainer.setVisibility(View.GONE);
                            }
                        }
                    });

                    return v;
                }
            };

            getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
            getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);

            adapter.setLayoutId(R.layout.selectable_list_item);

            setListAdapter(adapter);

            // Reapplies the saved scroll position first, then turns scroll tracking on.
            getListView().setSelectionFromTop(mListPosition, mListTop);
            getListView().setOnScrollListener(this);
        }

        // Stops the refresh indicator whether or not a new adapter was built.
        mPullToRefresh.setRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<ListItem>> loader) {
        setListAdapter(null);
    }

    /**
     * Static, with only a weak reference to the context, so a pending message keeps no activity
     * alive.
     */
    protected static class MessagesHandler extends Handler {
        private WeakReference<Context> mContext;

        public MessagesHandler(Context context) {
            super();

            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();

            if (context != null) {
                String content = msg.getData().getString("content");

                // msg.obj carries the Throwable and the bundle carries the response body, both set
                // in the loader's onFailure.
                OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
            }
        }
    }

    /**
     * The HTTP callbacks fill mData, and loadInBackground only returns that list.
     */
    protected static class MessagesLoader extends AsyncTaskLoader<List<ListItem>> {
        List<ListItem> mData;
        WeakReference<Handler> mHandler;
        private OctopusApiClient mClient;

        public MessagesLoader(Context context, Handler handler) {
            super(context);

            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            // A cached list is delivered at once on restart, without a new request.
            if (mData != null) {
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // A new list is filled by onSuccess before onFinish starts the load that delivers
                // it.
                mData = new ArrayList<ListItem>();

                mClient = new OctopusApiClient(getContext(), true, "messages");
                mClient.get(getContext(), "http://ws.backend.example/api/messages", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        try {
                            JSONObject object = new JSONObject(content);
                            JSONArray items = object.getJSONArray("threads");

                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);

                                // Each thread becomes a ListItem whose extra is {user id, unread};
                                // a thread missing one of these fields throws, and the catch stops
                                // parsing while keeping the items already added.
                                mData.add(new ListItem(item.getLong("id"), R.drawable.thumb_placeholder, item.getJSONObject("user").getString("thumb_url"), item.getJSONObject("user").getString("full_name"), item.getString("content"), 0, new Object[]{item.getJSONObject("user").getLong("id"), item.getBoolean("unread")}));
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        // The handler is held weakly; if it has been collected, the error is
                        // dropped.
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
                    public void onFinish() {
                        // A request that a stop cancelled leaves no cache, so the next start fetches again
                        if (isStarted()) forceLoad(); else mData = null;
                    }
                });
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels the running request for this context, then any pending background load.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Stops first and then drops the cache, so the next start fetches again.
            onStopLoading();
            mData = null;
        }

        @Override
        public List<ListItem> loadInBackground() {
            // Returns the list filled by the callbacks; it runs once onFinish calls forceLoad.
            return mData;
        }
    }
}
