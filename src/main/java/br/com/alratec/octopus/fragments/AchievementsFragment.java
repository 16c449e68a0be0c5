/*
 * Shows a user's achievements as rows of image, name and description, loaded through loader 0 of
 * the LoaderManager. The fragment picks the profile id, starts the loader, and onLoadFinished
 * builds an ImageCaptionItemAdapter once per view. A pull, the reload menu item or a destroyed
 * view clears the adapter, so the next delivery builds a fresh one. The loader starts an HTTP
 * request in onStartLoading, the response callback fills its list, and onFinish calls forceLoad so
 * loadInBackground hands that list on. Failures travel as Messages to a Handler that the fragment
 * holds between attach and detach.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Lists the achievements of the user in the "profileId" argument, or of the logged-in user when
 * there is none. GET user/{id}/achievements answers an array of {id, name, description,
 * image_url}.
 */
public class AchievementsFragment extends ListFragment
                                  implements PullToRefreshAttacher.OnRefreshListener,
                                             LoaderManager.LoaderCallbacks<List<ListItem>>,
                                             AbsListView.OnScrollListener {

    /**
     * Zero stands for no profile chosen; onCreate replaces it with the stored user id, which also
     * reads as zero when none is stored.
     */
    private long mProfileId;

    /**
     * First visible row and its top offset in pixels: kept by onScroll, saved in
     * onSaveInstanceState and applied in onLoadFinished.
     */
    private int mListPosition;
    private int mListTop;

    private PullToRefreshAttacher mPullToRefresh;

    /**
     * Set in onAttach and cleared in onDetach, so a loader created while the fragment is detached
     * receives null here.
     */
    private Handler mHandler;

    /**
     * Shows loader errors through OctopusApiClient.handleErrors.
     */
    protected static class AchievementsHandler extends Handler {

        /**
         * Weak, so a pending message does not keep a finished activity alive; a message arriving
         * after the context is collected is dropped.
         */
        private WeakReference<Context> mContext;

        public AchievementsHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                OctopusApiClient.handleErrors(context, (Throwable) msg.obj, msg.getData().getString("content"));
            }
        }
    }

    /**
     * The rows are filled by the HTTP callback; onFinish delivers them, also after a failure.
     */
    protected static class AchievementsLoader extends AsyncTaskLoader<List<ListItem>> {

        /**
         * The cached result: it is set as soon as a request starts, and reset only when a stop
         * cuts a request short or the loader is reset.
         */
        List<ListItem> mData;
        private long mProfileId;
        private OctopusApiClient mClient;
        /**
         * Weak, so the loader, which can outlive the fragment, does not keep a detached fragment's
         * handler.
         */
        WeakReference<Handler> mHandler;

        public AchievementsLoader(Context context, Handler handler, long profileId) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
            mProfileId = profileId;
        }

        protected void onStartLoading() {
            // A started loader that already has a list delivers it again at once and sends no new
            // request.
            if (mData != null) {
                deliverResult(mData);
                return;
            }
            // The list is created before the request, so the callbacks add into the same object
            // that loadInBackground later returns.
            mData = new ArrayList<ListItem>();
            mClient = new OctopusApiClient(getContext(), true, "achievements");
            // With profile id 42 the path is user/42/achievements; the client is kept so
            // onStopLoading can cancel this request.
            mClient.get(getContext(), String.format("user/%d/achievements", mProfileId), new AsyncHttpResponseHandler() {

                public void onSuccess(int status, String responseJson) {
                    try {
                        JSONArray response = new JSONArray(responseJson);
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject achievement = response.getJSONObject(i);
                            // Each row gets the placeholder drawable, which ImageItemAdapter shows
                            // while image_url loads, and a count of zero; a missing key throws,
                            // ends the loop and keeps the rows parsed before it.
                            mData.add(new ListItem(achievement.getLong("id"),
                                                   R.drawable.thumb_placeholder,
                                                   achievement.getString("image_url"),
                                                   achievement.getString("name"),
                                                   achievement.getString("description"),
                                                   0,
                                                   null));
                        }
                    } catch (Exception err) {
                    }
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    // Nothing is sent once the handler has been collected; the response text goes
                    // in the Bundle and the Throwable in obj, as AchievementsHandler reads them.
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

                // Runs after success and after failure, so a failed request still delivers its
                // list, empty or partial, to onLoadFinished.
                public void onFinish() {
                    // A request that a stop cancelled leaves no cache, so the next start fetches again
                    if (isStarted()) forceLoad(); else mData = null;
                }
            });
        }

        protected void onStopLoading() {
            // Cancels the HTTP request, allowing interruption, and any background load in
            // progress.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        protected void onReset() {
            // Cancels any request in flight, then drops the cache so the next start fetches again.
            super.onReset();
            onStopLoading();
            mData = null;
        }

        /**
         * Does no work of its own: it returns the list the HTTP callbacks filled, on the
         * background thread that forceLoad starts.
         */
        public List<ListItem> loadInBackground() {
            return mData;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getLong gives 0 when the key is absent, and the next check treats that like no argument.
        if (getArguments() != null) {
            mProfileId = getArguments().getLong("profileId");
        }
        if (mProfileId == 0) {
            mProfileId = getSharedPreferences("UserData", Context.MODE_PRIVATE).getLong("id", 0);
        }

        // Restored here but applied only when onLoadFinished first sets the adapter.
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be MainActivity, which supplies the pull-to-refresh attacher and the
        // drawer state.
        MainActivity activity = (MainActivity) getSupportActivity();
        activity.setTitle(getResources().getString(R.string.achievements_title));
        setEmptyText(getResources().getString(R.string.no_results_found));
        mPullToRefresh = activity.getPullToRefreshAttacher();
        mPullToRefresh.setRefreshableView(getListView(), this);

        // Scroll tracking starts once the saved position has been applied.
        getListView().setOnScrollListener(null);
        setListShown(false);
        // initLoader reuses an existing loader 0, so after a rotation its cached list is delivered
        // without a new request.
        getLoaderManager().initLoader(0, null, this);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Wraps the activity as the context OctopusApiClient.handleErrors uses for loader errors.
        mHandler = new AchievementsHandler(activity);
    }

    public void onDetach() {
        super.onDetach();
        mHandler = null;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // getChildAt(0) is the first visible row; its top, zero or negative when partly scrolled
        // off, is the offset setSelectionFromTop needs to restore the exact position.
        View v = getListView().getChildAt(0);
        mListPosition = firstVisibleItem;
        mListTop = (v == null) ? 0 : v.getTop();
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("listPosition", mListPosition);
        savedInstanceState.putInt("listTop", mListTop);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // The attacher belongs to the activity, so this list is taken off it; clearing the adapter
        // makes onLoadFinished build a new one for the next view.
        mPullToRefresh.setRefreshableView(null, null);
        setListAdapter(null);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 1 with order 20; onPrepareOptionsMenu finds it by that id.
        menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload)).setIcon(
                R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The reload button is hidden while the navigation drawer is open.
        menu.findItem(1).setVisible(!((MainActivity) getSupportActivity()).isDrawerOpen());
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item that reaches here shows the refresh indicator and takes the same path as a
        // pull.
        mPullToRefresh.setRefreshing(true);
        onRefreshStarted(getView());
        return true;
    }

    public void onRefreshStarted(View view) {
        // Clearing the adapter lets onLoadFinished build one for the new list; restartLoader
        // replaces the old loader and its cached list.
        setListAdapter(null);
        setListShown(false);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
        // The application context keeps the loader, which the LoaderManager keeps across
        // configuration changes, from holding the activity.
        return new AchievementsLoader(getSupportApplication(), mHandler, mProfileId);
    }

    @Override
    public void onLoadFinished(Loader<List<ListItem>> loader, List<ListItem> result) {
        // Only the first delivery for each view builds the adapter and restores the position; a
        // later delivery while one is set only ends the refresh indicator.
        if (getListAdapter() == null) {
            setListAdapter(new ImageCaptionItemAdapter(getSupportActivity(), result));
            getListView().setSelectionFromTop(mListPosition, mListTop);
            getListView().setOnScrollListener(this);
        }
        mPullToRefresh.setRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<ListItem>> loader) {
        // The loader's list is being dropped, so no adapter may keep showing it.
        setListAdapter(null);
    }
}
