/*
 * Shows the user's pending friend requests as a checkable list and lets them accept or refuse the
 * checked ones in bulk, or send app invites through a Facebook request dialog. InvitesLoader
 * fetches the requests over HTTP and fills its cached list in the response callback; when the
 * request finishes, forceLoad makes loadInBackground hand that list to onLoadFinished, which
 * builds the adapter. Checkbox changes update mCheckedCount and mSelectedIds, which decide whether
 * the action buttons show. Accept and refuse send one request per selected id, and a
 * CountDownLatch waits for all of them before the list reloads. Load failures reach the UI through
 * InvitesHandler, and the scroll position is tracked and saved so it can be restored after a
 * reload or recreation.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.adapters.ImageItemAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * The fragment is itself the refresh listener, loader callbacks and scroll listener, so it passes
 * `this` to the attacher, the LoaderManager and the list view.
 */
public class InvitesFragment extends ListFragment implements PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<List<ListItem>>, AbsListView.OnScrollListener {
    private PullToRefreshAttacher mPullToRefresh;
    /**
     * Created in onAttach and cleared in onDetach; onCreateLoader hands the current value to each
     * new loader.
     */
    private Handler mHandler;
    private ProgressDialog mProgressDialog;
    /**
     * Index of the first visible row, and in mListTop its pixel offset from the list top; onScroll
     * keeps both current and onLoadFinished restores them with setSelectionFromTop.
     */
    private int mListPosition;
    private int mListTop;
    /**
     * Number of checked boxes; the action buttons show only while it is above zero, and
     * onRefreshStarted resets it to zero.
     */
    private int mCheckedCount;
    private View mActionsContainer;
    /**
     * Ids of the checked rows, which the accept and refuse buttons act on; entries are boxed Longs
     * so remove(Object) matches by value rather than by index.
     */
    private List<Long> mSelectedIds;
    /**
     * Replaced on each accept or refuse click; each request's onFinish counts it down once.
     */
    private CountDownLatch mLatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the reload item appears.
        setHasOptionsMenu(true);
        
        mSelectedIds = new ArrayList<Long>();
        
