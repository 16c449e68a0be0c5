/*
 * Shows a searchable list of friends that an API returns for a Facebook access token, and opens a
 * profile when a row is tapped. If no token has been saved, a Facebook session is opened; its
 * callback keeps the token, closes the session and starts loader 0. The loader sends an HTTP GET,
 * parses the JSON reply into a list in its response handler, then forces a load whose background
 * step just returns that list to onLoadFinished. Failures travel through a Handler to
 * OctopusApiClient.handleErrors. Pull-to-refresh and the reload action destroy the loader and
 * fetch a new token, which repeats the whole cycle.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.adapters.ImageItemAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FacebookFriendsFragment extends ListFragment implements PullToRefreshAttacher.OnRefreshListener,
		LoaderManager.LoaderCallbacks<List<ListItem>>, AbsListView.OnScrollListener {
	private PullToRefreshAttacher mPullToRefresh;
	/**
	 * Null until a session callback or the saved state supplies it; null makes onActivityCreated
	 * open a session instead of starting the loader. It is saved under the key "facebookId".
	 */
	private String mFacebookToken;
	/**
	 * First visible row index and its pixel offset, updated by onScroll, kept across recreation
	 * and applied in onLoadFinished.
	 */
	private int mListPosition;
	private int mListTop;
	/**
	 * Built on attach with the activity as its context and dropped on detach; the loader only
	 * keeps a weak reference to it.
	 */
	private Handler mHandler;

	/**
	 * Closing and clearing the session right after copying its token means each getFacebookToken
	 * call opens a new session rather than reusing a cached one.
	 */
	Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d("Facebook", "openActiveSession callback");

			if (session.isOpened()) {
				Log.d("Facebook", "isOpened");
				mFacebookToken = session.getAccessToken();
				Log.d("Facebook", "Token received");
				Session.getActiveSession().closeAndClearTokenInformation();
				// initLoader reuses an existing loader 0 along with the token it was built with,
				// so onRefreshStarted destroys the loader before asking for a new token.
				getLoaderManager().initLoader(0, null, FacebookFriendsFragment.this);
			}

			Log.d("Facebook", "openActiveSession callback end");

			if (exception == null)
				Log.d("Facebook", "Exception: null");
			else
				Log.d("Facebook", "Exception: " + exception.toString());
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Facebook", "onCreate()");

		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			mFacebookToken = savedInstanceState.getString("facebookId");
			mListPosition = savedInstanceState.getInt("listPosition");
			mListTop = savedInstanceState.getInt("listTop");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("Facebook", "onAttach()");
		mHandler = new FacebookFriendsHandler(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("Facebook", "onDetach()");
		mHandler = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("Facebook", "onActivityCreated()");

		// The cast assumes the host activity is always MainActivity.
		MainActivity activity = ((MainActivity) getSupportActivity());

		activity.setTitle(getResources().getString(R.string.facebook_friends));
		setEmptyText(getResources().getString(R.string.no_results_found));

		mPullToRefresh = activity.getPullToRefreshAttacher();
		// This registration is undone in onDestroyView.
		mPullToRefresh.setRefreshableView(getListView(), this);

		// Setting initial values
		setListAdapter(null);
		// The scroll listener stays off until the list is filled; attaching it to the empty list
		// would report row 0 and overwrite the restored position.
		getListView().setOnScrollListener(null);

		// A token restored from saved state skips the Facebook login and goes straight to the
		// loader.
		if (mFacebookToken == null) {
			getFacebookToken();
		} else
			getLoaderManager().initLoader(0, null, FacebookFriendsFragment.this);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Log.d("Facebook", "onScroll()");
		View v = getListView().getChildAt(0);
		// Child 0 is the first visible row, and its top is negative when it is partly scrolled
		// off; an empty list gives 0.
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
		Log.d("Facebook", "onSaveInstanceState()");

		savedInstanceState.putString("facebookId", mFacebookToken);
		savedInstanceState.putInt("listPosition", mListPosition);
		savedInstanceState.putInt("listTop", mListTop);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("Facebook", "onDestroyView()");
		mPullToRefresh.setRefreshableView(null, null);
		setListAdapter(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d("Facebook", "onListItemClick()");

		// Closes any keyboard left open by the search view before switching to the profile screen.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getSupportActivity().getCurrentFocus();
		if (focus != null)
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		// The row id that the list passes in is used as the profile id.
		args.putLong("profileId", id);
		fragment.setArguments(args);
		((MainActivity) getSupportActivity()).navigateTo(fragment);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.d("Facebook", "onCreateOptionsMenu()");

		// Item ids 1 (reload) and 2 (search) are looked up again in onPrepareOptionsMenu and
		// onOptionsItemSelected; order 10 puts search before reload at order 20.
		MenuItem reloadItem = menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload)); // groupId,
		// itemId,
		// order,
		// title
		reloadItem.setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		SearchView searchView = new SearchView(getSupportActivity().getSupportActionBar().getThemedContext());
		searchView.setIconifiedByDefault(true);
		MenuItem searchItem = menu.add(Menu.NONE, 2, 10, getResources().getString(R.string.search)); // groupId,
		// itemId,
		// order,
		// title
		searchItem.setIcon(android.R.drawable.ic_menu_search).setActionView(searchView)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Submitting only hides the keyboard; the filtering itself happens on every text change.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View focus = getSupportActivity().getCurrentFocus();
				if (focus != null)
					inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<ListItem> adapter = (ArrayAdapter<ListItem>) getListAdapter();
				if (adapter != null)
					adapter.getFilter().filter(newText);
				return false;
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MainActivity activity = (MainActivity) getSupportActivity();
		// Both actions are hidden while the drawer is open.
		boolean drawerOpen = activity.isDrawerOpen();
		menu.findItem(1).setVisible(!drawerOpen);
		menu.findItem(2).setVisible(!drawerOpen);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only reload (id 1) reloads; the search item and the others keep their own handling.
		if (item.getItemId() != 1)
			return super.onOptionsItemSelected(item);
		// The spinner is started by hand here because no pull gesture began it; onLoadFinished
		// stops it.
		mPullToRefresh.setRefreshing(true); // Starts the spinner
		onRefreshStarted(getView());
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefreshStarted(View view) {
		Log.d("Facebook", "onRefreshStarted()");
		// Clearing the adapter lets onLoadFinished install a new one for the reloaded data.
		setListAdapter(null);
		getLoaderManager().destroyLoader(0);
		// There will be !null adapter after getFacebookToken() call -> will call
		// onLoadFinished() -> will setComplete pull progress.
		getFacebookToken();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login UI that openActiveSession can launch returns here, and the result is forwarded
		// so the session can finish opening and call the callback.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(getSupportActivity(), requestCode, resultCode, data);
	}

	private void getFacebookToken() {
		Log.d("Facebook", "getFacebookToken()");
		Activity p1 = getSupportActivity();
		Log.d("Facebook", "getFacebookToken() 2");

		if (p1 == null)
			Log.d("Facebook", "p1 = null");

		if (p1 != null)
			Log.d("Facebook", "p1 = not null");

		// Passing the fragment sends the login result to this fragment's onActivityResult; true
		// allows the login UI to be shown.
		Session.openActiveSession(p1, this, true, callback);
	}

	/**
	 * Created in onAttach, so it handles messages on the main thread and reports errors from the
	 * network callback with a live context.
	 */
	protected static class FacebookFriendsHandler extends Handler {
		private WeakReference<Context> mContext;

		public FacebookFriendsHandler(Context context) {
			Log.d("Facebook", "FacebookFriendsHandler()");
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity may already be gone, and in that case the error is dropped.
			Context context = mContext.get();

			if (context != null) {
				String content = msg.getData().getString("content");

				OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
			}
		}
	}

	/**
	 * The request runs asynchronously through the API client, so loadInBackground does no work
	 * itself; the client's onFinish triggers forceLoad once the list is ready.
	 */
	protected static class FacebookFriendsLoader extends AsyncTaskLoader<List<ListItem>> {
		/**
		 * Null means no request and no result; a non-null list means a request has been sent or
		 * has finished.
		 */
		List<ListItem> mData;
		private String mFacebookToken;
		private OctopusApiClient mClient;
		/**
		 * Held weakly so the loader does not keep the fragment's handler alive after the fragment
		 * detaches.
		 */
		WeakReference<Handler> mHandler;

		public FacebookFriendsLoader(Context context, Handler handler, String facebookToken) {
			super(context);
			Log.d("Facebook", "FacebookFriendsLoader()");
			mFacebookToken = facebookToken;
			mHandler = new WeakReference<Handler>(handler);
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			Log.d("Facebook", "onStartLoading()");
			// A loader restarted after its first result delivers the cached list without another
			// request. A request that a stop cancelled leaves no cache, so the next start sends it again.
			if (mData != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(mData);
			} else if (takeContentChanged() || mData == null) {

				// Setting mData before the request makes a second start deliver this list at once
				// instead of sending another request.
				mData = new ArrayList<ListItem>();

				mClient = new OctopusApiClient(getContext(), true, "friends");

				final RequestParams params = new RequestParams();
				// The token is sent as the auth_token parameter.
				params.put("auth_token", mFacebookToken);

				mClient.get(getContext(), "https://ws.api-service.example/api/user/fb_friends", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, String content) {
								try {
									Log.d("Facebook", "Api response: " + content);
									// The reply must be a JSON array of objects with id, thumb_url
									// and full_name; any parse error ends the loop and keeps the
									// rows already added.
									JSONArray friends = new JSONArray(content);
									JSONObject friend;

									for (int i = 0; i < friends.length(); i++) {
										friend = friends.getJSONObject(i);
										mData.add(new ListItem(friend.getLong("id"), R.drawable.thumb_placeholder,
												friend.getString("thumb_url"), friend.getString("full_name"), null, 0,
												null));
									}
								} catch (Exception e) {
								}
							}

							@Override
							public void onFailure(Throwable error, String content) {
								Log.d("Facebook", "onFailure()");
								Handler handler = mHandler.get();
								if (handler != null) {
									Bundle data = new Bundle();
									data.putString("content", content);
									// The Throwable goes in obj and the body goes under "content",
									// which is the layout handleMessage reads.
									Message msg = new Message();
									msg.setData(data);
									msg.obj = error;
									handler.sendMessage(msg);
								}
							}

							@Override
							public void onFinish() {
								Log.d("Facebook", "onFinish()");
								// Runs after both success and failure, so a failed request still
								// delivers its empty list and the empty text is shown.
								if (isStarted()) forceLoad(); else mData = null;
							}
						});
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			Log.d("Facebook", "onStopLoading()");

			// Attempt to cancel the current load task if possible.
			mClient.cancelRequests(getContext(), true);
			// Stops both the HTTP request and any pending background load.
			cancelLoad();
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			Log.d("Facebook", "onReset()");
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// At this point we can release the resources associated with 'mData'.
			mData = null;
		}

		/**
		 * Returns the list filled by the HTTP response handler.
		 */
		@Override
		public List<ListItem> loadInBackground() {
			// Returns the shared list itself, so the adapter receives the same object the response
			// handler filled.
			return mData;
		}
	}

	@Override
	public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
		// The application context is used because the loader can outlive the activity; the token
		// is read here, so it must be set before initLoader runs.
		return new FacebookFriendsLoader(getSupportApplication(), mHandler, mFacebookToken);
	}

	/**
	 * Called when a previously created loader has finished its load.
	 */
	@Override
	public void onLoadFinished(Loader<List<ListItem>> loader, List<ListItem> data) {
		Log.d("Facebook", "onLoadFinished()");

		// The adapter is installed only once, and later deliveries such as the cached list on
		// restart keep the current adapter; the position is restored before the scroll listener is
		// attached.
		if (getListAdapter() == null) {
			setListAdapter(new ImageItemAdapter(getSupportActivity(), data));
			getListView().setSelectionFromTop(mListPosition, mListTop);
			getListView().setOnScrollListener(this);
		}

		// Stops the pull-to-refresh spinner whether the spinner was started by a pull or by the
		// reload action.
		mPullToRefresh.setRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<List<ListItem>> loader) {
		Log.d("Facebook", "onLoaderReset()");
		setListAdapter(null);
	}

	/* AUXILIARY METHODS */

	public static void sleep(int seconds) {
		try {
			if (seconds > 2)
				Log.i("TCMFunctions", "Sleep(" + String.valueOf(seconds) + ")");
			// Seconds are turned into milliseconds, for example 3 gives 3000 ms, and only waits
			// longer than 2 seconds are logged.
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
