/*
 * Builds the app's home screen: a list whose row 0 is an inflated header with a welcome text and
 * two navigation buttons, followed by up to four titled sections of followed places, friends'
 * activities, ranking and the latest activities across users. Five AsyncTaskLoaders each fetch one
 * resource over HTTP through OctopusApiClient. onLoadFinished stores each result in its own field
 * and builds a HomeAdapter only once all five are set. HomeAdapter maps flat row positions onto
 * the sections by walking them in a fixed order. Loader failures go through HomeHandler to
 * OctopusApiClient.handleErrors. A pull-to-refresh or the reload menu item destroys the loaders
 * and clears the adapter so the same path runs again, and each start also makes sure a GCM token
 * exists for the current app version.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.alratec.octopus.Event;
import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.drawable.ColorDrawable;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Serves as its own pull-to-refresh listener, loader callbacks and scroll listener. The fields
 * below hold one result per loader, and the list is built from them only when every one of them is
 * set.
 */
public class HomeFragment extends ListFragment implements PullToRefreshAttacher.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Object>, AbsListView.OnScrollListener {

    /**
     * Loader ids.
     */
    private static final int ONLINE_USERS_LOADER = 1;
    private static final int USERS_ACTIVITIES_LOADER = 2;
    private static final int MOST_VISITED_LOADER = 3;
    private static final int RANK_LOADER = 4;
    /**
     * USERS_FOLLOW and FRIEND_ACT are loader ids like the ones above; FRIEND_ACT is the id that
     * onCreateLoader maps to UsersActivitiesLoader.
     */
    private static final int USERS_FOLLOW = 5;
    private static final int FRIEND_ACT = 6;
    /**
     * Created in onAttach and cleared in onDetach. Each loader receives the value current at its
     * creation and keeps it only through a WeakReference.
     */
    private Handler mHandler;
    /**
     * Null until its loader delivers and set back to null in onLoaderReset; the null doubles as
     * the "not ready" signal in the adapter check in onLoadFinished.
     */
    private Integer onlineUsers;
    /**
     * Like onlineUsers, each list field is null until its loader delivers and is nulled again in
     * onLoaderReset. An empty list counts as delivered.
     */
    private List<ListItem> mUsersActivitiesList;
    private List<ListItem> mFriendsActList;
    private List<ListItem> mMostVisitedList;
    private List<ListItem> mUsersFollow;

    private List<ListItem> mRankList;
    /**
     * Inflated in onCreateView, filled in onActivityCreated, returned by HomeAdapter as row 0, and
     * dropped in onDestroyView.
     */
    private View mHeaderView;

    /**
     * Index of the first visible row and that row's pixel offset from the list top. onScroll
     * updates them, onSaveInstanceState saves them, onCreate restores them, and onLoadFinished
     * applies them with setSelectionFromTop when the adapter is built.
     */
    private int mListPosition;
    private int mListTop;

