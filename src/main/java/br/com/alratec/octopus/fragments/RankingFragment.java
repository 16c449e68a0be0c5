/*
 * Shows a ranked list of users under a header row that holds the current user's own position, both
 * fetched over HTTP by two loaders. Each loader starts an async request, keeps the parsed result
 * in its own field, and when the request finishes calls forceLoad so that loadInBackground hands
 * that field to onLoadFinished. The fragment stores each delivered value and builds the adapter
 * once both are present. Request failures go as Messages to a Handler that reports them through
 * OctopusApiClient.handleErrors. The list's scroll offset is kept across recreation and reapplied
 * each time the adapter is built.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.RankItem;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Exibe o ranking dos usuários, com a posição do usuário atual no cabeçalho.
 */
public class RankingFragment extends ListFragment implements
        uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener,
		LoaderManager.LoaderCallbacks <Object>,
		AbsListView.OnScrollListener {

    /**
     * Supplied by the hosting MainActivity; this fragment only attaches its list to it and toggles
     * the refreshing state.
     */
    private PullToRefreshAttacher mPullToRefresh;

    /**
     * Loader ids, also used in onLoadFinished and onLoaderReset to tell which result arrived.
     */
    private static final int RANKING_HEADER_LOADER = 1;
    private static final int RANKING_USERS_LOADER = 2;

    /**
     * Inflated anew in every onCreateView and passed to each adapter, which shows it as row 0.
     */
    private View mHeaderView;
    /**
     * Both stay null until their loader delivers; the adapter is only created when both are
     * non-null.
     */
    private Integer mPosition;
    private List<RankItem> mUsersList;

	private Handler mHandler;

	/**
	 * Index of the first visible row and its top offset in pixels, saved in onSaveInstanceState
	 * and reapplied with setSelectionFromTop.
	 */
	private int mListPosition;
	private int mListTop;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Restore the saved scroll position of the list
		if (savedInstanceState != null) {
			mListPosition = savedInstanceState.getInt("listPosition");
			mListTop = savedInstanceState.getInt("listTop");
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent because the adapter returns it as an ordinary row at position 0,
        // not as a ListView header.
        mHeaderView = inflater.inflate(R.layout.rank_header, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created here so the loaders made later in onCreateLoader have a handler to report
		// failures to.
		mHandler = new RankingHandler(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A loader made after this gets a null handler, and its failure callback then skips
		// reporting because the weak reference yields null.
		mHandler = null;
	}

	@Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // The cast requires the host to be MainActivity, which also provides the pull-to-refresh
        // attacher and navigation.
        MainActivity activity = (MainActivity) getSupportActivity();
        activity.setTitle(getResources().getString(R.string.ranking));
        setEmptyText(getResources().getString(R.string.no_results_found));

        mPullToRefresh = activity.getPullToRefreshAttacher();

        // Make the list pullable
        mPullToRefresh.setRefreshableView(getListView(), this);

        // The listener stays off until onLoadFinished has restored the saved offset, so scroll
        // callbacks on the still-empty list cannot overwrite mListPosition and mListTop first.
        getListView().setOnScrollListener(null);

        loadData();
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The first child's top is negative when that row is partly scrolled off, so the exact
		// offset can be restored, not just the row.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		mListPosition = firstVisibleItem;
		mListTop = top;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onSaveInstanceState(Bundle data) {
		super.onSaveInstanceState(data);
		data.putInt("listPosition", mListPosition);
		data.putInt("listTop", mListTop);
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The list view is being destroyed, so it is detached from the activity-wide attacher.
        mPullToRefresh.setRefreshableView(null, null);

        // Clearing the adapter makes onLoadFinished build a new one for the next view, bound to
        // that view's header.
        setListAdapter(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload))
                .setIcon(R.drawable.ic_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MainActivity activity = (MainActivity) getSupportActivity();

        // The reload action is hidden while the navigation drawer is open.
        menu.findItem(1).setVisible(!activity.isDrawerOpen());
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is not checked, so any menu selection routed here starts a refresh and is
		// reported as handled.
		mPullToRefresh.setRefreshing(true);
		onRefreshStarted(getView());
		return true;
	}

	@Override
	public void onRefreshStarted(View view) {
        // Only the users loader is destroyed. Its onLoaderReset clears mUsersList, while the
        // header loader is reused and redelivers its cached position, so only the list is fetched
        // again.
        getLoaderManager().destroyLoader(RANKING_USERS_LOADER);

        setListAdapter(null);
	    setListShown(false);

        loadData();
	}

    private void loadData() {
        // initLoader reuses an existing loader with the same id and, if it already has data,
        // delivers it again instead of creating a new one.
        getLoaderManager().initLoader(RANKING_HEADER_LOADER, null, this);
        getLoaderManager().initLoader(RANKING_USERS_LOADER, null, this);
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Row 0 is the header; only user rows open a profile.
		if (position == 0) {
			return;
		}

		// The soft keyboard is hidden before leaving for the profile screen.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		View focus = getSupportActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(),
			    InputMethodManager.HIDE_NOT_ALWAYS);

        MainActivity activity = (MainActivity) getSupportActivity();

        Bundle args = new Bundle();
        Fragment fragment = new ProfileFragment();
        // The id comes from RankAdapter.getItemId, which is the user's id from RankItem.
        args.putLong("profileId", id);
        fragment.setArguments(args);

        activity.navigateTo(fragment);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<Object> loader = null;

        // An unknown id returns a null loader.
        switch(id) {
            case RANKING_HEADER_LOADER:
                loader = new RankingPositionLoader(getSupportApplication(), mHandler);
                break;
            case RANKING_USERS_LOADER:
                loader = new RankingUsersLoader(getSupportApplication(), mHandler);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The two results can arrive in either order; each one only fills its own field.
        switch(loader.getId()) {
            case RANKING_HEADER_LOADER:
                mPosition = (Integer)data;
                break;
            case RANKING_USERS_LOADER:
                mUsersList = (List<RankItem>)data;
                break;
        }

        // The first delivery finds one field still null and does nothing. The second finds both
        // set and builds the adapter. The null-adapter check stops a repeated delivery from
        // rebuilding it.
        if (getListAdapter() == null && mUsersList != null && mPosition != null ) {
            setListAdapter(new RankAdapter(
                getSupportActivity(),
                mHeaderView,
                mPosition,
                mUsersList
            ));
            
			// Scroll restore runs only after rows exist, and only then is the scroll listener
			// attached again.
			getListView().setSelectionFromTop(mListPosition, mListTop);
			getListView().setOnScrollListener(this);
            // Ends the pull-to-refresh indicator that onOptionsItemSelected or a pull switched on.
            mPullToRefresh.setRefreshComplete();
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // Dropping the reset loader's value makes the next delivery wait for fresh data before the
        // adapter is built again.
        switch(loader.getId()) {
            case RANKING_HEADER_LOADER:
                mPosition = null;
                break;
            case RANKING_USERS_LOADER:
                mUsersList = null;
                break;
        }
    }

    /**
     * Row 0 is always the header view; rows 1 to n map to mUsersList entries 0 to n-1.
     */
    protected static class RankAdapter extends BaseAdapter {

        /**
         * HEADER is a row position; HEADER_TYPE and USER_TYPE are view types that keep recycled
         * header and user views apart.
         */
        private static final int HEADER = 0;
        private static final int ITEM = 1;

        private static final int HEADER_TYPE = 0;
        private static final int USER_TYPE = 1;

        /**
         * Held weakly, so the adapter does not by itself keep the activity or header view alive.
         */
        private WeakReference<Context> mContext;
        private WeakReference<View> mHeaderView;
        private Integer mPosition;
        private List<RankItem> mUsersList;

        public RankAdapter(Context context, View headerView, Integer position, List<RankItem> usersList) {
            mContext = new WeakReference<Context>(context);
            mHeaderView = new WeakReference<View>(headerView);
            mPosition = position;
            mUsersList = usersList;

            // Header text is set once here, not in getView.
            TextView tv = (TextView) mHeaderView.get().findViewById(R.id.ranking_position);
            String p = "-";

            if (mPosition != null) {
                // Formatting uses the default locale's grouping, so 1234 shows as "1,234" in a US
                // locale.
                p = NumberFormat.getInstance().format(mPosition);
            }

            tv.setText(p);
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types mean the ListView only passes a convertView of the same kind, so the
            // header is never bound as a user row.
            return position == HEADER ? HEADER_TYPE : USER_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // The header always counts: 50 users give 51 rows, and an empty or null list gives
            // just the header.
            int count = 1;
            if (mUsersList != null && mUsersList.size() > 0) {
                count += mUsersList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            if (position == HEADER ||
                    mUsersList == null || mUsersList.size() == 0) {
                return null;
            }
            // Shifts by one for the header row, so position 1 returns the first user.
            return mUsersList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            if (position == HEADER ||
                    mUsersList == null || mUsersList.size() == 0) {
                return -1;
            }
            // Returns -1 for the header; onListItemClick returns early for row 0 before using the
            // id.
            return mUsersList.get(position - 1).getId();
        }

        /**
         * Caches the row's subviews in the view's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private int type;
            protected ImageView image;
            protected TextView label;
            protected TextView caption;
			protected TextView location;
            protected TextView position;
            protected TextView point;
        }

        private View createView(ViewHolder holder, int position) {
            View view = null;
            LayoutInflater inflater = (LayoutInflater) mContext.get()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A user row is inflated only when there are users, which getCount guarantees for any
            // position above 0.
            if (
                    mUsersList != null && mUsersList.size() > 0) {
                view = inflater.inflate(R.layout.list_item_with_rank, null);
                holder.type = USER_TYPE;
                holder.image = (ImageView) view.findViewById(R.id.icon);
                holder.label = (TextView) view.findViewById(R.id.title);
                holder.caption = (TextView) view.findViewById(R.id.summary);
				holder.location = (TextView) view.findViewById(R.id.location);
                holder.position = (TextView) view.findViewById(R.id.rank_position);
                holder.point = (TextView) view.findViewById(R.id.rank_point);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Context context = mContext.get();
            ViewHolder holder;
            RankItem item;

            // For a new view the holder is stored as its tag; a recycled view already carries its
            // holder.
            if (view == null) {
                holder = new ViewHolder();
                if (position == HEADER) {
                    view = mHeaderView.get();
                    holder.type = HEADER_TYPE;
                } else {
                    view = createView(holder, position);
                }
                view.setTag(holder);
            }

            // Only user rows are bound here; the header already got its text in the constructor.
            if (position > HEADER) {
                holder = (ViewHolder) view.getTag();
                switch (holder.type) {
                    case USER_TYPE:
                        item = (RankItem) getItem(position);
                        String url = item.getImageUrl();
                        if (url != null) {
                            // The drawable from getImage is passed as the placeholder while the
                            // URL loads, and it is used alone when there is no URL.
                            UrlImageViewHelper.setUrlDrawable(holder.image, url, item.getImage());
                        } else {
                            holder.image.setImageResource(item.getImage());
                        }
                        holder.label.setText(item.getLabel());
                        holder.caption.setText(item.getCaption());
						// An empty location clears the text so a recycled row does not keep the
						// previous user's value.
						if(!"".equals(item.getLocation())){
							holder.location.setText(Html.fromHtml("<i>in loco</i> em " + item.getLocation()));
						} else {
							holder.location.setText("");
						}
                        holder.position.setText(String.valueOf(item.getPosition()));
                        // For example 120 points shows as "120 pontos".
                        holder.point.setText(String.valueOf(item.getPoint()) + " pontos");
                }
            }

            return view;
        }
    }

	/**
	 * Delivers loader failures on the thread whose looper it was created on, and reports them with
	 * the context if that context is still alive.
	 */
	protected static class RankingHandler extends Handler {

		private WeakReference<Context> mContext;

		public RankingHandler(Context context) {
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			Context context = mContext.get();
			if (context != null) {
				Bundle bundle = inputMessage.getData();
				String content = bundle.getString("content");
				// By the loaders' convention, obj carries the Throwable and the data bundle
				// carries the response body under "content".
				Throwable throwable = (Throwable) inputMessage.obj;
				OctopusApiClient.handleErrors(context, throwable, content);
			}
		}
	}

    /**
     * Fetches the current user's ranking position as a single integer.
     */
    protected static class RankingPositionLoader extends AsyncTaskLoader<Object> {

        private OctopusApiClient mClient;

        /**
         * Cached result, null when nothing has been fetched or after a reset.
         */
        Integer mData;

        /**
         * Weak so the loader does not keep the fragment's handler alive.
         */
        WeakReference<Handler> mHandler;

        public RankingPositionLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // This is set before the request so that a later start delivers it at once instead
                // of issuing a second request, unless a stop cancelled that request (see onFinish).
                // It is also what loadInBackground returns when the request fails, so a failed load
                // shows position 0.
                mData = 0;

                mClient = new OctopusApiClient(getContext(), true, "home");

                // The request is asynchronous; onStartLoading returns right away, and the result
                // reaches the loader through these callbacks.
                mClient.get(getContext(),"http://ws.service.example/api/ranking_position" , new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String responseBody) {
                        // The body must be a plain integer, for example "7" becomes position 7.
                        mData = Integer.valueOf(responseBody);
                    }

                    @Override
                    public void onFailure(Throwable error, String responseBody) {
                        // Failures are handed to the fragment's handler as a Message instead of
                        // being reported from this callback.
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            Bundle data = new Bundle();
                            data.putString("content", responseBody);
                            Message msg = new Message();
                            msg.setData(data);
                            msg.obj = error;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs after onSuccess or onFailure, so the background load
                        // returns whatever mData holds by then. A request that a stop cancelled
                        // leaves no cache, so the next start fetches again.
                        if (isStarted()) forceLoad(); else mData = null;
                    }

                });
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels this context's in-flight requests and any pending background load.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Clearing the cache makes the next start issue a new request.
            mData = null;
        }

        @Override
        public Object loadInBackground() {
            // The HTTP work is already done by then, so this just passes the cached value to the
            // loader's delivery.
            return mData;
        }

    }

    /**
     * Fetches the ranked user list and parses it into RankItems.
     */
    protected static class RankingUsersLoader extends AsyncTaskLoader<Object> {

        private OctopusApiClient mClient;

        /**
         * Cached list; null until a start, and empty while the request is running or if it failed.
         */
        List<RankItem> mData;

        WeakReference<Handler> mHandler;

        public RankingUsersLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            if (mData != null) {
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // An empty list is set before the request, so a failed request delivers no rows
                // and the screen shows only the header.
                mData = new ArrayList<RankItem>();

                mClient = new OctopusApiClient(getContext(), true, "rankings");

                mClient.get(getContext(),"http://ws.service.example/api/rank?limit=50" , new AsyncHttpResponseHandler() {
					
                    @Override
                    public void onFailure(Throwable error, String responseBody) {
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            Bundle data = new Bundle();
                            data.putString("content", responseBody);
                            Message msg = new Message();
                            msg.setData(data);
                            msg.obj = error;
                            handler.sendMessage(msg);
                        }
                    }

					@Override
					public void onSuccess(int statusCode, String responseBody) {

						// A parse error is silently caught: rows added before the error are kept
						// and still delivered by onFinish.
						try {

							// Expects an object whose "rank" array holds entries with a nested
							// "rank" object carrying position and points, and a "user" object with
							// id, thumb_url, full_name, expertise_city and in_loco.
							JSONObject json = new JSONObject(responseBody);
							JSONArray jsonUsers = json.getJSONArray("rank");

							for(int i=0; i<jsonUsers.length(); i++) {
								JSONObject user = jsonUsers.getJSONObject(i);

                                String expertiseCity = user.getJSONObject("rank").getJSONObject("user").getString("expertise_city");

                                // org.json's getString returns the text "null" for a JSON null, so
                                // it is turned into an empty string here and for in_loco below.
                                if ("null".equals(expertiseCity)) {
                                    expertiseCity = "";
                                }

								String inLoco = user.getJSONObject("rank").getJSONObject("user").getString("in_loco");
								
								if("null".equals(inLoco)){
									inLoco = "";
								}

								// Every entry gets the placeholder drawable and the type "user";
								// the user's thumb URL is loaded over it by the adapter.
								mData.add(new RankItem(
										user.getJSONObject("rank").getJSONObject("user").getLong("id"),
										R.drawable.thumb_placeholder,
										user.getJSONObject("rank").getJSONObject("user").getString("thumb_url"),
										user.getJSONObject("rank").getJSONObject("user").getString("full_name"),
                                        expertiseCity,
										inLoco,
										user.getJSONObject("rank").getInt("position"),
										user.getJSONObject("rank").getInt("points"),
										"user"
								));
							}
						} catch (Exception e) {
						}
					}
					@Override
                    public void onFinish() {
                        // Same completion rule as the position loader: deliver the list if still
                        // started, otherwise drop it so the next start refetches.
                        if (isStarted()) forceLoad(); else mData = null;
                    }

                });
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels in-flight requests for this context and any pending background load.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Clearing the cache makes the next start fetch the list again.
            mData = null;
        }

        @Override
        public List<RankItem> loadInBackground() {
            // Returns the list that onSuccess filled, or the empty list if the request failed.
            return mData;
        }

    }
}