        // Restores the scroll position saved by onSaveInstanceState; on a first creation both
        // values stay zero.
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        }
    }
    
    /**
     * Opens or reuses the active Facebook session, allowing the login UI, and once it is open
     * shows an "apprequests" web dialog carrying the R.string.spam message.
     */
    private void showDialogWithoutNotificationBar() {
        Session.openActiveSession(getSupportActivity(), this, true, new Session.StatusCallback() {
            public void call(Session session, SessionState state, Exception exception) {
                // The status callback can also fire for states other than opened; only an opened
                // session shows the dialog.
                if (session.isOpened()) {
                    Bundle params = new Bundle();
                    params.putString("message", getResources().getString(R.string.spam));
                    WebDialog dialog = new WebDialog.Builder(InvitesFragment.this.getActivity(), Session.getActiveSession(), "apprequests", params)
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // The session is closed and its token cleared whenever the dialog
                            // completes; the success alert follows only when no error came back.
                            Session.getActiveSession().closeAndClearTokenInformation();
                            if (error == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity())
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.spam_success))
                                    .setPositiveButton(android.R.string.ok, null);
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }).build();
                    // Full-screen flags hide the status bar while the dialog is shown.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    dialog.show();
                }
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.invites, null);
        Button btn = (Button)v.findViewById(android.R.id.button1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogWithoutNotificationBar();
            }
        });
        
        mActionsContainer = v.findViewById(R.id.actions_container);
        mActionsContainer.findViewById(R.id.btn_invite_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.show();
                // The latch count equals the number of ids selected at click time; with three ids
                // the background wait ends after the third request finishes, whether each
                // succeeded or failed.
                mLatch = new CountDownLatch(mSelectedIds.size());
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Waits off the UI thread; an interrupt just ends the wait early.
                            mLatch.await();
                        } catch (InterruptedException e) {}
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The view may be destroyed during the wait; then no UI work is done.
                        if (getView() == null) return;
                        mProgressDialog.dismiss();
                        mPullToRefresh.setRefreshing(true);
                        // Reloading also clears mSelectedIds and mCheckedCount, so the handled
                        // invites are no longer selected.
                        onRefreshStarted(getView());
                    }
                }.execute();
                
                OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "invites");
                // One POST per selected id, built by formatting the id into the approve path.
                for (Long l: mSelectedIds) {
                    client.post("http://ws.app.example/api/" + String.format("user/approve_friendship/%d", l), new AsyncHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            mLatch.countDown();
                        }
                    });
                }
            }
        });
        // Mirrors the accept button but sends a DELETE to the quit path for each selected id.
        mActionsContainer.findViewById(R.id.btn_invite_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.show();
                mLatch = new CountDownLatch(mSelectedIds.size());
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            mLatch.await();
                        } catch (InterruptedException e) {}
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (getView() == null) return;
                        mProgressDialog.dismiss();
                        mPullToRefresh.setRefreshing(true);
                        onRefreshStarted(getView());
                    }
                }.execute();
                
                OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "invites");
                for (Long l: mSelectedIds) {
                    client.delete("http://ws.app.example/api/" + String.format("user/quit_friendship/%d", l), new AsyncHttpResponseHandler() {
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
        
        // The cast requires the host activity to be MainActivity; its shared attacher and drawer
        // state are used below.
        MainActivity activity = ((MainActivity)getSupportActivity());
        
        activity.setTitle(getResources().getString(R.string.invites));

        setEmptyText(getResources().getString(R.string.no_invites_found));
        
        // The pull-to-refresh attacher belongs to the activity; this fragment registers its list
        // with it and unregisters it in onDestroyView.
        mPullToRefresh = activity.getPullToRefreshAttacher();
        mPullToRefresh.setRefreshableView(getListView(), this);
        
        mProgressDialog = new ProgressDialog(getSupportActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        
        // The progress view stays up until onLoadFinished swaps in the list.
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        
        // Scroll tracking stays off until onLoadFinished has restored the saved position, so
        // events from the still-empty list cannot overwrite mListPosition and mListTop.
        getListView().setOnScrollListener(null);
        
        // initLoader reuses a loader that survived a configuration change, so a cached list can be
        // delivered without a new request.
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the active session so the login that openActiveSession started from
        // this fragment can complete.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(getSupportActivity(), requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The handler holds the activity only weakly, so a queued error message does not keep it
        // alive.
        mHandler = new InvitesHandler(activity);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mHandler = null;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Child 0 is the first visible row; its top is negative when it is partly scrolled off,
        // and an empty list yields 0.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        mListPosition = firstVisibleItem;
        mListTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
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
        // Unregisters the list so the activity's attacher no longer refers to the destroyed view.
        mPullToRefresh.setRefreshableView(null, null);
        setListAdapter(null);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        MainActivity activity = (MainActivity)getSupportActivity();
        
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // The adapter's item id is the user id from the loaded invite, so it opens that user's
        // profile.
        args.putLong("profileId", id);
        fragment.setArguments(args);
        
        activity.navigateTo(fragment);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 1 is the one onPrepareOptionsMenu looks up.
        menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload))
            .setIcon(R.drawable.ic_refresh)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MainActivity activity = (MainActivity)getSupportActivity();
        boolean isDrawerOpen = activity.isDrawerOpen();
        // The reload item is hidden while the navigation drawer is open.
        menu.findItem(1).setVisible(!isDrawerOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not checked; every item routed to this fragment starts a reload.
        mPullToRefresh.setRefreshing(true);
        onRefreshStarted(getView());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Clearing the adapter matters because onLoadFinished builds a new one only when none is
        // set.
        setListAdapter(null);
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        mActionsContainer.setVisibility(View.GONE);
        mCheckedCount = 0;
        // Old selections would point at rows the new load may no longer contain.
        mSelectedIds.clear();
        // restartLoader discards the old loader, so onCreateLoader runs again with the current
        // handler.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
        // The application context keeps the loader from holding the activity; the handler is held
        // weakly inside it.
        return new InvitesLoader(getSupportApplication(), mHandler);
    }
    
    @Override
    public void onLoadFinished(Loader<List<ListItem>> loader, List<ListItem> result) {
        // A result that arrives while an adapter is already set only ends the refresh indicator.
        if (getListAdapter() == null) {
            ImageItemAdapter adapter = new ImageItemAdapter(getSupportActivity(), result) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    CheckBox cb = (CheckBox)v.findViewById(R.id.select_item);
                    // The listener is removed first so setting the state of a recycled row does
                    // not fire the previous listener and change the counts.
                    cb.setOnCheckedChangeListener(null);
                    // The checked state comes from mSelectedIds by item id, so recycled views show
                    // the right state for their new row.
                    cb.setChecked(mSelectedIds.contains(getItemId(position)));
                    // The tag carries the row's id into the listener, which reads it back from the
                    // button.
                    cb.setTag(getItemId(position));
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mCheckedCount++;
                                // Casting to Long picks List.remove(Object) in the else branch,
                                // removing the id itself.
                                mSelectedIds.add((Long)buttonView.getTag());
                            }
                            else {
                                mCheckedCount--;
                                mSelectedIds.remove((Long)buttonView.getTag());
                            }
                            if (mCheckedCount > 0) {
                                mActionsContainer.setVisibility(View.VISIBLE);
                            }
                            else {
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
            // Puts the list back at the saved row and offset before scroll tracking resumes.
            getListView().setSelectionFromTop(mListPosition, mListTop);
            getListView().setOnScrollListener(this);
        }
        mPullToRefresh.setRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<ListItem>> loader) {
        // Drops the adapter so the list no longer shows the loader's data.
        setListAdapter(null);
    }
    
    /**
     * Receives load failures posted by InvitesLoader; obj carries the Throwable and the bundle
     * carries the response body under "content".
     */
    protected static class InvitesHandler extends Handler {
        private WeakReference<Context> mContext;
        
        public InvitesHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }
        
        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                String content = msg.getData().getString("content");
                OctopusApiClient.handleErrors(context, (Throwable)msg.obj, content);
            }
        }
    }
    
    /**
     * Caches the fetched list in mData; a new start delivers the cache at once, and a null cache
     * triggers an HTTP fetch.
     */
    protected static class InvitesLoader extends AsyncTaskLoader<List<ListItem>> {
        WeakReference<Handler> mHandler;
        List<ListItem> mData;
        private OctopusApiClient mClient;

        public InvitesLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            // A cached list is delivered directly with no new request.
            if (mData != null) {
                deliverResult(mData);
            }
            else if (takeContentChanged() || mData == null) {
                // A fresh list is filled by onSuccess and later returned by loadInBackground.
                mData = new ArrayList<ListItem>();
                mClient = new OctopusApiClient(getContext(), true, "invites");
                // Passing the context lets onStopLoading cancel this request with
                // cancelRequests(getContext(), true).
                mClient.get(getContext(), "http://ws.app.example/api/user/friends_requests", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        try {
                            // Expects an array of objects, each with a user object holding id,
                            // thumb_url and full_name; items parsed before an exception stay in
                            // the list.
                            JSONArray invites = new JSONArray(response);
                            for (int i = 0; i < invites.length(); i++) {
                                JSONObject invite = invites.getJSONObject(i);
                                mData.add(new ListItem(invite.getJSONObject("user").getLong("id"),
                                        R.drawable.thumb_placeholder,
                                        invite.getJSONObject("user").getString("thumb_url"),
                                        invite.getJSONObject("user").getString("full_name"),
                                        null, 0, null));
                            }
                        }
                        catch (Exception e) {}
                    }
                    
                    @Override
                    public void onFailure(Throwable e, String content) {
                        // The handler is held weakly and may already be gone, in which case the
                        // failure is not reported.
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
            // Cancels requests made with this context and any pending background load.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }
        
        @Override
        protected void onReset() {
            // onStopLoading runs too, and the cache is dropped so the next start fetches again.
            super.onReset();
            onStopLoading();
            mData = null;
        }

        @Override
        public List<ListItem> loadInBackground() {
            return mData;
        }
    }

}