    /**
     * Belongs to MainActivity and is shared. This fragment binds its list to it while its view
     * exists and unbinds in onDestroyView.
     */
    private PullToRefreshAttacher mPullToRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu and onPrepareOptionsMenu are called for the reload
        // item.
        setHasOptionsMenu(true);
        // Reads the keys written in onSaveInstanceState. On a first start both values stay 0, so
        // the list opens at the top.
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActivity().setTitle(getResources().getString(R.string.app_name));
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.dark_blue)));
        getListView().setDividerHeight(1);
        SharedPreferences userData = getSupportActivity().getSharedPreferences(
                "UserData", Context.MODE_PRIVATE);
        // The header's text is used as a format string, and its placeholder receives the stored
        // full name. A null is passed when no name was saved.
        TextView welcomeText = (TextView) mHeaderView.findViewById(R.id.welcome_message);
        welcomeText.setText(String.format(welcomeText.getText().toString(),
                userData.getString("full_name", null)));

        // setRefreshableView binds this list to the activity's attacher and makes onRefreshStarted
        // the callback for a pull.
        mPullToRefresh = ((MainActivity) getSupportActivity()).getPullToRefreshAttacher();
        mPullToRefresh.setRefreshableView(getListView(), this);
        // Both header buttons replace this screen through MainActivity.navigateTo. The header must
        // already exist here, and onCreateView inflates it before this method runs.
        Button btnCheckin = (Button) mHeaderView.findViewById(R.id.btn_home_checkin);
        btnCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity) getSupportActivity();
                activity.navigateTo(new CheckinFragment());
            }
        });
        Button btnFindPlace = (Button) mHeaderView.findViewById(R.id.btn_home_findplace);
        btnFindPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity) getSupportActivity();
                activity.navigateTo(new FindPlaceFragment());
            }
        });
        // The scroll listener stays off until onLoadFinished has built the adapter and restored
        // the position. That way scroll callbacks fired while the list is still empty cannot
        // overwrite mListPosition and mListTop with zeros before they are applied.
        getListView().setOnScrollListener(null);
        // Starts the five loaders or reconnects to them. When loaders kept their data, for example
        // across a configuration change, results can arrive right away.
        loadData();
        // A stored token counts only if it was saved under the same versionCode as the running
        // app.
        String gcmToken = userData.getString("gcmToken", "");
        // The Integer.MIN_VALUE default makes a first run always mismatch. For example, with
        // nothing stored and versionCode 4, MIN_VALUE != 4, so the empty token path is taken.
        int registeredVersion = userData.getInt("appVersion", Integer.MIN_VALUE);
        // Stays 0 if the package lookup throws NameNotFoundException.
        int currentVersion = 0;
        try {
            currentVersion = getSupportActivity().getPackageManager().getPackageInfo(getSupportActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Example: a token saved at versionCode 3 while the app now runs at 4 is discarded, and a
        // fresh registration follows below.
        if (registeredVersion != currentVersion) {
            gcmToken = "";
        }
        // Records the current version right away, before any registration finishes. commit writes
        // synchronously.
        userData.edit().putInt("appVersion", currentVersion).commit();
        // gcm.register blocks on the network, so it runs in doInBackground. onPostExecute then
        // hands the result to the activity on the main thread.
        if (gcmToken == null || gcmToken.equals("")) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getSupportActivity());
                    String gcmToken = null;
                    // An IOException leaves gcmToken null, and that null is still passed on to
                    // saveGcmToken in onPostExecute.
                    try {
                        gcmToken = gcm.register("YOUR_GCM_SENDER_ID");
                    } catch (IOException e) {
                    }
                    return gcmToken;
                }

                @Override
                protected void onPostExecute(String gcmToken) {
                    MainActivity activity = (MainActivity) getSupportActivity();
                    activity.saveGcmToken(gcmToken);
                }
            }.execute();
        } else {
            // A token still valid for this version is handed to the activity again on every start
            // of this fragment.
            MainActivity activity = (MainActivity) getSupportActivity();
            activity.saveGcmToken(gcmToken);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fresh handler per attach, created on the main thread and so bound to its looper,
        // holding the activity only weakly.
        mHandler = new HomeHandler(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Loaders hold the handler through a WeakReference. Once nothing else refers to it, their
        // onFailure callbacks find null and send no message.
        mHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent so that HomeAdapter can hand it out as row 0. The list view
        // itself comes from the superclass.
        mHeaderView = inflater.inflate(R.layout.home_header, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // getChildAt(0) is the first visible row. Its top is negative when it is partly scrolled
        // off, for example -40 when 40 pixels are hidden above the list.
        View v = getListView().getChildAt(0);
        // With no children, as for an empty list, the offset defaults to 0.
        int top = (v == null) ? 0 : v.getTop();
        mListPosition = firstVisibleItem;

        // Save the ListView top pixel location
        mListTop = top;
        Log.d("onScroll", "Top:" + top);
        Log.d("onScroll", "FirstVisible:" + firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys must match those read back in onCreate.
        savedInstanceState.putInt("listPosition", mListPosition);
        savedInstanceState.putInt("listTop", mListTop);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds the shared attacher from the list that is going away. Clearing the adapter also
        // reopens the getListAdapter() == null gate, so the next view gets a newly built adapter.
        mPullToRefresh.setRefreshableView(null, null);
        setListAdapter(null);
        mHeaderView = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position 0 is the header and is skipped. Title rows also reach this point, but getItem
        // returns null for them, and the item null check below ignores them.
        if (position > 0) {
            MainActivity activity = (MainActivity) getSupportActivity();
            Bundle bundle = new Bundle();
            ListItem item = (ListItem) l.getItemAtPosition(position);
            Log.d("HomeFragment", "Pos: " + position);
            if (item != null) {
                // Friends-activity rows carry a String where the other loaders pass a type
                // constant. Event.parse turns that string into an event with a type and a data
                // object holding the target id.
                if (item.getExtra() instanceof String) {
                    Event event = Event.parse((String) item.getExtra());
                    Log.d("HomeFragment", "event: " + event.getType());
                    try {
                        // Types 1 to 3 open a post, 4 a place, 6 a profile and 8 recommendations,
                        // each by an id read from the event data; 9 opens achievements. Any other
                        // type does nothing. A missing key throws JSONException, which ends the
                        // click with no navigation.
                        switch (event.getType()) {
                            case 1:
                            case 2:
                            case 3:
                                PostFragment postFragment = new PostFragment();
                                bundle.putLong("postId", event.getData().getLong("post_id"));
                                postFragment.setArguments(bundle);
                                activity.navigateTo(postFragment);
                                break;
                            case 4:
                                PlaceFragment placeFragment = new PlaceFragment();
                                bundle.putLong("placeId", event.getData().getLong("place_id"));
                                placeFragment.setArguments(bundle);
                                activity.navigateTo(placeFragment);
                                break;
                            case 6:
                                ProfileFragment profileFragment = new ProfileFragment();
                                bundle.putLong("profileId", event.getData().getLong("friend_id"));
                                profileFragment.setArguments(bundle);
                                activity.navigateTo(profileFragment);
                                break;
                            case 8:
                                RecommendationsFragment recFragment = new RecommendationsFragment();
                                bundle.putLong("profileId", event.getData().getLong("user_id"));
                                recFragment.setArguments(bundle);
                                activity.navigateTo(recFragment);
                                break;
                            case 9:
                                AchievementsFragment achievementsFragment = new AchievementsFragment();
                                // Unlike the other cases, this id comes from the list item itself
                                // rather than from the event data.
                                bundle.putLong("profileId", item.getId());
                                achievementsFragment.setArguments(bundle);
                                activity.navigateTo(achievementsFragment);
                                break;
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    Log.d("HomeFragment", "Item: " + item.getCaption());
                    // Rows from the other loaders carry one of HomeAdapter's type constants. The
                    // id parameter is what HomeAdapter.getItemId returns for this position.
                    if (item.getExtra() instanceof Integer) {
                        Integer type = (Integer) item.getExtra();
                        switch (type) {
                            // Rank rows and latest-activity rows are built with a user id, so both
                            // open that user's profile.
                            case HomeAdapter.MV_TYPE:
                            case HomeAdapter.RANK_TYPE:
                                Log.d("HomeFragment", "Vou abrir o profile do:" + id);
                                ProfileFragment profileFragment = new ProfileFragment();
                                bundle.putLong("profileId", id);
                                profileFragment.setArguments(bundle);
                                activity.navigateTo(profileFragment);
                                break;
                            // Followed-place rows are built with the place id, so a tap opens that
                            // place.
                            case HomeAdapter.UA_TYPE: // Lugar
                                Log.d("HomeFragment", "Vou abrir o place do:" + id);
                                PlaceFragment placeFragment = new PlaceFragment();
                                bundle.putLong("placeId", id);
                                placeFragment.setArguments(bundle);
                                activity.navigateTo(placeFragment);
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 1 is the id onPrepareOptionsMenu looks up. SHOW_AS_ACTION_ALWAYS keeps the icon
        // in the action bar.
        MenuItem item = menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload));
        item.setIcon(R.drawable.ic_refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MainActivity activity = (MainActivity) getSupportActivity();
        // The reload item is hidden while the navigation drawer is open and shown otherwise.
        boolean isDrawerOpen = activity.isDrawerOpen();
        menu.findItem(1).setVisible(!isDrawerOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item that reaches this method reloads, and this fragment adds only the reload
        // item. The indicator is shown first, then the same path as a pull runs, and
        // onLoadFinished ends it with setRefreshComplete.
        mPullToRefresh.setRefreshing(true);
        onRefreshStarted(getView());
        return true;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Destroying a loader that has delivered calls onLoaderReset, which nulls the matching
        // field. The new adapter therefore waits for fresh results from all five loaders.
        getLoaderManager().destroyLoader(ONLINE_USERS_LOADER);
        getLoaderManager().destroyLoader(MOST_VISITED_LOADER);
        getLoaderManager().destroyLoader(RANK_LOADER);
        getLoaderManager().destroyLoader(USERS_FOLLOW);
        getLoaderManager().destroyLoader(FRIEND_ACT);
        // Clearing the adapter reopens the getListAdapter() == null gate in onLoadFinished.
        setListAdapter(null);
        // With the loaders destroyed, initLoader goes through onCreateLoader again, and each new
        // loader starts a new request.
        loadData();
    }

    private void loadData() {
        // initLoader reuses a loader that already exists under the same id and redelivers its last
        // result. Otherwise it calls onCreateLoader. The call order does not affect the list,
        // because onLoadFinished waits for all five results.
        getLoaderManager().initLoader(ONLINE_USERS_LOADER, null, this);
        getLoaderManager().initLoader(USERS_FOLLOW, null, this);
        getLoaderManager().initLoader(FRIEND_ACT, null, this);
        getLoaderManager().initLoader(MOST_VISITED_LOADER, null, this);
        getLoaderManager().initLoader(RANK_LOADER, null, this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Each loader gets the application context rather than the activity, because the
        // LoaderManager can keep loaders across activity recreation. Each also gets the current
        // handler.
        AsyncTaskLoader<Object> loader = null;
        switch (id) {
            case ONLINE_USERS_LOADER:
                loader = new OnlineUsersLoader(getSupportApplication(), mHandler);
                break;
            case MOST_VISITED_LOADER:
                loader = new MostVisitedLoader(getSupportApplication(), mHandler);
                break;
            case RANK_LOADER:
                loader = new RankLoader(getSupportApplication(), mHandler);
                break;
            case USERS_FOLLOW:
                loader = new UsersFollowLoader(getSupportApplication(), mHandler);
                break;
            case FRIEND_ACT:
                loader = new UsersActivitiesLoader(getSupportApplication(), mHandler);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        // Each result fills one field. The casts match what each loaderInBackground returns: an
        // Integer for online users and a List<ListItem> for the other four.
        switch (loader.getId()) {
            case ONLINE_USERS_LOADER:
                onlineUsers = (Integer) result;
                break;
            case USERS_FOLLOW:
                mUsersFollow = (List<ListItem>) result;
                break;
            case FRIEND_ACT:
                mUsersActivitiesList = (List<ListItem>) result;
                break;
            case MOST_VISITED_LOADER:
                mMostVisitedList = (List<ListItem>) result;
                break;
            case RANK_LOADER:
                mRankList = (List<ListItem>) result;
                break;
        }
        // The adapter is built once per load cycle, only when all five fields are set and no
        // adapter exists yet. Later deliveries, such as a cached result redelivered on restart,
        // update a field but do not rebuild the list. An empty list counts as set, so a failed
        // section simply takes no rows.
        if (getListAdapter() == null && onlineUsers != null && mMostVisitedList != null && mRankList != null && mUsersFollow != null && mUsersActivitiesList != null) {
            Log.d("Onscrollistener", "Rodando a lista");
            setListAdapter(new HomeAdapter(getSupportActivity(), mHeaderView, onlineUsers, mUsersFollow, mUsersActivitiesList, mMostVisitedList, mRankList));
            Log.d("Onscrollistener", "mlist:" + mListPosition);
            // Restores the saved position. For example, mListPosition 7 with mListTop -40 puts row
            // 7 with its top 40 pixels above the list's top edge.
            getListView().setSelectionFromTop(mListPosition, mListTop);
            // onScroll starts recording positions only from this point.
            getListView().setOnScrollListener(this);
            // Ends the pull-to-refresh indicator for both the first load and a refresh.
            mPullToRefresh.setRefreshComplete();
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // Nulling the field keeps onLoadFinished from building an adapter from a mix of old and
        // new results after a loader is destroyed.
        switch (loader.getId()) {
            case ONLINE_USERS_LOADER:
                onlineUsers = null;
                break;
            case USERS_FOLLOW:
                mUsersFollow = null;
                break;
            case FRIEND_ACT:
                mUsersActivitiesList = null;
                break;
            case MOST_VISITED_LOADER:
                mMostVisitedList = null;
                break;
            case RANK_LOADER:
                mRankList = null;
                break;
        }
    }

    /**
     * Receives failure reports from the loaders on the main thread. The Throwable arrives in
     * msg.obj and the response body arrives in the data bundle under "content".
     */
    protected static class HomeHandler extends Handler {
        private WeakReference<Context> mContext;

        public HomeHandler(Context context) {
            // Held weakly so that a queued message cannot keep a finished activity alive.
            // handleMessage drops the report if the activity is gone.
            mContext = new WeakReference<>(context);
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

    /**
     * Presents the header and four sections as one flat list. Row 0 is the header, then come
     * followed places, friends' activities, rank and latest activities in that order, each as a
     * title row followed by its items. A null or empty list takes no rows. getItemViewType,
     * getCount, getItem, getItemId and createView all repeat the same walk, so a change to the
     * section order must be made in every one of them.
     */
    protected static class HomeAdapter extends BaseAdapter {
        /**
         * A row index, not a view type: the header always occupies row 0.
         */
        private final static int HEADER = 0;
        private final static int ITEM = 5;
        private final static int ITEM_WITH_CAPTION = 6;
        /**
         * View type ids. ListView hands a recycled row only to a position of the same type, and
         * every value must stay below getViewTypeCount.
         */
        private final static int HEADER_TYPE = 0;
        private final static int UA_TITLE_TYPE = 1;
        private final static int UA_TYPE = 2;
        private final static int FA_TITLE_TYPE = 3;
        private final static int FA_TYPE = 4;
        private final static int MV_TITLE_TYPE = 5;
        private final static int MV_TYPE = 6;
        private final static int RANK_TITLE_TYPE = 7;
        private final static int RANK_TYPE = 8;
        /**
         * Type of the followed-places title row. The followed places themselves use UA_TYPE for
         * their item rows.
         */
        private final static int FOLLOW_TYPE = 9;

        /**
         * Weak references so that the adapter keeps neither the activity nor the header view
         * alive. getView reads them on each call.
         */
        private WeakReference<Context> mContext;
        private WeakReference<View> mHeaderView;
        private List<ListItem> mUsersFollow;
        private List<ListItem> mUsersActivitiesList;
        private List<ListItem> mMostVisitedList;

        private List<ListItem> mRankList;

        /**
         * Stores the lists by assignment. These are the same list instances the loaders filled, so
         * the adapter shows whatever they hold when it is asked.
         */
        public HomeAdapter(Context context, View header, Integer onlineUsers, List<ListItem> usersFollow, List<ListItem> FriendsAct, List<ListItem> mostVisited, List<ListItem> rank) {
            mContext = new WeakReference<>(context);
            mHeaderView = new WeakReference<>(header);
            mUsersFollow = usersFollow;
            mUsersActivitiesList = FriendsAct;
            mMostVisitedList = mostVisited;
            mRankList = rank;
        }

        @Override
        public int getItemViewType(int position) {
            int type = HEADER_TYPE;
            // header
            if (position == HEADER) {
                type = HEADER_TYPE;
            } else
                // Try to find out what kind of position this is.
                try {
                    // pos starts at the current section's title row. After the title check it
                    // moves past the title and all items. Example with 2 followed places, 3
                    // activities, no rank and 1 latest activity: row 1 is FOLLOW_TYPE, rows 2-3
                    // UA_TYPE, row 4 FA_TITLE_TYPE, rows 5-7 FA_TYPE, row 8 MV_TITLE_TYPE and row
                    // 9 MV_TYPE.
                    int pos = 1;

                    // Seguidores
                    if (mUsersFollow != null && mUsersFollow.size() > 0) {
                        if (position == pos) {
                            return FOLLOW_TYPE;
                        } else {
                            pos += mUsersFollow.size() + 1;
                            if (position < pos) {
                                return UA_TYPE;
                            }
                        }
                    }

                    // User Activities
                    if (mUsersActivitiesList != null && mUsersActivitiesList.size() > 0) {
                        if (position == pos) {
                            return FA_TITLE_TYPE;
                        } else {
                            pos += mUsersActivitiesList.size() + 1;
                            if (position < pos) {
                                return FA_TYPE;
                            }
                        }
                    }

                    // Rank
                    if (mRankList != null && mRankList.size() > 0) {
                        if (position == pos) {
                            return RANK_TITLE_TYPE;
                        } else {
                            pos += mRankList.size() + 1;
                            if (position < pos) {
                                return RANK_TYPE;
                            }
                        }
                    }

                    // Most visited
                    if (mMostVisitedList != null && mMostVisitedList.size() > 0) {
                        if (position == pos) {
                            return MV_TITLE_TYPE;
                        } else {
                            pos += mMostVisitedList.size() + 1;
                            if (position < pos) {
                                return MV_TYPE;
                            }
                        }
                    }
                    // Reached only for a position past the last section.
                    type = ITEM_WITH_CAPTION;
                } catch (Exception ignored) {
                }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires each getItemViewType result to be below this count. The largest
            // value returned is FOLLOW_TYPE.
            Log.d("getViewTypeCount", "Rodando a lista");
            // this is pretty bad to say we have types from 0 - 9 but it gets
            // the job done, could be improved upon/changed
            return FOLLOW_TYPE + 1;
        }

        @Override
        public int getCount() {
            // Starts at 1 for the header, then adds each non-empty section's items plus one title
            // row. The example in getItemViewType gives 1 + 3 + 4 + 2 = 10 rows.
            int count = 1;
            try {
                if (mUsersFollow != null && mUsersFollow.size() > 0) {
                    count += mUsersFollow.size() + 1;
                }
                // User Activities
                if (mUsersActivitiesList != null && mUsersActivitiesList.size() > 0) {
                    count += mUsersActivitiesList.size() + 1;
                }
                // Rank
                if (mRankList != null && mRankList.size() > 0) {
                    count += mRankList.size() + 1;
                }
                // Most visited
                if (mMostVisitedList != null && mMostVisitedList.size() > 0) {
                    count += mMostVisitedList.size() + 1;
                }
                Log.d("getCount", "Rodando a lista: " + count);
            } catch (Exception ignored) {
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // set default value
            Object item = null;
            if (position != HEADER) {
                try {
                    // Walks the sections exactly as getItemViewType does, so a position maps to
                    // the same section in both methods.
                    int pos = 1;

                    // Seguindo
                    if (mUsersFollow != null && mUsersFollow.size() > 0) {
                        // Check if it's the title
                        if (position == pos) {
                            // getItem was called with the position of the label, which
                            // isn't a item so we return null
                            return item;
                        } else {
                            pos += mUsersFollow.size() + 1;
                            if (position < pos) {
                                // The followed section always comes first when present, so its
                                // title is row 1 and its items start at row 2. Position 2 maps to
                                // index 0 and position 3 to index 1.
                                return mUsersFollow.get(position - 2);
                            }
                        }
                    }

                    // User Activities
                    if (mUsersActivitiesList != null && mUsersActivitiesList.size() > 0) {
                        // Check if it's the title
                        if (position == pos) {
                            // getItem was called with the position of the label, which
                            // isn't a item so we return null
                            return item;
                        } else {
                            pos += mUsersActivitiesList.size() + 1;
                            if (position < pos) {
                                // pos now points one past the section, so position - pos + size
                                // gives the index within it. With 3 activities ending before pos
                                // 8, positions 5, 6 and 7 give indexes 0, 1 and 2.
                                return mUsersActivitiesList.get(position - pos + mUsersActivitiesList.size());
                            }
                        }
                    }

                    // Rank
                    if (mRankList != null && mRankList.size() > 0) {
                        // Check if it's the title
                        if (position == pos) {
                            // getItem was called with the position of the label, which
                            // isn't a item so we return null
                            return item;
                        } else {
                            pos += mRankList.size() + 1;
                            if (position < pos) {
                                // Same offset arithmetic as the activities section, using the rank
                                // list's size.
                                return mRankList.get(position - pos + mRankList.size());
                            }
                        }
                    }

                    // Most visited
                    if (mMostVisitedList != null && mMostVisitedList.size() > 0) {
                        // Check if it's the title
                        if (position == pos) {
                            // getItem was called with the position of the label, which
                            // isn't a item so we return null
                            return item;
                        } else {
                            pos += mMostVisitedList.size() + 1;
                            if (position < pos) {
                                return mMostVisitedList.get(position - pos + mMostVisitedList.size());
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // Null for the header, for a title row and for a position outside every section.
            // onListItemClick relies on this null to ignore title rows.
            return item;
        }

        @Override
        public long getItemId(int position) {
            // set default value
            long itemId = -1;
            // The result is -1 for the header and title rows. Item rows return ListItem.getId,
            // which ListView passes to onListItemClick as the id parameter.
            if (position != HEADER) {
                try {
                    int pos = 1;

                    // Seguindo
                    if (mUsersFollow != null && mUsersFollow.size() > 0) {
                        // Check if it's the title
                        if (position == pos) {
                            // getItemId was called with the position of the label, which
                            // isn't a item so we return -1
                            return itemId;
                        } else {
                            pos += mUsersFollow.size() + 1;
                            if (position < pos) {
                                // Same index mapping as getItem: the followed items start at row
                                // 2.
                                return mUsersFollow.get(position - 2).getId();
                            }
                        }
                    }

                    // User Activities
                    if (mUsersActivitiesList != null && mUsersActivitiesList.size() > 0) {
                        // Check if it's the title
                        if (position == pos) {
                            // getItemId was called with the position of the label, which
                            // isn't a item so we return -1
                            return itemId;
                        } else {
                            pos += mUsersActivitiesList.size() + 1;
                            if (position < pos) {
                                return mUsersActivitiesList.get(position - pos + mUsersActivitiesList.size()).getId();
                            }
                        }
                    }

                    // Rank
                    if (mRankList != null && mRankList.size() > 0) {
                        // Check if it's the title
                        if (position == pos) {
                            // getItemId was called with the position of the label, which
                            // isn't a item so we return -1
                            return itemId;
                        } else {
                            pos += mRankList.size() + 1;
                            if (position < pos) {
                                return mRankList.get(position - pos + mRankList.size()).getId();
                            }
                        }
                    }

                    // Most visited
                    if (mMostVisitedList != null && mMostVisitedList.size() > 0) {
                        // Check if it's the title
                        if (position == pos) {
                            // getItemId was called with the position of the label, which
                            // isn't a item so we return -1
                            return itemId;
                        } else {
                            pos += mMostVisitedList.size() + 1;
                            if (position < pos) {
                                return mMostVisitedList.get(position - pos + mMostVisitedList.size()).getId();
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            return itemId;
        }

        /**
         * Inflates the layout for a non-header position and records its type and child views in
         * the holder. The type set here must equal getItemViewType for the same position, because
         * ListView later hands this view back as convertView only to positions of that type.
         */
        private View createView(ViewHolder holder, int position) {
            View view = null;
            // Title rows use section_header, whose text view has android.R.id.title. Item rows use
            // list_item with icon, title and summary views. Layouts are inflated through the
            // context's system inflater with no parent.
            int pos = 1;

            // Create the view based on type, get the child view if needed, and store it in the holder
            LayoutInflater inflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("createView", "Rodando a lista");

            // Seguindo
            if (mUsersFollow != null && mUsersFollow.size() > 0) {
                if (position == pos) {
                    view = inflater.inflate(R.layout.section_header, null);
                    // The followed section's title row uses FOLLOW_TYPE, which getView labels with
                    // R.string.follows.
                    holder.type = FOLLOW_TYPE;
                    holder.label = (TextView) view.findViewById(android.R.id.title);
                    return view;
                } else {
                    pos += mUsersFollow.size() + 1;
                    if (position < pos) {
                        view = inflater.inflate(R.layout.list_item, null);
                        // Followed places use UA_TYPE for their item rows, matching
                        // getItemViewType.
                        holder.type = UA_TYPE;
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.label = (TextView) view.findViewById(R.id.title);
                        holder.caption = (TextView) view.findViewById(R.id.summary);
                        return view;
                    }
                }
            }

            // Amigos
            if (mUsersActivitiesList != null && mUsersActivitiesList.size() > 0) {
                if (position == pos) {
                    view = inflater.inflate(R.layout.section_header, null);
                    holder.type = FA_TITLE_TYPE;
                    holder.label = (TextView) view.findViewById(android.R.id.title);
                    return view;
                } else {
                    pos += mUsersActivitiesList.size() + 1;
                    if (position < pos) {
                        view = inflater.inflate(R.layout.list_item, null);
                        holder.type = FA_TYPE;
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.label = (TextView) view.findViewById(R.id.title);
                        holder.caption = (TextView) view.findViewById(R.id.summary);
                        return view;
                    }
                }
            }

            // Rank
            if (mRankList != null && mRankList.size() > 0) {
                if (position == pos) {
                    view = inflater.inflate(R.layout.section_header, null);
                    holder.type = RANK_TITLE_TYPE;
                    holder.label = (TextView) view.findViewById(android.R.id.title);
                    return view;
                } else {
                    pos += mRankList.size() + 1;
                    if (position < pos) {
                        view = inflater.inflate(R.layout.list_item, null);
                        holder.type = RANK_TYPE;
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.label = (TextView) view.findViewById(R.id.title);
                        holder.caption = (TextView) view.findViewById(R.id.summary);
                        return view;
                    }
                }
            }

            if (mMostVisitedList != null && mMostVisitedList.size() > 0) {
                if (position == pos) {
                    view = inflater.inflate(R.layout.section_header, null);
                    holder.type = MV_TITLE_TYPE;
                    holder.label = (TextView) view.findViewById(android.R.id.title);
                    return view;
                } else {
                    pos += mMostVisitedList.size() + 1;
                    if (position < pos) {
                        view = inflater.inflate(R.layout.list_item, null);
                        holder.type = MV_TYPE;
                        holder.image = (ImageView) view.findViewById(R.id.icon);
                        holder.label = (TextView) view.findViewById(R.id.title);
                        holder.caption = (TextView) view.findViewById(R.id.summary);
                        return view;
                    }
                }
            }
            // Null only for a position outside every section.
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView already carries a holder of the matching type, so for it only
            // the binding below runs.
            View view = convertView;
            Context context = mContext.get();
            Log.d("getView", "Rodando a lista");
            if (view == null) {
                // If there's no view, make a new one based on the view type
                ViewHolder holder = new ViewHolder();
                // The fragment's header view is returned as is. Its holder marks it HEADER_TYPE,
                // and nothing is bound to it.
                if (position == HEADER) {
                    view = mHeaderView.get();
                    holder.type = HEADER_TYPE;
                } else {
                    view = createView(holder, position);
                }
                // Tagging the holder lets a recycled view skip the findViewById lookups done in
                // createView.
                view.setTag(holder);
            }
            // Check if we have an valid convertView except the header
            if (position > 0) {
                // Row 0 is the header and needs no binding, so only non-header rows read their
                // holder.
                ViewHolder holder = (ViewHolder) view.getTag();
                Log.d("getView", "Pegando o ViewHolder");
                // Title rows only set their label text from a string resource, and only when the
                // context still exists. Item rows read their ListItem through getItem for the same
                // position.
                switch (holder.type) {
                    case UA_TITLE_TYPE:
                        if (context != null) {
                            holder.label.setText(context.getResources()
                                    .getString(R.string.follows));
                        }
                        break;
                    case FA_TITLE_TYPE:
                        if (context != null) {
                            holder.label.setText(context.getResources()
                                    .getString(R.string.friends_activities));
                        }
                        break;
                    case MV_TITLE_TYPE:
                        if (context != null) {
                            holder.label.setText(context.getResources()
                                    .getString(R.string.last_users));
                        }
                        break;
                    case RANK_TITLE_TYPE:
                        if (context != null) {
                            holder.label.setText(context.getResources()
                                    .getString(R.string.best_users));
                        }
                        break;
                    case FOLLOW_TYPE:
                        if (context != null) {
                            holder.label.setText(context.getResources()
                                    .getString(R.string.follows));
                        }
                        break;
                    // When the item has an image URL, UrlImageViewHelper loads it into the icon
                    // with item.getImage() as the fallback resource. Otherwise the resource is set
                    // directly. The same binding repeats for the other item types.
                    case UA_TYPE:
                        ListItem item = (ListItem) getItem(position);
                        String url = item.getImageUrl();
                        if (url != null) {
                            UrlImageViewHelper.setUrlDrawable(holder.image, url,
                                    item.getImage());
                        } else {
                            holder.image.setImageResource(item.getImage());
                        }
                        holder.label.setText(item.getLabel());
                        holder.caption.setText(item.getCaption());
                        holder.caption.setTextColor(context.getResources()
                                .getColor(R.color.dark_blue));
                        Log.d("getView", "UATYPE");
                        break;
                    case FA_TYPE:
                        item = (ListItem) getItem(position);
                        url = item.getImageUrl();
                        if (url != null) {
                            UrlImageViewHelper.setUrlDrawable(holder.image, url,
                                    item.getImage());
                        } else {
                            holder.image.setImageResource(item.getImage());
                        }
                        holder.label.setText(item.getLabel());
                        holder.caption.setText(item.getCaption());
                        holder.caption.setTextColor(context.getResources()
                                .getColor(R.color.dark_blue));
                        Log.d("getView", "FATYPE");
                        break;
                    case MV_TYPE:
                        item = (ListItem) getItem(position);
                        url = item.getImageUrl();
                        if (url != null) {
                            UrlImageViewHelper.setUrlDrawable(holder.image, url,
                                    item.getImage());
                        } else {
                            holder.image.setImageResource(item.getImage());
                        }
                        holder.label.setText(item.getLabel());
                        holder.caption.setText(item.getCaption());
                        holder.caption.setTextColor(context.getResources()
                                .getColor(R.color.dark_blue));
                        Log.d("getView", "MVTYPE");
                        break;
                    case RANK_TYPE:
                        item = (ListItem) getItem(position);
                        url = item.getImageUrl();
                        if (url != null) {
                            UrlImageViewHelper.setUrlDrawable(holder.image, url,
                                    item.getImage());
                        } else {
                            holder.image.setImageResource(item.getImage());
                        }
                        holder.label.setText(item.getLabel());
                        holder.caption.setText(item.getCaption());
                        // Rank captions are black, while the three other item types use dark blue.
                        holder.caption.setTextColor(Color.BLACK);
                        Log.d("getView", "RATYPE");
                        break;
                }
            }
            return view;
        }

        /**
         * Cached per row view. type decides how getView binds the row; image and caption stay null
         * for title and header rows.
         */
        private static class ViewHolder {
            protected int type;
            protected TextView label;
            protected TextView caption;
            protected ImageView image;
        }
    }

    /**
     * Each loader starts its request in onStartLoading and calls forceLoad when the request ends
     * either way, or, when a stop cancelled it, clears mData so that the next start fetches again.
     * loadInBackground returns whatever mData holds at that point. A failure therefore still
     * delivers 0 or an empty list, and the home list is still built.
     */
    protected static class OnlineUsersLoader extends AsyncTaskLoader<Object> {
        /**
         * Held weakly, like the fragment's own reference, because the LoaderManager can keep this
         * loader longer than the fragment's handler lives.
         */
        WeakReference<Handler> mHandler;
        /**
         * Acts as cache, placeholder and result at once. Null means the next start fetches; any
         * value means the next start delivers it as is.
         */
        Integer mData;
        /**
         * Replaced on each request. onStopLoading and onReset cancel through it.
         */
        private OctopusApiClient mClient;

        public OnlineUsersLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // Use cached data
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // We have no data, so kick off loading it
                Log.d("Onlineusers", "Rodando a lista");
                // Set before the request. A restart while the request is in flight delivers this 0
                // instead of issuing another request; after a stop cancelled it, onFinish clears it.
                mData = 0;
                mClient = new OctopusApiClient(getContext(), true, "home");
                mClient.get(getContext(), "https://api.service.example/api/online_users",
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, String response) {
                                // Replaces the 0 placeholder with the count parsed from the
                                // plain-text body.
                                mData = Integer.valueOf(response);
                            }

                            @Override
                            public void onFailure(Throwable e, String content) {
                                // Packs the response body under "content" and the Throwable into
                                // obj, the layout HomeHandler reads back.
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
                                // Runs after both success and failure, so a result is delivered in
                                // either case. A request that a stop cancelled leaves no cache, so
                                // the next start fetches again.
                                if (isStarted()) forceLoad(); else mData = null;
                            }
                        });
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancelling the in-flight request still runs onFinish, which then clears the
            // placeholder set in onStartLoading.
            mClient.cancelRequests(getContext(), true);
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
            mData = null;
        }

        @Override
        public Object loadInBackground() {
            // Runs on the loader's worker thread but does no work of its own: it hands whatever
            // mData holds to deliverResult.
            return mData;
        }
    }

    /**
     * Fetches the latest activities of all users and turns each into a row for the adapter's last
     * section. It follows the same start, finish and stop cycle as OnlineUsersLoader.
     */
    protected static class MostVisitedLoader extends AsyncTaskLoader<Object> {
        WeakReference<Handler> mHandler;
        List<ListItem> mData;
        private OctopusApiClient mClient;

        public MostVisitedLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // Use cached data
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // We have no data, so kick off loading it
                mData = new ArrayList<>();
                mClient = new OctopusApiClient(getContext(), true, "home");
                Log.d("MostFriend", "Rodando a lista");
                // The list is created before the request, so onSuccess appends to it, and a
                // restart while the request is running redelivers that list instead of fetching
                // again.
                mClient.get(getContext(), "https://api.service.example/api/user/last_all_activities",
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, String response) {
                                try {
                                    // Expects a top-level JSON array whose elements hold user_id,
                                    // thumb_url, first_name, last_name, description and
                                    // created_at. Any exception stops parsing, and rows added
                                    // before it stay in mData.
                                    JSONArray arr = new JSONArray(response);
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject activity = arr.getJSONObject(i);
                                        // The label joins first name, last name and description
                                        // with spaces, and the caption is the formatted creation
                                        // date. The trailing MV_TYPE matches the Integer case in
                                        // onListItemClick that opens a profile.
                                        mData.add(
                                                new ListItem(activity.getLong("user_id"),
                                                        R.drawable.thumb_placeholder,
                                                        activity.getString("thumb_url"),
                                                        String.format("%s %s %s",
                                                                activity.getString("first_name"),
                                                                activity.getString("last_name"),
                                                                activity.getString("description")),
                                                        OctopusApiClient.formatDate(getContext(),
                                                                OctopusApiClient.dateFromString(activity.getString("created_at"))),
                                                        0,
                                                        HomeAdapter.MV_TYPE));
                                        Log.d("LastFriendACT", "coloquei o teim:" + i);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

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
                            public void onFinish() {
                                // A stopped loader drops its list instead of delivering it, so the
                                // next start fetches again.
                                if (isStarted()) forceLoad(); else mData = null;
                            }
                        });
            }
        }

        @Override
        protected void onStopLoading() {
            mClient.cancelRequests(getContext(), true);
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();
            mData = null;
        }

        @Override
        public Object loadInBackground() {
            return mData;
        }
    }

    /**
     * Fetches friends' activities, whose elements have the same fields as MostVisitedLoader's plus
     * a "data" string, and follows the same load cycle.
     */
    protected static class UsersActivitiesLoader extends AsyncTaskLoader<Object> {
        WeakReference<Handler> mHandler;
        List<ListItem> mData;
        private OctopusApiClient mClient;

        public UsersActivitiesLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // Use cached data
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // We have no data, so kick off loading it
                mData = new ArrayList<>();
                mClient = new OctopusApiClient(getContext(), true, "home");
                Log.d("FriendACT", "Criando a lista");
                mClient.get(getContext(), "https://api.service.example/api/user/friends_activities",
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, String response) {
                                try {
                                    Log.d("FriendACT", "Tenho a lista");
                                    JSONArray arr = new JSONArray(response);
                                    Log.d("FriendACT", "peguei o json:" + arr.length());
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject activity = arr.getJSONObject(i);
                                        // Where the other loaders pass a type constant, each row
                                        // carries the element's "data" string. onListItemClick
                                        // treats String extras as events to parse with
                                        // Event.parse.
                                        mData.add(new ListItem(activity.getLong("user_id"),
                                                        R.drawable.thumb_placeholder,
                                                        activity.getString("thumb_url"),
                                                        String.format("%s %s %s",
                                                                activity.getString("first_name"),
                                                                activity.getString("last_name"),
                                                                activity.getString("description")),
                                                        OctopusApiClient.formatDate(getContext(),
                                                                OctopusApiClient.dateFromString(activity.getString("created_at"))),
                                                        0,
                                                        activity.getString("data")));
                                        Log.d("FriendACT", "coloquei o teim:" + i);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onFailure(Throwable e, String content) {
                                Handler handler = mHandler.get();
                                Log.d("FriendACT", "Deu erro");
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
                                if (isStarted()) forceLoad(); else mData = null;
                            }
                        });
            }
        }

        @Override
        protected void onStopLoading() {
            mClient.cancelRequests(getContext(), true);
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
            mData = null;
        }

        @Override
        public Object loadInBackground() {
            return mData;
        }
    }

    /**
     * Fetches the ranking and builds one row per ranked user, following the same load cycle as the
     * other loaders.
     */
    protected static class RankLoader extends AsyncTaskLoader<Object> {
        WeakReference<Handler> mHandler;
        List<ListItem> mData;
        private OctopusApiClient mClient;

        public RankLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                // Use cached data
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // We have no data, so kick off loading it
                mData = new ArrayList<>();
                mClient = new OctopusApiClient(getContext(), true, "home");
                Log.d("RankLoader", "Rodando a lista");
                mClient.get(getContext(), "https://api.service.example/api/rank",
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, String response) {
                                try {
                                    // The body is a JSON object whose "rank" array holds elements
                                    // that each wrap another "rank" object with points, position
                                    // and a nested user.
                                    JSONArray ranks = new JSONObject(response).getJSONArray("rank");
                                    for (int i = 0; i < ranks.length(); i++) {
                                        JSONObject rank = ranks.getJSONObject(i);
                                        // points is passed twice to getQuantityString: once to
                                        // choose the plural form and once as the format argument.
                                        int score = rank.getJSONObject("rank").getInt("points");
                                        // The row id is the ranked user's id, the thumbnail is the
                                        // user's thumb_url, and the label appends the numeric
                                        // position to the full name.
                                        mData.add(
                                                new ListItem(rank.getJSONObject("rank").getJSONObject("user").getLong("id"),
                                                        R.drawable.thumb_placeholder,
                                                        rank.getJSONObject("rank").getJSONObject("user").getString("thumb_url"),
                                                        String.format("%s - Posi\u00e7\u00e3o %d",
                                                                rank.getJSONObject("rank").getJSONObject("user").getString("full_name"),
                                                                rank.getJSONObject("rank").getInt("position")),
                                                        getContext().getResources().getQuantityString(R.plurals.score, score, score),
                                                        0,
                                                        HomeAdapter.RANK_TYPE));
                                    }
                                } catch (Exception ignored) {
                                }
                            }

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
                            public void onFinish() {
                                if (isStarted()) forceLoad(); else mData = null;
                            }
                        });
            }
        }

        @Override
        protected void onStopLoading() {
            mClient.cancelRequests(getContext(), true);
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Ensure the loader is stopped
            onStopLoading();
            mData = null;
        }

        @Override
        public Object loadInBackground() {
            return mData;
        }
    }

    /**
     * Fetches the places the user follows for the adapter's first section. Unlike the other
     * loaders, it overrides neither onStopLoading nor onReset.
     */
    protected static class UsersFollowLoader extends AsyncTaskLoader<Object> {
        WeakReference<Handler> mHandler;
        List<ListItem> mData;
        private OctopusApiClient mClient;

        public UsersFollowLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            Log.d("UserFollow", "entrei no startloading");
            if (mData != null) {
                // Use cached data
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                Log.d("UserFollow", "Criando a lista");
                // We have no data, so kick off loading it
                mData = new ArrayList<>();
                mClient = new OctopusApiClient(getContext(), true, "favorites");
                mClient.get(getContext(), "https://api.service.example/api/user/places/followed",
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, String response) {
                                try {
                                    // Expects a top-level array of place objects with id, name,
                                    // activities_count, city and state.
                                    JSONArray places = new JSONArray(response);
                                    Log.d("UserFollow", "peguei o json:" + places.length());
                                    for (int i = 0; i < places.length(); i++) {
                                        JSONObject place = places.getJSONObject(i);
                                        // The row id is the place id, which a tap opens through
                                        // the UA_TYPE case. activities_count appears in the label
                                        // and again as its own constructor argument, and the
                                        // caption is city and state joined by a slash. The icon is
                                        // the local tribunal drawable, and no URL is given.
                                        mData.add(new ListItem(place.getLong("id"),
                                                        R.drawable.tribunal,
                                                        null,
                                                        String.format("%s : %d novas atividades",
                                                                place.getString("name"),
                                                                place.getInt("activities_count")),
                                                        String.format("%s/%s",
                                                                place.getString("city"),
                                                                place.getString("state")),
                                                        place.getInt("activities_count"),
                                                        HomeAdapter.UA_TYPE));
                                        Log.d("UserFollow", "Coloquei item:" + i);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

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
                            public void onFinish() {
                                // Here forceLoad runs whether or not the loader is started, so the
                                // list is delivered even after a stop and is not cleared.
                                forceLoad();
                            }
                        });
            }
        }

        @Override
        public Object loadInBackground() {
            // Returns the list filled by onSuccess, or the list left empty when the request
            // failed.
            return mData;
        }
    }
}
