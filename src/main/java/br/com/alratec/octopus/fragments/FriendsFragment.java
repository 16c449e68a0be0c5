/*
 * Shows a profile's friends in a list, fetched by a loader that issues an HTTP request and turns
 * the returned JSON array into ListItem rows, with pull-to-refresh, a reload menu item and a
 * search box that filters the adapter. When the profile is the signed-in user's own, each row gets
 * a checkbox. Ticking any box swaps the add-friends button for an actions container. Tapping that
 * container sends one delete request per selected id, and a latch triggers a refresh once all of
 * them finish. Load failures pass from the loader to the fragment's handler, which hands them to
 * OctopusApiClient.handleErrors. The list's scroll position is saved and restored across
 * recreation.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.content.SharedPreferences;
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
import br.com.alratec.octopus.adapters.ImageCaptionItemAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FriendsFragment extends ListFragment implements
		PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<List<ListItem>>,
		AbsListView.OnScrollListener {
	private PullToRefreshAttacher mPullToRefresh;
	private long mProfileId;
	private boolean mIsMe;
	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	/**
	 * Index of the first visible row and its pixel offset, recorded by onScroll, saved with the
	 * instance state and reapplied by setSelectionFromTop when a new adapter is set.
	 */
	private int mListPosition;
	private int mListTop;
	private View mActionsContainer;
	/**
	 * Number of ticked boxes; any value above zero shows the actions container and hides the add
	 * button.
	 */
	private int mCheckedCount;
	/**
	 * Ids of ticked friends; rows read their tick from here, so a selection survives row
	 * recycling.
	 */
	private List<Long> mSelectedIds;
	/**
	 * Rebuilt for each delete batch with one count per selected id.
	 */
	private CountDownLatch mLatch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		mSelectedIds = new ArrayList<Long>();

		if (savedInstanceState != null) {
			mProfileId = savedInstanceState.getLong("profileId");
			mListPosition = savedInstanceState.getInt("listPosition");
			mListTop = savedInstanceState.getInt("listTop");
		} else if (getArguments() != null) {
			mProfileId = getArguments().getLong("profileId");
		}

		final SharedPreferences settings = getSharedPreferences("UserData", Context.MODE_PRIVATE);
		final long userId = settings.getLong("id", 0);
		// A zero id, from neither saved state nor arguments, means the stored user's own list, so
		// mIsMe is then true.
		if (mProfileId == 0)
			mProfileId = userId;

		mIsMe = mProfileId == userId ? true : false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Built on every attach and passed to the loader in onCreateLoader; it keeps only a weak
		// reference to the activity.
		mHandler = new FriendsHandler(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mHandler = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.friends, null);
		final Button btn = (Button) v.findViewById(android.R.id.button1);
		// The button that opens FacebookFriendsFragment is shown only on the user's own list.
		if (!mIsMe)
			btn.setVisibility(View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				View focus = getSupportActivity().getCurrentFocus();
				if (focus != null)
					imm.hideSoftInputFromWindow(focus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				MainActivity mainActivity = (MainActivity) getSupportActivity();
				mainActivity.navigateTo(new FacebookFriendsFragment());
			}
		});
		mActionsContainer = v.findViewById(R.id.actions_container);
		mActionsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressDialog.show();
				// With ids 7 and 9 selected the latch starts at 2; each request's onFinish lowers
				// it, and the wait below ends at 0.
				mLatch = new CountDownLatch(mSelectedIds.size());

				// Refresh the list once every delete request has finished
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						try {
							// Blocks a background thread rather than the UI thread until every
							// delete has finished, whether it succeeded or failed.
							mLatch.await();
						} catch (InterruptedException e) {

						}
						return null;
					}

					protected void onPostExecute(Void result) {
						// The view may have been destroyed during the wait, and the refresh below
						// needs it.
						if (getView() == null) return;
						mProgressDialog.dismiss();
						// Reuses the refresh path, which also clears the selection and restarts
						// the loader.
						mPullToRefresh.setRefreshing(true);
						onRefreshStarted(getView());
					}
				}.execute();

				OctopusApiClient client = new OctopusApiClient(
						getSupportActivity(), true, "invites");
				// One request per id, so ids 7 and 9 produce quit_friendship/7 and
				// quit_friendship/9.
				for (Long lid : mSelectedIds) {
					String url = "https://service.sample.example/api/"
							+ String.format("user/quit_friendship/%d", lid);
					client.delete(url, new AsyncHttpResponseHandler() {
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

		final MainActivity activity = (MainActivity) getSupportActivity();
		activity.setTitle(getResources().getString(R.string.friends));
		setEmptyText(getResources().getString(R.string.no_results_found));

		mPullToRefresh = activity.getPullToRefreshAttacher();
		mPullToRefresh.setRefreshableView(getListView(), this);

		mProgressDialog = new ProgressDialog(getSupportActivity());
		mProgressDialog.setMessage(getResources().getString(R.string.wait));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);

		// Scroll events stay unrecorded until onLoadFinished has restored the saved position and
		// reattached this listener.
		getListView().setOnScrollListener(null);
		getView().findViewById(R.id.progress_container).setVisibility(
				View.VISIBLE);
		getView().findViewById(android.R.id.list).setVisibility(View.GONE);
		// initLoader reuses an existing loader with id 0, so after recreation its cached list is
		// delivered instead of fetching again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Child 0 is the first visible row; its top is negative when the row is partly scrolled
		// off, and 0 when the list has no rows.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		mListPosition = firstVisibleItem;
		mListTop = top;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong("profileId", mProfileId);
		savedInstanceState.putInt("listPosition", mListPosition);
		savedInstanceState.putInt("listTop", mListTop);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The attacher belongs to the activity, so it must let go of this destroyed list.
		mPullToRefresh.setRefreshableView(null, null);
		// onLoadFinished builds an adapter only when none is set, so clearing it here makes the
		// next view get a fresh one.
		setListAdapter(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = getSupportActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		ProfileFragment fragment = new ProfileFragment();
		Bundle arguments = new Bundle();
		// The id is the adapter's item id for the tapped row, which ProfileFragment reads as its
		// profileId argument.
		arguments.putLong("profileId", id);
		fragment.setArguments(arguments);
		((MainActivity) getSupportActivity()).navigateTo(fragment);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item 1 is reload with order 20; item 2 is search with order 10, so search sits first.
		// onPrepareOptionsMenu looks both up by these ids.
		menu.add(
				0,
				1,
				20,
				getResources().getString(R.string.reload))
				.setIcon(R.drawable.ic_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		final SearchView searchView = new SearchView(getSupportActivity()
				.getSupportActionBar().getThemedContext());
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
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				View focus = getSupportActivity().getCurrentFocus();
				if (focus != null)
					imm.hideSoftInputFromWindow(focus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Filters the current adapter as the text changes; before the first load there is
				// no adapter and nothing happens.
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
		boolean drawerOpen = activity.isDrawerOpen();

		// Both action items are hidden while the navigation drawer is open.
		menu.findItem(1).setVisible(!drawerOpen);
		menu.findItem(2).setVisible(!drawerOpen);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mPullToRefresh.setRefreshing(true);
		onRefreshStarted(getView());
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefreshStarted(View view) {
		// Dropping the adapter hides the old rows behind the spinner and lets onLoadFinished build
		// a new one.
		setListAdapter(null);
		getView().findViewById(R.id.progress_container).setVisibility(
				View.VISIBLE);
		getView().findViewById(android.R.id.list).setVisibility(View.GONE);

		mActionsContainer.setVisibility(View.GONE);
		// Resets the selection so no stale ids are deleted, and restores the add button on the
		// user's own list.
		mCheckedCount = 0;
		mSelectedIds.clear();
		getView().findViewById(android.R.id.button1).setVisibility(
				mIsMe ? View.VISIBLE : View.GONE);

		// restartLoader replaces the loader with a new FriendsLoader that has no cache, so a new
		// request is issued.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
		return new FriendsLoader(getSupportApplication(), mHandler, mProfileId);
	}

	@Override
	public void onLoadFinished(Loader<List<ListItem>> loader,
			List<ListItem> result) {
		// If an adapter is already set, for example on a repeated delivery, the rows are left as
		// they are and only the refresh indicator is stopped.
		if (getListAdapter() == null) {
			ImageCaptionItemAdapter adapter = new ImageCaptionItemAdapter(
					getSupportActivity(), result) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);

					ListItem item = getItem(position);
					// extra is the Object[] { status, score } built by the loader.
					Object[] extra = (Object[]) item.getExtra();

					Integer score = (Integer) extra[1];
					TextView scoreTv = (TextView) v.findViewById(R.id.score);
					// The plural form is chosen by the score and the score is also the format
					// argument, so a score of 1 uses the singular form.
					scoreTv.setText(getResources().getQuantityString(
							R.plurals.score, score, score));

					TextView statusTv = (TextView) v.findViewById(R.id.status);
					Integer status = (Integer) extra[0];
					// Status 0 means no place and shows an empty label; 1 and 2 are set by the
					// loader from the friend's status field.
					statusTv.setText(status == 0 ? "" : status == 1 ? "in loco" : "visitante");

					CheckBox cb = (CheckBox) v.findViewById(R.id.select_item);
					cb.setVisibility(mIsMe ? View.VISIBLE : View.GONE);
					// The tag carries the friend id to the listener because recycled rows may
					// belong to a different item later; the tick is set before the listener.
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(mSelectedIds.contains(getItemId(position)));
					cb.setTag(getItemId(position));
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								// The count and the id list change together; the count alone
								// decides what is shown below.
								mCheckedCount++;
								mSelectedIds.add((Long) buttonView.getTag());
							} else {
								mCheckedCount--;
								mSelectedIds.remove((Long) buttonView.getTag());
							}

							if (mCheckedCount > 0) {
								mActionsContainer.setVisibility(View.VISIBLE);
								FriendsFragment.this.getView().findViewById(android.R.id.button1)
										.setVisibility(View.GONE);
							} else {
								mActionsContainer.setVisibility(View.GONE);
								FriendsFragment.this.getView().findViewById(android.R.id.button1)
										.setVisibility(View.VISIBLE);
							}
						}
					});

					return v;
				}
			};
			getView().findViewById(R.id.progress_container).setVisibility(
					View.GONE);
			getView().findViewById(android.R.id.list)
					.setVisibility(View.VISIBLE);
			adapter.setLayoutId(R.layout.user_snippet);
			setListAdapter(adapter);
			// The saved position is restored before the scroll listener returns, so the restore is
			// recorded as the current position.
			getListView().setSelectionFromTop(mListPosition, mListTop);
			getListView().setOnScrollListener(this);
		}
		mPullToRefresh.setRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<List<ListItem>> loader) {
		setListAdapter(null);
	}

	/**
	 * Delivers loader failures on the looper it was created on, which is the main thread when
	 * built in onAttach. It does nothing once the context has been collected.
	 */
	protected static class FriendsHandler extends Handler {
		private WeakReference<Context> mContext;

		public FriendsHandler(Context context) {
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(final Message msg) {
			Context context = mContext.get();
			if (context != null) {
				Bundle data = msg.getData();
				String content = data.getString("content");
				// msg.obj carries the Throwable and the "content" extra carries the response body,
				// as packed in FriendsLoader.onFailure.
				OctopusApiClient.handleErrors(context, (Throwable) msg.obj,
						content);
			}
		}
	}

	/**
	 * Does its fetching with the async HTTP client, not in loadInBackground. The response
	 * callbacks fill mData, and onFinish then calls forceLoad so that loadInBackground simply
	 * returns that list for delivery.
	 */
	protected static class FriendsLoader extends
			AsyncTaskLoader<List<ListItem>> {
		List<ListItem> mData;
		/**
		 * Weak, so the loader, which can outlive the fragment, does not keep its handler alive.
		 */
		WeakReference<Handler> mHandler;
		private long mProfileId;
		private OctopusApiClient mClient;

		public FriendsLoader(Context context, Handler handler, long profileId) {
			super(context);
			mProfileId = profileId;
			mHandler = new WeakReference<Handler>(handler);
		}

		@Override
		protected void onStartLoading() {
			// mData is non-null once a request has started, so a later start delivers the cached
			// list instead of issuing another request; a stop that cancelled the request leaves it null.
			if (mData != null) {
				deliverResult(mData);
			} else if (takeContentChanged() || mData == null) {
				mData = new ArrayList<ListItem>();
				mClient = new OctopusApiClient(getContext(), true, "friends");
				String url = "https://service.sample.example/api/"
						+ String.format("user/%d/friends", mProfileId);
				mClient.get(getContext(), url, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String response) {
						try {
							// Each element needs place_name, status, id, thumb_url, full_name and
							// score. Elements parsed before a failing one stay in mData.
							JSONArray friends = new JSONArray(response);
							for (int i = 0; i < friends.length(); i++) {
								JSONObject friend = friends
										.getJSONObject(i);
								String place = friend.getString("place_name");
								Integer status = 0;
								// A JSON null place_name comes back from getString as the text
								// "null". Status becomes 1 for "inloco", 2 for any other status,
								// and stays 0 with an empty place when there is none.
								if (place != null && !place.equals("null")) {
									if (friend.getString("status").equals(
											"inloco"))
										status = 1;
									else
										status = 2;
								} else
									place = "";

								mData.add(new ListItem(friend.getLong("id"),
										R.drawable.thumb_placeholder, friend
												.getString("thumb_url"), friend
												.getString("full_name"),
										place, 0, new Object[] { status,
												friend.getInt("score") }));
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(Throwable e, String content) {
						// The handler may already be collected after the fragment detached, and
						// then the error is dropped.
						Handler handler = mHandler.get();
						if (handler != null) {
							Bundle data = new Bundle();
							data.putString("content", content);
							Message msg = new Message();
							msg.setData(data);
							msg.obj = e;
							handler.sendMessage(msg);
						}
					}

					@Override
					public void onFinish() {
						// Runs after both success and failure, so the list is always delivered,
						// empty when the request failed. A request that a stop cancelled leaves no
						// cache, so the next start fetches again.
						if (isStarted()) forceLoad(); else mData = null;
					}
				});
			}
		}

		@Override
		protected void onStopLoading() {
			// Cancels the HTTP request, allowing interruption, as well as any pending background
			// load.
			mClient.cancelRequests(getContext(), true);
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();

			onStopLoading();
			// Clearing the cache after stopping makes the next start fetch again.
			mData = null;
		}

		@Override
		public List<ListItem> loadInBackground() {
			// No I/O happens here; the list was already filled by the response callbacks before
			// forceLoad ran.
			return mData;
		}
	}
}
