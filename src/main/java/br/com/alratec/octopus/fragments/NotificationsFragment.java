/*
 * Shows the signed-in profile's notifications, merging rows kept in a local SQLite table with new
 * ones fetched from the server. Every load restarts the database loader, which prunes old rows and
 * queries this profile's rows newest first. Its cursor builds mNotificationsList and only then
 * starts the network loader. When the network loader delivers, each fetched item is inserted into
 * the table and prepended to that list, the adapter and scroll position are restored, and the
 * network loader is destroyed. Clicking a row marks it read and opens a screen chosen by its event
 * type, and failed requests are reported through a Handler.
 */
package br.com.alratec.octopus.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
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

import br.com.alratec.octopus.Event;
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
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class NotificationsFragment extends ListFragment implements PullToRefreshAttacher.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Object>, AbsListView.OnScrollListener {
	/**
	 * Loader ids; onLoadFinished and onLoaderReset tell the two loaders apart by these values.
	 */
	private static final int MAIN_LOADER = 0;
	private static final int DATABASE_LOADER = 1;
	/**
	 * Profile whose notifications are shown; it is restored from saved state or read from the
	 * "UserData" preferences, defaulting to 0 when no id is stored.
	 */
	private long mProfileId;
	/**
	 * Null from the start of a refresh until the database branch of onLoadFinished rebuilds it;
	 * the network branch prepends to it.
	 */
	private List<ListItem> mNotificationsList;
	private PullToRefreshAttacher mPullToRefresh;
	/**
	 * Opened lazily in onCreateLoader and closed in onDestroyView and onLoaderReset.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Index of the first visible row and the pixel top of its view, written by onScroll, saved
	 * with the instance state and reapplied after each load.
	 */
	private int mListPosition, mListTop;
	/**
	 * Lives only while attached; the network loader keeps it only weakly.
	 */
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			mProfileId = savedInstanceState.getLong("profileId");
			mListPosition = savedInstanceState.getInt("listPosition");
			mListTop = savedInstanceState.getInt("listTop");
		} else {
			mProfileId = getSharedPreferences("UserData", Context.MODE_PRIVATE).getLong("id", 0L);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity activity = (MainActivity)getSupportActivity();
		activity.setTitle(getResources().getString(R.string.notifications));
		setEmptyText(getResources().getString(R.string.no_results_found));
		mPullToRefresh = activity.getPullToRefreshAttacher();
		mPullToRefresh.setRefreshableView(getListView(), this);
		// The scroll listener stays off until the list is filled, so scroll events on the empty
		// list cannot overwrite the saved position; onLoadFinished turns it back on after that position
		// is restored.
		getListView().setOnScrollListener(null);
		getLoaderManager().restartLoader(DATABASE_LOADER, null, this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The handler holds the activity weakly, so a late error message does not keep a finished
		// activity in memory.
		mHandler = new NotificationsHandler(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mHandler = null;
	}

	/**
	 * Marks the clicked notification read in memory (extra[1], which the adapter uses for the
	 * background) and in the table, then parses the event JSON kept in extra[0] and opens the
	 * matching screen. The table row updated is the one whose _id equals the list's item id. Types
	 * 1 to 3 open a post, 4 a place, 6 a friend's profile and 8 a user's recommendations, each
	 * with an id from the event data. Unlisted types do nothing, and a missing JSON key is
	 * swallowed, so the click then only marks the row read.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		final MainActivity activity = (MainActivity)getSupportActivity();
		Bundle args = new Bundle();
		ListItem item = (ListItem)lv.getItemAtPosition(position);
		Object[] vals = (Object[])item.getExtra();
		vals[1] = false;
		ContentValues values = new ContentValues();
		values.put("unread", 0);
		mDatabase.update("notifications", values, "_id = ?", new String[] { Long.valueOf(id).toString() });
		Event event = Event.parse((String)((Object[])item.getExtra())[0]);
		
		Log.d("NotificationsFragment", "event: " + event.getType());
		try {
			switch (event.getType()) {
			case 1:
			case 2:
			case 3:
				PostFragment postFragment = new PostFragment();
				args.putLong("postId", event.getData().getLong("post_id"));
				postFragment.setArguments(args);
				activity.navigateTo(postFragment);
				break;
			case 4:
				PlaceFragment placeFragment = new PlaceFragment();
				args.putLong("placeId", event.getData().getLong("place_id"));
				placeFragment.setArguments(args);
				activity.navigateTo(placeFragment);
				break;
			case 5:
				InvitesFragment invitesFragment = new InvitesFragment();
				activity.navigateTo(invitesFragment);
				break;
			case 6:
				ProfileFragment profileFragment = new ProfileFragment();
				args.putLong("profileId", event.getData().getLong("friend_id"));
				profileFragment.setArguments(args);
				activity.navigateTo(profileFragment);
				break;
			case 7:
				RecommendationsFragment recommendationsFragment = new RecommendationsFragment();
				activity.navigateTo(recommendationsFragment);
				break;
			case 8:
				RecommendationsFragment userRecommendationsFragment = new RecommendationsFragment();
				args.putLong("profileId", event.getData().getLong("user_id"));
				userRecommendationsFragment.setArguments(args);
				activity.navigateTo(userRecommendationsFragment);
				break;
			case 9:
				AchievementsFragment achievementsFragment = new AchievementsFragment();
				// Uses this fragment's own profile id, not a value from the event.
				args.putLong("profileId", mProfileId);
				achievementsFragment.setArguments(args);
				activity.navigateTo(achievementsFragment);
				break;
			case 10:
				(new AlertDialog.Builder(activity))
					.setTitle(
							event.getData().getString("title")).setMessage(
							event.getData().getString("message")).setPositiveButton(
							android.R.string.ok, null).create().show();

				// After showing the message dialog, a full reload is started, as from the menu.
				mPullToRefresh.setRefreshing(true);
				onRefreshStarted(getView());
				break;
			}
		} catch (JSONException e) {}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Child 0 is the first visible row; its top is negative when that row is partly scrolled
		// off, and is taken as 0 when the list has no children.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		mListPosition = firstVisibleItem;
		mListTop = top;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads from the table and then the server, with the refresh indicator
		// shown.
		mPullToRefresh.setRefreshing(true);
		onRefreshStarted(getView());
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("profileId", mProfileId);
		outState.putInt("listPosition", mListPosition);
		outState.putInt("listTop", mListTop);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mNotificationsList = null;
		mPullToRefresh.setRefreshableView(null, null);
		// Closing here makes the isOpen check in onCreateLoader open a new connection next time.
		if (mDatabase != null) mDatabase.close();
		setListAdapter(null);
	}
	
	
	/**
	 * Passes a failed request's Throwable (msg.obj) and response body (the "content" entry) to
	 * OctopusApiClient.handleErrors; messages arriving after the context is collected are dropped.
	 */
	protected static class NotificationsHandler extends Handler {
		private WeakReference<Context> mContext;
		
		public NotificationsHandler(Context context) {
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
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 1 is what onPrepareOptionsMenu and onOptionsItemSelected match on.
		MenuItem refresh = menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload)).setIcon(R.drawable.ic_refresh);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MainActivity activity = (MainActivity)getSupportActivity();
		boolean opened = activity.isDrawerOpen();
		// The reload action is hidden while the navigation drawer is open.
		menu.findItem(1).setVisible(!opened);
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
		// Shows the progress state until the network branch of onLoadFinished calls
		// setListShown(true).
		setListShown(false);
		mNotificationsList = null;
		getLoaderManager().restartLoader(DATABASE_LOADER, null, this);
	}
	
	/**
	 * Keeps the last delivered Cursor. On start it redelivers that cursor and queries again only
	 * when content changed or there is none. A cursor that is replaced, canceled or still held on
	 * reset is closed here. The database is held weakly; once it is collected, loadInBackground
	 * returns null.
	 */
	protected static class DatabaseLoader extends AsyncTaskLoader<Object> {
		private Cursor mCursor;
		private WeakReference<SQLiteDatabase> mDatabase;
		private long mProfileId;
		
		public DatabaseLoader(final Context context, SQLiteDatabase database, long profileId) {
			super(context);
			mProfileId = profileId;
			mDatabase = new WeakReference<SQLiteDatabase>(database);
		}
		
		@Override
		protected void onStartLoading() {
			if (mCursor != null) {
				deliverResult(mCursor);
			}
			if (takeContentChanged() || mCursor == null) {
				forceLoad();
			}
		}
		
		@Override
		public void deliverResult(Object data) {
			Cursor c = (Cursor)data;
			// A result that arrives after reset is closed and never delivered.
			if (isReset()) {
				if (c != null) {
					c.close();
				}
				return;
			}
			Cursor oldC = mCursor;
			mCursor = c;
			
			if (isStarted()) {
				super.deliverResult(c);
			}
			
			// The old cursor is closed only after the new one has been handed on, and never when
			// the same cursor is delivered twice.
			if (oldC != null && oldC != c && !oldC.isClosed()) {
				oldC.close();
			}
		}
		
		@Override
		protected void onStopLoading() {
			cancelLoad();
		}
		
		@Override
		public void onCanceled(Object data) {
			Cursor c = (Cursor)data;
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			mCursor = null;
		}

		@Override
		public Object loadInBackground() {
			Cursor cursor = null;
			SQLiteDatabase database = mDatabase.get();
			if (database != null) {
				// Runs for all profiles before the query; internal_date is filled with
				// CURRENT_DATE on insert, so a row stored seven or more days ago is removed while
				// one stored six days ago stays.
				database.execSQL("DELETE FROM notifications WHERE internal_date <= date('now', '-1 week')");
				cursor = database.query("notifications",
						new String[] { "_id", "description", "date", "data", "unread" },
						"profile_id = ?", new String[] { Long.valueOf(mProfileId).toString() }, null, null, "_id DESC");
			}
			return cursor;
		}
	}
	
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<Object> result = null;
		if (id == MAIN_LOADER) {
			// The network loader gets the application context and the weakly held error handler.
			result = new NotificationsLoader(getSupportApplication(), mHandler);
		} else {
			// Schema version 2; both upgrade and downgrade drop and recreate the table, so stored
			// notifications are lost on any version change.
			SQLiteOpenHelper helper = new SQLiteOpenHelper(getSupportActivity(), "notifications.db", null, 2) {

				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, "
							+ "profile_id INTEGER, "
							+ "description TEXT, "
							+ "date TEXT, "
							+ "data TEXT, "
							+ "unread INTEGER, "
							+ "internal_date DATE DEFAULT CURRENT_DATE);");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					db.execSQL("DROP TABLE IF EXISTS notifications;");
					onCreate(db);
				}
				
				@Override
				public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					onUpgrade(db, oldVersion, newVersion);
				}
			};
			// One connection serves every load; a new one opens only after the last was closed.
			if (mDatabase == null || !mDatabase.isOpen()) mDatabase = helper.getWritableDatabase();
			result = new DatabaseLoader(getSupportApplication(), mDatabase, mProfileId);
		}
		return result;
	}

	/**
	 * The network branch stores fetched items and shows the merged list; the database branch turns
	 * the cursor into ListItems and then starts the network loader.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if (loader.getId() == MAIN_LOADER) {
			// A refresh drops the list until the database loader rebuilds it. A fetch that ends
			// meanwhile keeps its list in this loader, and initLoader below delivers it again.
			if (mNotificationsList == null) return;
			List<ListItem> list = (List<ListItem>)data;
			// Store notifications in the database
			ListItem item = null;
			// Walks the fetched list backwards and prepends each item, so it keeps its order ahead
			// of the stored rows and the first item gets the highest _id. For fetched [A, B] and
			// stored [S], B is inserted and gives [B, S], then A gives [A, B, S], and the next
			// query by _id DESC returns the same A, B, S.
			for (int i = list.size() - 1; i >= 0; i--) {
				item = list.get(i);
				ContentValues values = new ContentValues();
				values.put("profile_id", mProfileId);
				values.put("description", item.getLabel());
				values.put("data", (String)((Object[])item.getExtra())[0]);
				// Stored from a Boolean and read back in the database branch as an int compared
				// with 0.
				values.put("unread", (Boolean)((Object[])item.getExtra())[1]);
				// The raw created_at string is stored; it is formatted for display only when rows
				// are read back.
				values.put("date", (String)((Object[])item.getExtra())[2]);
				// The new row _id becomes the item id, which the click handler uses for its
				// update; SQLiteDatabase.insert returns -1 when the row could not be inserted.
				item.setId(mDatabase.insert("notifications", null, values));
				// mNotificationsList is the one the database branch below built (checked above).
				mNotificationsList.add(0, item);
			}
			setListShown(true);
			setListAdapter(new ImageCaptionItemAdapter(getSupportActivity(), mNotificationsList) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					// The icon is hidden for every row, and unread rows get the title_blue
					// background.
					v.findViewById(R.id.icon).setVisibility(View.GONE);
					ListItem item = mNotificationsList.get(position);
					Boolean unread = (Boolean)((Object[])item.getExtra())[1];
					if (unread) {
						v.setBackgroundColor(NotificationsFragment.this.getResources().getColor(R.color.title_blue));
					} else {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
					return v;
				}
			});
			// Restores the position captured by onScroll or saved state before scroll events are
			// listened to again.
			getListView().setSelectionFromTop(mListPosition, mListTop);
			getListView().setOnScrollListener(this);
			mPullToRefresh.setRefreshComplete();
			// Destroying the network loader drops its cached list, so the next initLoader creates
			// a fresh loader that sends a new request.
			getLoaderManager().destroyLoader(MAIN_LOADER);
		} else {
			mNotificationsList = new ArrayList<ListItem>();
			Cursor c = (Cursor)data;
			while (c.moveToNext()) {
				// Items read from the table carry only the event JSON and the unread flag in
				// extra, with no raw date; the stored date string is parsed and formatted for
				// display.
				ListItem item = new ListItem(c.getLong(c.getColumnIndex("_id")),
								0,
								null,
								c.getString(c.getColumnIndex("description")),
								OctopusApiClient.formatDate(getSupportActivity(),
										OctopusApiClient.dateFromString(c.getString(c.getColumnIndex("date")))),
								0,
								new Object[] {
									c.getString(c.getColumnIndex("data")),
									(c.getInt(c.getColumnIndex("unread")) != 0)
								});
				mNotificationsList.add(item);
			}
			// The network fetch starts only after the stored rows are loaded, because its results
			// are prepended to this list. A fetch still running from before a refresh goes on,
			// and one that ended while this list was rebuilt is delivered again.
			getLoaderManager().initLoader(MAIN_LOADER, null, this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// Only a reset of the database loader closes the shared connection.
		if (loader.getId() == DATABASE_LOADER && mDatabase != null) mDatabase.close();
	}
	
	
	/**
	 * onStartLoading sends the HTTP request and fills mData from the response. onFinish then calls
	 * forceLoad for success or failure alike, and loadInBackground only returns mData, so the list
	 * reaches onLoadFinished through the normal loader path. On failure mData stays empty and the
	 * error is posted to the handler. A list already held is redelivered on restart instead of
	 * being fetched again.
	 */
	protected static class NotificationsLoader extends AsyncTaskLoader<Object> {
		List<ListItem> mData;
		private OctopusApiClient mClient;
		WeakReference<Handler> mHandler;
		
		public NotificationsLoader(Context context, Handler handler) {
			super(context);
			mHandler = new WeakReference<Handler>(handler);
		}
		
		@Override
		protected void onStartLoading() {
			if (mData != null) {
				deliverResult(mData);
			} else if (takeContentChanged() || mData == null) {
				mData = new ArrayList<ListItem>();
				mClient = new OctopusApiClient(getContext(), true, "home");
				mClient.get(getContext(), "https://ws.api-host.example/api/user/notifications", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						// Each element needs id, description, created_at and data. Every item
						// starts unread and keeps the raw created_at in extra[2] for storage. Any
						// parse error ends the loop and is swallowed, so items parsed before it
						// are kept.
						try {
							JSONArray notifications = new JSONArray(content);
							for (int i = 0; i < notifications.length(); i++) {
								JSONObject n = notifications.getJSONObject(i);
								mData.add(new ListItem(n.getLong("id"), 
										0,
										null,
										n.getString("description"),
										OctopusApiClient.formatDate(getContext(),
												OctopusApiClient.dateFromString(n.getString("created_at"))),
										0,
										new Object[] {
											n.getString("data"),
											Boolean.TRUE,
											n.getString("created_at")
										}));
							}
						} catch (Exception e) {
						}
					}
					
					@Override
					public void onFailure(Throwable e, String content) {
						// The fragment may have detached, leaving no handler to report to.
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
						// Runs after onSuccess or onFailure, so a failed request still delivers
						// the empty list.
						forceLoad();
					}
				});
			}
		}
		
		@Override
		protected void onStopLoading() {
			// Cancels the background load. A request already sent runs to its end, because the
			// server hands out each notification once; the list then waits in this loader.
			mClient.cancelRequests(getContext(), false);
			cancelLoad();
		}
		
		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			mData = null;
		}
		
		@Override
		public Object loadInBackground() {
			// Does no work of its own; the list was filled by the HTTP callback before forceLoad.
			return mData;
		}
	}
}
