/*
 * Shows one place as three action-bar tabs: a board of posts under a place header, the users
 * online there, and the place ranking. Each tab's data comes from an AsyncTaskLoader that fetches
 * JSON over HTTP, fills its result in the response callback, then forces a load so onLoadFinished
 * builds the matching adapter. The board loads in order: header first, then posts, then older
 * pages when the adapter binds its trailing loading row. A PlaceHandler holding weak references
 * carries paging requests, errors and the per-post action dialog back to the fragment.
 */
package br.com.alratec.octopus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.alratec.octopus.ComposerActivity;
import br.com.alratec.octopus.ImageActivity;
import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.PostItem;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.UploadIntentService;
import br.com.alratec.octopus.adapters.ImageCaptionItemAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as its own pull-to-refresh, tab, loader and scroll listener, so all four callback paths
 * share the same fields, and mTabPosition decides which loader result is allowed to build the list
 * adapter.
 */
public class PlaceFragment extends ListFragment implements PullToRefreshAttacher.OnRefreshListener, ActionBar.TabListener, LoaderManager.LoaderCallbacks<Object>, AbsListView.OnScrollListener {
	/**
	 * Loader ids passed to the LoaderManager; onCreateLoader and onLoadFinished switch on them.
	 * HEADER_LOADER and POSTS_LOADER run one after the other for the board tab, while
	 * MORE_POSTS_LOADER fetches one older page and is destroyed after each use.
	 */
	public static final int HEADER_LOADER = 0;
	public static final int POSTS_LOADER = 1;
	public static final int ONLINE_USERS_LOADER = 2;
	public static final int RANKING_LOADER = 3;
	public static final int MORE_POSTS_LOADER = 4;
	/**
	 * Request codes for ComposerActivity; onActivityResult uses them to tell a new post from an
	 * abuse report.
	 */
	private static final int POST_COMPOSER = 10;
	private static final int REPORT_COMPOSER = 11;
	
	private long mPlaceId;
	/**
	 * Selected tab: 0 is the board, 1 the online users, 2 the ranking. It is saved across
	 * recreation and reapplied after the tabs are rebuilt.
	 */
	private int mTabPosition = 0;
	/**
	 * Scroll state recorded by onScroll: the adapter position of the first visible row and that
	 * row's top pixel offset, restored with setSelectionFromTop whenever a loader result sets a
	 * new adapter.
	 */
	private int mListPosition;
	private int mListTop;
	/**
	 * The list's original divider, kept so the online and ranking tabs can get it back after the
	 * board tab removes it.
	 */
	private Drawable mDivider;
	/**
	 * Place header row, inflated apart from the list and handed to BoardAdapter, which returns it
	 * as its position 0 view.
	 */
	private View mHeaderView;
	private List<ListItem> mOnlineUsersList;
	private List<ListItem> mRankingList;
	/**
	 * Board data as built by PlacePostsLoader, keyed by posts (a List of PostItem) and hasMoreData
	 * (Boolean); older pages are appended to that same list.
	 */
	private HashMap<String, Object> mPostsList;
	/**
	 * Header data from PlaceHeaderLoader, keyed by name, phone, liked, followed, checkin,
	 * description, city, state and location; BoardAdapter reads it and writes the checkin and
	 * followed flags back.
	 */
	private HashMap<String, Object> mHeaderInfo;
	/**
	 * Read from the arguments only, so an automatic check-in is tried once, when the first board
	 * adapter is built, and not again after recreation.
	 */
	private boolean mDoCheckin;
	/**
	 * Shared by text posting, reporting and upload progress; each callback dismisses whichever
	 * dialog the field holds when it runs.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created in onAttach and cleared in onDetach; loaders and adapters hold it only through weak
	 * references.
	 */
	private Handler mHandler;
	PullToRefreshAttacher mPullToRefresh;
	private OctopusApiClient mPostingClient;
	/**
	 * Post id chosen for an abuse report, stored by PlaceHandler before the report composer opens
	 * and sent when that composer's result arrives.
	 */
	long mReportId;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// A saved state wins over the arguments so the tab and scroll position survive recreation;
		// on that path mDoCheckin keeps its default false.
		if (savedInstanceState != null) {
			mPlaceId = savedInstanceState.getLong("placeId");
			mTabPosition = savedInstanceState.getInt("tabSelected");
			mListPosition = savedInstanceState.getInt("listPosition");
			mListTop = savedInstanceState.getInt("listTop");
		} else if (getArguments() != null) {
			mPlaceId = getArguments().getLong("placeId");
			mDoCheckin = getArguments().getBoolean("doCheckin");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent because BoardAdapter returns it as an ordinary row rather than
		// adding it through addHeaderView.
		mHeaderView = inflater.inflate(R.layout.place_header, null);
		
		return inflater.inflate(R.layout.place, null);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The handler reaches the activity and this fragment through weak references, so a message
		// handled after either is gone is ignored.
		mHandler = new PlaceHandler(activity, this);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		// Loaders and adapters keep the handler only weakly, so once this reference is dropped
		// their later error and paging messages may have nowhere to go.
		mHandler = null;
		
		super.onDetach();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Assumes the host is MainActivity, which supplies the shared pull-to-refresh attacher
		// and, later, the drawer state.
		MainActivity activity = (MainActivity) getSupportActivity();
		activity.setTitle(getResources().getString(R.string.place));
		setEmptyText(getResources().getString(R.string.no_results_found));
		
		mPullToRefresh = activity.getPullToRefreshAttacher();
		mPullToRefresh.setRefreshableView(getListView(), this);
		// Scroll tracking stays off until a loader result fills the list, so emptying or refilling
		// it cannot overwrite the position restored from the saved state.
		getListView().setOnScrollListener(null);
		
		// Captured only on the first call, before any board tab selection sets the divider to
		// null.
		if (mDivider == null) mDivider = getListView().getDivider();
		
		View btnPost = getView().findViewById(R.id.btn_place_post_text);
		// Both post buttons open the composer with the same request code; only the title and the
		// attach_image extra differ, and onActivityResult tells them apart by whether an image
		// came back.
		btnPost.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				Intent intent = new Intent(getSupportActivity(), ComposerActivity.class);
				intent.putExtra("title", getResources().getString(R.string.create_post));
				intent.putExtra("allow_attach", true);
				intent.putExtra("attach_image", false);
				startActivityForResult(intent, POST_COMPOSER);
			  }
			});
		View btnPostImage = getView().findViewById(R.id.btn_place_post_image);
		btnPostImage.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				Intent intent = new Intent(getSupportActivity(), ComposerActivity.class);
				intent.putExtra("title", getResources().getString(R.string.create_post_with_image));
				intent.putExtra("allow_attach", true);
				intent.putExtra("attach_image", true);
				startActivityForResult(intent, POST_COMPOSER);
			  }
			});
		
		// Saved first because adding the first tab to an empty action bar selects it and fires
		// onTabSelected, which would reset mTabPosition to 0 before the saved tab is reapplied.
		int position = mTabPosition;
		ActionBar ab = getSupportActionBar();
		// Clears tabs left from an earlier view of this fragment so three are not added on top of
		// existing ones.
		ab.removeAllTabs();
		ab.addTab(ab.newTab()
		        .setText(getResources().getString(R.string.board))
		        .setTabListener(this));
		ab.addTab(ab.newTab()
		        .setText(getResources().getString(R.string.online))
		        .setTabListener(this));
		ab.addTab(ab.newTab()
		        .setText(getResources().getString(R.string.ranking))
		        .setTabListener(this));
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Selecting the restored tab starts that tab's loader through onTabSelected.
		ab.setSelectedNavigationItem(position);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				boolean itemSelected = true;
				
				// The header row has no post behind it
				if (mTabPosition == 0 && adapter.getItemAtPosition(position) != null) {
					// getItem also returns null for the loading row, so only real post rows reach
					// this cast.
					PostItem post = (PostItem) adapter.getItemAtPosition(position);
					Message msg = new Message();
					msg.what = PlaceHandler.SHOW_DIALOG;
					// arg1 is 1 when the user id stored in UserData preferences matches the post
					// author, which makes PlaceHandler offer delete instead of report.
					msg.arg1 = (getSharedPreferences("UserData", Context.MODE_PRIVATE).getLong("id", 0) == post.getProfileId()) ? 1 : 0;
					// The row id is the post id from BoardAdapter.getItemId; it is boxed to Long
					// here and cast back to Long by PlaceHandler.
					msg.obj = id;
					mHandler.sendMessage(msg);
				} else {
					itemSelected = false;
				}
				
				return itemSelected;
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	*/
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Reads the first visible child's pixel offset, or 0 with no children. Example: item 7
		// scrolled 40 px above the top records position 7 and top -40, later restored with
		// setSelectionFromTop(7, -40).
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		mListPosition = firstVisibleItem;
		mListTop = top;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	*/
	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys are read back in onCreate; doCheckin is deliberately absent so recreation
		// does not repeat the check-in.
		outState.putInt("tabSelected", mTabPosition);
		outState.putLong("placeId", mPlaceId);
		outState.putInt("listPosition", mListPosition);
		outState.putInt("listTop", mListTop);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Detaches the list from the activity-wide attacher, which outlives this fragment's view.
		mPullToRefresh.setRefreshableView(null, null);
		setListAdapter(null);
		mHeaderView = null;
		// Stops upload broadcasts from reaching this fragment once its view is gone, covering an
		// upload still running at that moment.
		LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext()).unregisterReceiver(mUploadReceiver);
		
		ActionBar actionBar = getSupportActionBar();
		// Returns the shared action bar to standard navigation so the next screen does not inherit
		// these tabs.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == POST_COMPOSER && resultCode == Activity.RESULT_OK) {
			// A missing or empty message posts nothing, even when an image was picked.
			if (data.getStringExtra("message") != null && !data.getStringExtra("message").equals("")) {
				if (data.hasExtra("image")) {
					// Image posts go through UploadIntentService and report back by local
					// broadcast; the receiver is registered for progress, completion and error
					// before the service starts so no event is sent before anyone listens.
					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext());
				    manager.registerReceiver(mUploadReceiver, new IntentFilter("br.com.alratec.octopus.UPLOAD_COMPLETED"));
				    manager.registerReceiver(mUploadReceiver, new IntentFilter("br.com.alratec.octopus.UPLOAD_PROGRESS"));
				    manager.registerReceiver(mUploadReceiver, new IntentFilter("br.com.alratec.octopus.UPLOAD_ERROR"));
				    
					Intent service = new Intent(getSupportActivity(), UploadIntentService.class);
					// Form fields travel in a Bundle, and the service is also told the multipart
					// key, the file path from the composer, the MIME type and the target URL built
					// from mPlaceId.
					Bundle params = new Bundle();
					params.putString("post", data.getStringExtra("message"));
					service.putExtra("params", params);
					service.putExtra("uploadKey", "image");
					service.putExtra("uploadFile", data.getStringExtra("image"));
					service.putExtra("uploadType", "image/jpeg");
					service.putExtra("url", "http://backend.example/api/" + String.format("place/%d/post", mPlaceId));
					getSupportActivity().startService(service);
				} else {
					// Text-only posts skip the service and go out directly from this fragment.
					mPostingClient = new OctopusApiClient(getSupportActivity(), true, "place");
					RequestParams params = new RequestParams();
					params.put("post", data.getStringExtra("message"));
					
					// The wait dialog cannot be cancelled by the user; onFinish dismisses it after
					// either success or failure.
					mProgressDialog = new ProgressDialog(getSupportActivity());
				    mProgressDialog.setMessage(getResources().getString(R.string.wait));
				    mProgressDialog.setCanceledOnTouchOutside(false);
				    mProgressDialog.setCancelable(false);
				    mProgressDialog.show();
					
					mPostingClient.post(getSupportActivity(), "http://backend.example/api/" + String.format("place/%d/post", mPlaceId), params, new AsyncHttpResponseHandler() {
						/* (non-Javadoc)
						 * @see com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int, java.lang.String)
						 */
						@Override
						public void onSuccess(int statusCode, String response) {
							// The response may arrive after the view was destroyed; refreshing
							// then would touch a list that no longer exists.
							if (getView() == null) return;
							// Shows the refresh indicator and reloads the current tab so the new
							// post appears at the top.
							mPullToRefresh.setRefreshing(true);
							onRefreshStarted(getView());
						}
						
						/* (non-Javadoc)
						 * @see com.loopj.android.http.AsyncHttpResponseHandler#onFailure(java.lang.Throwable, java.lang.String)
						 */
						@Override
						public void onFailure(Throwable error, String content) {
							OctopusApiClient.handleErrors(getSupportActivity(), error, content);
						}
						
						/* (non-Javadoc)
						 * @see com.loopj.android.http.AsyncHttpResponseHandler#onFinish()
						 */
						@Override
						public void onFinish() {
							mProgressDialog.dismiss();
						}
					});
				}
			}
		}
		
		if (requestCode == REPORT_COMPOSER && resultCode == Activity.RESULT_OK) {
			mProgressDialog = new ProgressDialog(getSupportActivity());
		    mProgressDialog.setMessage(getResources().getString(R.string.wait));
		    mProgressDialog.setCanceledOnTouchOutside(false);
		    mProgressDialog.setCancelable(false);
		    mProgressDialog.show();
		    
			// Stays empty if the package info lookup throws.
			String appVersion = "";
			try {
				appVersion = getSupportActivity().getPackageManager().getPackageInfo(getSupportActivity().getPackageName(), 0).versionName;
			} catch (Exception e) {
			}
			// The report body is the user's text and a period, then a new line with the app
			// version, the language code in brackets and the device model and OS release in
			// parentheses.
			String reportMessage = String.format("%s.\nOctopus %s [%s] (%s %s)", data.getStringExtra("message"), appVersion,
					Locale.getDefault().getLanguage(), android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
			
			OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "place");
			RequestParams params = new RequestParams();
	        params.put("message", reportMessage);
	        // mReportId was set by PlaceHandler just before the report composer opened.
	        params.put("post_id", ((Long) mReportId).toString());
			client.post("http://backend.example/api/" + String.format("place/%d/report_abuse", mPlaceId), params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String response) {
					// Display confirmation
					new AlertDialog.Builder(getSupportActivity())
					.setTitle(getResources().getString(R.string.app_name))
					.setMessage(getResources().getString(R.string.report_success))
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					OctopusApiClient.handleErrors(getSupportActivity(), error, content);
				}
				
				@Override
				public void onFinish() {
					mProgressDialog.dismiss();
				}
			});
			
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item id 1 is the reload action; onPrepareOptionsMenu finds it again by that id.
		menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload)).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MainActivity activity = (MainActivity) getSupportActivity();
		boolean drawerOpen = activity.isDrawerOpen();
		// The reload action is hidden while the navigation drawer is open.
		menu.findItem(1).setVisible(!drawerOpen);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item is treated as reload and reported as handled.
		mPullToRefresh.setRefreshing(true);
		onRefreshStarted(getView());
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener#onRefreshStarted(android.view.View)
	*/
	@Override
	public void onRefreshStarted(View listView) {
		// Destroying the loaders makes the initLoader calls that follow build new ones that fetch
		// again; otherwise initLoader would redeliver the cached results. MORE_POSTS_LOADER is not
		// listed because it is destroyed after each page.
		getLoaderManager().destroyLoader(HEADER_LOADER);
		getLoaderManager().destroyLoader(POSTS_LOADER);
		getLoaderManager().destroyLoader(ONLINE_USERS_LOADER);
		getLoaderManager().destroyLoader(RANKING_LOADER);
		
		// A refresh always lands at the top of the list, and the saved offsets are reset so later
		// restores agree.
		mListPosition = 0;
		mListTop = 0;
		getListView().setSelectionFromTop(0, 0);

		// Only the current tab is reloaded; the others fetch again when next selected.
		onTabSelected(mTabPosition);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		MainActivity activity = (MainActivity) getSupportActivity();
		Bundle bundle = new Bundle();
		// Only the online and ranking tabs open a profile, passing the row id as profileId; board
		// rows act through the buttons inside each post row instead.
		if (mTabPosition > 0) {
			// Profile
			ProfileFragment fragment = new ProfileFragment();
			bundle.putLong("profileId", id);
			fragment.setArguments(bundle);
			activity.navigateTo(fragment);
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Runs for user tab switches and for programmatic selection in onActivityCreated; it
		// records the tab, then reloads it.
		mTabPosition = tab.getPosition();
		onTabSelected(mTabPosition);
	}
	
	protected void onTabSelected(int tabPosition) {
		// Shows the spinner and hides the list and the post buttons until the loader result
		// arrives.
		getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
		getView().findViewById(android.R.id.list).setVisibility(View.GONE);
		getView().findViewById(R.id.bottom_container).setVisibility(View.GONE);
		getListView().setOnScrollListener(null);
		// Clearing the adapter is what lets onLoadFinished build a new one, since it only does so
		// while getListAdapter() returns null.
		setListAdapter(null);
		
		switch (tabPosition) {
			case 0:
				mPostsList = null;
				// The board tab shows no divider; the other tabs put the saved one back.
				getListView().setDivider(null);
				// Only the header is started here; its completion in onLoadFinished starts
				// POSTS_LOADER, so posts never render without header data.
				getLoaderManager().initLoader(HEADER_LOADER, null, this);
				break;
			case 1:
				mOnlineUsersList = null;
				getListView().setDivider(mDivider);
				getLoaderManager().initLoader(ONLINE_USERS_LOADER, null, this);
				break;
			case 2:
				mRankingList = null;
				getListView().setDivider(mDivider);
				getLoaderManager().initLoader(RANKING_LOADER, null, this);
				break;
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Receives the three upload actions registered in onActivityResult and drives a progress
	 * dialog until the upload ends.
	 */
	private BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("br.com.alratec.octopus.UPLOAD_PROGRESS".equals(intent.getAction())) {
				// A new horizontal dialog is made whenever none is showing, such as on the first
				// progress event of an upload.
				if (mProgressDialog == null || !mProgressDialog.isShowing()) {
					mProgressDialog = new ProgressDialog(getSupportActivity());
				    mProgressDialog.setMessage(getResources().getString(R.string.wait));
				    mProgressDialog.setCanceledOnTouchOutside(false);
				    mProgressDialog.setCancelable(false);
				    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				}

				int length = intent.getIntExtra("length", 0);
				int position = intent.getIntExtra("position", 0);
				// Example: length 2000 and position 500 shows 500 of 2000; once position reaches
				// length, or both extras are missing and default to 0, the bar turns
				// indeterminate.
				if (position >= length) {
					mProgressDialog.setIndeterminate(true);
				} else {
					mProgressDialog.setMax(length);
					mProgressDialog.setProgress(position);
				}
				
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			} else {
				// Completion and error both end the upload: the dialog closes and
				// unregisterReceiver drops this receiver for all three actions at once.
				mProgressDialog.dismiss();

				LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext()).unregisterReceiver(mUploadReceiver);
				if ("br.com.alratec.octopus.UPLOAD_COMPLETED".equals(intent.getAction())) {
					// A finished upload reloads the board so the new post shows.
					mPullToRefresh.setRefreshing(true);
					onRefreshStarted(getView());
 				} else if ("br.com.alratec.octopus.UPLOAD_ERROR".equals(intent.getAction())) {
 					// The error arrives as a Parcelable extra and is cast to Throwable for the
 					// shared error handler.
 					Throwable error = (Throwable)intent.getParcelableExtra("error");
 					String content = intent.getStringExtra("content");
					OctopusApiClient.handleErrors(getSupportActivity(), error, content);
				}
			}
		}
	};
	
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		Loader<Object> loader = null;
		
		switch (id) {
			case HEADER_LOADER:
				// Loaders get the application context, so holding a loader does not hold the
				// activity.
				loader = new PlaceHeaderLoader(getSupportApplication(), mHandler, mPlaceId);
				break;
			case POSTS_LOADER:
				// A null reference id asks for the newest page of posts.
				loader = new PlacePostsLoader(getSupportApplication(), mHandler, mPlaceId, null);
				break;
			case ONLINE_USERS_LOADER:
				loader = new PlaceOnlineUsersLoader(getSupportApplication(), mHandler, mPlaceId);
				break;
			case RANKING_LOADER:
				loader = new PlaceRankingLoader(getSupportApplication(), mHandler, mPlaceId);
				break;
			case MORE_POSTS_LOADER:
				@SuppressWarnings("unchecked")
				List<PostItem> posts = (List<PostItem>) mPostsList.get("posts");
				// Pages backward from the id of the last post currently in the list.
				loader = new PlacePostsLoader(getSupportApplication(), mHandler, mPlaceId, posts.get(posts.size() - 1).getId());
				break;
		}
		
		return loader;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	public void onLoadFinished(Loader<Object> loader, Object data) {
		switch (loader.getId()) {
			case HEADER_LOADER:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) data;
				mHeaderInfo = result;
				// The action bar title switches from the generic place label to the place's name.
				getSupportActivity().setTitle((String)mHeaderInfo.get("name"));
				// Posts are fetched only now because BoardAdapter needs mHeaderInfo to fill its
				// header row.
				getLoaderManager().initLoader(POSTS_LOADER, null, this);
				break;
			case POSTS_LOADER:
				// The refresh indicator stops even when the user has moved to another tab; the
				// posts are then ignored.
				mPullToRefresh.setRefreshComplete();
				if (mTabPosition == 0) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> postsList = (HashMap<String, Object>) data;
					mPostsList = postsList;
					// An adapter is built once per tab selection; onTabSelected clears it to allow
					// the next build.
					if (getListAdapter() == null) {
						getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
						getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);
						@SuppressWarnings("unchecked")
						List<PostItem> posts = (List<PostItem>) mPostsList.get("posts");
						setListAdapter(new BoardAdapter(getSupportActivity(), mPlaceId, mHandler, mHeaderView, mHeaderInfo, posts, (Boolean) mPostsList.get("hasMoreData"), mDoCheckin));
						// One-shot: later refreshes and pages do not check in again.
						mDoCheckin = false;
						// The saved scroll is restored before scroll tracking resumes, so the
						// restore is not overwritten.
						getListView().setSelectionFromTop(mListPosition, mListTop);
						getListView().setOnScrollListener(this);				}
				}
				break;
			case ONLINE_USERS_LOADER:
				mPullToRefresh.setRefreshComplete();
				// Same pattern as the board: data for a tab that is no longer selected is dropped.
				if (mTabPosition == 1) {
					@SuppressWarnings("unchecked")
					List<ListItem> onlineUsersList = (List<ListItem>) data;
					mOnlineUsersList = onlineUsersList;
					if (getListAdapter() == null) {
						getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
						getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
						setListAdapter(new OnlineUsersAdapter(getSupportActivity(), mOnlineUsersList));
						getListView().setSelectionFromTop(mListPosition, mListTop);
						getListView().setOnScrollListener(this);
					}
				}
				break;
			case RANKING_LOADER:
				mPullToRefresh.setRefreshComplete();
				if (mTabPosition == 2) {
					@SuppressWarnings("unchecked")
					List<ListItem> rankingList = (List<ListItem>) data;
					mRankingList = rankingList;
					if (getListAdapter() == null) {
						getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
						getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
						setListAdapter(new ImageCaptionItemAdapter(getSupportActivity(), mRankingList));
						getListView().setSelectionFromTop(mListPosition, mListTop);
						getListView().setOnScrollListener(this);
					}
				}
				break;
			case MORE_POSTS_LOADER:
				if (mTabPosition == 0) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> newData = (HashMap<String, Object>) data;
					// The new page's flag replaces the old one; when it is false the next adapter
					// has no loading row.
					boolean hasMoreData = (Boolean) newData.get("hasMoreData");
					mPostsList.put("hasMoreData", hasMoreData);
					@SuppressWarnings("unchecked")
					List<PostItem> posts = (List<PostItem>) mPostsList.get("posts");
					@SuppressWarnings("unchecked")
					List<PostItem> newPosts = (List<PostItem>) newData.get("posts");
					// Appends to the list stored in mPostsList, so the board data keeps every page
					// fetched so far.
					posts.addAll(newPosts);
					// A new adapter is built instead of notifying the old one; doCheckin is passed
					// as false so the check-in is not retried.
					setListAdapter(new BoardAdapter(getSupportActivity(), mPlaceId, mHandler, mHeaderView, mHeaderInfo, posts, hasMoreData, false));
					getListView().setSelectionFromTop(mListPosition, mListTop);
					// Destroyed so the next MORE_POSTS message creates a fresh loader for the new
					// last post instead of redelivering this page.
					getLoaderManager().destroyLoader(MORE_POSTS_LOADER);
				}
				break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// Header data is dropped with its loader; the more-posts loader leaves the adapter alone
		// because the board still shows the appended pages.
		if (loader.getId() == HEADER_LOADER) {
			mHeaderInfo = null;
		} else if (loader.getId() != MORE_POSTS_LOADER) {
			setListAdapter(null);
		}
	}

	/**
	 * Board list adapter: row 0 is the place header, rows 1 to N are posts, and when more data
	 * exists one extra loading row whose binding asks the handler for the next page. Context,
	 * handler, header view, header data and header buttons are held weakly.
	 */
	public static class BoardAdapter extends BaseAdapter {
		WeakReference<Context> mContext;
		WeakReference<Handler> mHandler;
		private WeakReference<View> mHeaderView;
		WeakReference<HashMap<String, Object>> mHeaderInfo;
		private boolean mHasMoreData;
		long mPlaceId;
		private List<PostItem> mPosts;
		WeakReference<Button> mBtnCheckin;
		WeakReference<TextView> mCurrentPlaceText;
		WeakReference<Button> mBtnFavorite;
		
		@SuppressWarnings("deprecation")
		public BoardAdapter(Activity context, long placeId, Handler handler, View headerView, HashMap<String, Object> headerInfo, List<PostItem> posts, boolean hasMoreData, boolean doCheckin) {
			mContext = new WeakReference<Context>(context);
			mHandler = new WeakReference<Handler>(handler);
			mHeaderView = new WeakReference<View>(headerView);
			mHeaderInfo = new WeakReference<HashMap<String, Object>>(headerInfo);
			mHasMoreData = hasMoreData;
			mPlaceId = placeId;
			mPosts = posts;

			// Each new adapter refills the shared header view from headerInfo and replaces its
			// button listeners.
			TextView tv = (TextView) headerView.findViewById(R.id.title);
			tv.setText((String)headerInfo.get("name"));
			String description = (String)headerInfo.get("description");
			// Without a description the header shows the city and state joined by a slash.
			if (description == null)
				description = String.format("%s/%s", headerInfo.get("city"), headerInfo.get("state"));
			else 
				description = String.format("%s", description);
			tv = (TextView) headerView.findViewById(R.id.description);
			tv.setText(description);
			tv = (TextView) headerView.findViewById(R.id.phone);
			tv.setText((String)headerInfo.get("phone"));
			
			Button btnCheckin = (Button)headerView.findViewById(R.id.btn_place_checkin);
			mBtnCheckin = new WeakReference<Button>(btnCheckin);
			TextView currentPlace = (TextView)headerView.findViewById(R.id.current_place);
			mCurrentPlaceText = new WeakReference<TextView>(currentPlace);
			Button btnFavorite = (Button)headerView.findViewById(R.id.btn_place_favorite);
			mBtnFavorite = new WeakReference<Button>(btnFavorite);
			// Button tags record state: 1 means followed or checked in, null means not; the click
			// listeners test the tag, not the header map.
			if ((headerInfo.get("followed") != null) && ((Boolean)headerInfo.get("followed"))) {
				btnFavorite.setText(context.getResources().getString(R.string.followed));
				btnFavorite.setTag(1);
			} else {
				btnFavorite.setText(context.getResources().getString(R.string.do_follow));
				btnFavorite.setTag(null);
			}
			if ((headerInfo.get("checkin") != null) && ((Boolean)headerInfo.get("checkin"))) {
				currentPlace.setVisibility(View.VISIBLE);
				btnCheckin.setText(R.string.in_loco);
				btnCheckin.setBackgroundResource(R.drawable.btn_green);
				btnCheckin.setTextColor(context.getResources().getColor(android.R.color.white));
				btnCheckin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checkin_inverted, 0, 0, 0);
				btnCheckin.setTag(1);
			} else {
				currentPlace.setVisibility(View.GONE);
				btnCheckin.setText(R.string.checkin);
				btnCheckin.setBackgroundResource(R.drawable.btn_checkin);
				btnCheckin.setTextColor(context.getResources().getColor(android.R.color.white));
				btnCheckin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checkin_inverted, 0, 0, 0);
				btnCheckin.setTag(null);
			}
			btnCheckin.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					  Context context = mContext.get();
					  if (context != null) {
						  MainActivity activity = (MainActivity)context;
						  Location currentLocation = activity.getLocationClient().getLastLocation();
						  Location placeLocation = (Location) mHeaderInfo.get().get("location");
						  // Check-in needs a current location within 500 metres of the place; a
						  // missing fix or missing place location counts as too far.
						  if ((currentLocation == null) || (placeLocation == null) || (currentLocation.distanceTo(placeLocation) > 500)) {
							  new AlertDialog.Builder(context)
							  .setMessage(context.getResources().getString(R.string.place_far))
							  .setPositiveButton(android.R.string.ok, null)
							  .create()
							  .show();
						  } else {
							  // A tag of 1 means already checked in, so only the confirmation
							  // toast is shown again.
							  if (mBtnCheckin.get().getTag() == null) {
								  new AlertDialog.Builder(context)
								  .setTitle(R.string.checkin)
								  .setMessage(R.string.confirm_checkin)
								  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) { 
											Context context = mContext.get();
											// The header map and button change before the request
											// is sent, so the UI shows the check-in even while the
											// request is still running.
											mHeaderInfo.get().put("checkin", true);
											mCurrentPlaceText.get().setVisibility(View.VISIBLE);
											mBtnCheckin.get().setText(R.string.in_loco);
											mBtnCheckin.get().setBackgroundResource(R.drawable.btn_green);
											mBtnCheckin.get().setTextColor(context.getResources().getColor(android.R.color.white));
											mBtnCheckin.get().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checkin_inverted, 0, 0, 0);
											mBtnCheckin.get().setTag(1);
											Toast.makeText(context, R.string.checkin_made, Toast.LENGTH_SHORT).show();
											OctopusApiClient client = new OctopusApiClient(context, true, "place");
											RequestParams params = new RequestParams();
									        params.put("place_id", ((Long) mPlaceId).toString());
											client.post("http://backend.example/api/checkin", params, new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(int statusCode, String respose) {
													// On success a local broadcast with the RUN action
													// carries the place id and name to receivers inside
													// the app.
													Intent intent = new Intent("android.intent.action.RUN");
													intent.putExtra("placeId", mPlaceId);
													intent.putExtra("placeName", (String)mHeaderInfo.get().get("name"));
													LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(intent);
												}
												@Override
												public void onFailure(Throwable error, String content) {
													OctopusApiClient.handleErrors(mContext.get(), error, content);
												}
											});
								        }
								    })
								    .setNegativeButton(android.R.string.no, null)
								    .create()
								    .show();
							  } else {
								  Toast.makeText(context, R.string.checkin_made, Toast.LENGTH_SHORT).show();
							  }
						  }
					  }
				  }
				});
			// An automatic check-in goes through the same click path, including the distance check
			// and the confirmation dialog.
			if (doCheckin) btnCheckin.performClick();
			btnFavorite.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					  Context context = mContext.get();
					  Button btnFavorite = mBtnFavorite.get();
					  HashMap<String, Object> headerInfo = mHeaderInfo.get();
					  if ((context != null) && (btnFavorite != null) && (headerInfo != null)) {
						  OctopusApiClient client = new OctopusApiClient(context, true, "place");
						  // Follow and unfollow toggle the tag, update the map and label at once,
						  // then send POST or DELETE to the same follow path with no response
						  // handler.
						  if (btnFavorite.getTag() == null) {
							  headerInfo.put("followed", true);
							  Toast.makeText(context, R.string.followed_message, Toast.LENGTH_SHORT).show();
							  btnFavorite.setText(context.getResources().getString(R.string.followed));
							  btnFavorite.setTag(1);
							  client.post("http://backend.example/api/" + String.format("place/%d/follow", mPlaceId), new RequestParams(), null);
						  } else {
							  headerInfo.put("followed", false);
							  Toast.makeText(context, R.string.unfollowed_message, Toast.LENGTH_SHORT).show();
							  btnFavorite.setText(context.getResources().getString(R.string.do_follow));
							  btnFavorite.setTag(null);
							  client.delete("http://backend.example/api/" + String.format("place/%d/follow", mPlaceId), null);
						  }
					  }
				  }
				});
			
		}
		
		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			// Example with 3 posts and more data: position 0 is type 0 (header), 1 to 3 are type 1
			// (posts), 4 is type 2 (loading).
			if (position == 0) {
				return 0;
			} else if (mHasMoreData && (position == mPosts.size() + 1)) {
				return 2;
			} else {
				return 1;
			}
		}

		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			// Three types so recycled views are never swapped between header, post and loading
			// rows.
			return 3;
		}

		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// One header row plus one per post plus an optional loading row: 3 posts with more
			// data gives 5, without gives 4.
			return mPosts.size() + 1 + (mHasMoreData ? 1 : 0 );
		}

		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
	        // Header and loading rows return null, which the fragment's long-click listener uses
	        // to skip them.
	        return (position == 0 || position > mPosts.size()) ? null : mPosts.get(position - 1);
		}

		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
	        // -1 for header and loading rows, otherwise the post's id.
	        return (position == 0 || position > mPosts.size()) ? -1 : mPosts.get(position - 1).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			Context context = mContext.get();
			
			// No row is built once the activity is gone.
			if (context == null) return null;
			
			// Reuse Views
			if (rowView == null) {
	        	if (position == 0) {
	        		// The header row reuses the single view passed in rather than inflating a new
	        		// one.
	        		rowView = mHeaderView.get();
	        	} else if (mHasMoreData && (position == mPosts.size() + 1)) {
	        		// The loading row is a plain centered label; its binding below triggers the
	        		// next page.
	        		TextView label = new TextView(context);
	        		label.setText(R.string.loading);
	        		label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	        		label.setPadding(0, 32, 0, 32);
	        		rowView = label;
	        	} else {
		            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            rowView = inflater.inflate(R.layout.post, null);
					// Configure a ViewHolder
					ViewHolder viewHolder = new ViewHolder();
					// Listeners are attached once per inflated row and read the PostItem from the
					// clicked view's tag, which each bind resets, so a recycled row acts on the
					// post it currently shows.
					viewHolder.header = rowView.findViewById(R.id.post_header);
					viewHolder.userPhoto = (ImageView) rowView.findViewById(R.id.picture);
					viewHolder.name = (TextView) rowView.findViewById(R.id.name);
					viewHolder.date = (TextView) rowView.findViewById(R.id.date);
					viewHolder.score = (TextView) rowView.findViewById(R.id.score);
					viewHolder.moreActions = (ImageView) rowView.findViewById(R.id.post_more_actions);
					viewHolder.content = (TextView) rowView.findViewById(R.id.post_content);
					viewHolder.btnComment = rowView.findViewById(R.id.btn_post_comment);
					viewHolder.totalComments = (TextView) rowView.findViewById(R.id.total_comments);
					viewHolder.btnLike = rowView.findViewById(R.id.btn_post_like);
					viewHolder.totalLikes = (TextView) rowView.findViewById(R.id.total_likes);
					viewHolder.poster = (ImageView) rowView.findViewById(R.id.post_image);
					viewHolder.header.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PostItem post = (PostItem) v.getTag();
							Context context = mContext.get();
							if (context != null) {
								// Load profile fragment
								ProfileFragment fragment = new ProfileFragment();
								Bundle bundle = new Bundle();
								bundle.putLong("profileId", post.getProfileId());
								fragment.setArguments(bundle);
								((MainActivity) context).navigateTo(fragment);
							}
						}
					});
					viewHolder.poster.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PostItem post = (PostItem) v.getTag();
							Context context = mContext.get();
							if (context != null) {
								Intent intent = new Intent(context, ImageActivity.class);
								intent.putExtra("postId", post.getId());
								intent.putExtra("posterImageUrl", post.getPosterImageUrl());
								intent.putExtra("imageUrl", post.getImageUrl());
								context.startActivity(intent);
							}
						}
					});
					viewHolder.moreActions.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Context context = mContext.get();
							PostItem post = (PostItem) v.getTag();
							if (context != null) {
								Message msg = new Message();
								msg.what = PlaceHandler.SHOW_DIALOG;
								msg.arg1 = (((MainActivity)context).getSharedPreferences("UserData", Context.MODE_PRIVATE).getLong("id", 0) == post.getProfileId()) ? 1 : 0;
								msg.obj = post.getId();
								// The handler is read from its weak reference without a check,
								// unlike the loading-row path.
								mHandler.get().sendMessage(msg);
							}
						}
					});
					viewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PostItem post = (PostItem) v.getTag();
							Context context = mContext.get();
							if (context != null) {
								PostFragment fragment = new PostFragment();
								Bundle bundle = new Bundle();
								bundle.putLong("postId", post.getId());
								fragment.setArguments(bundle);
								((MainActivity) context).navigateTo(fragment);
							}
						}
					});
					viewHolder.btnLike.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PostItem post = (PostItem) v.getTag();
							Context context = mContext.get();
							if (context != null) {
								// total_likes is looked up inside the like button view, so it must
								// be a descendant of btn_post_like. Example: 4 likes not yet liked
								// becomes 5 with ic_like and a POST; clicking again returns to 4
								// with a DELETE.
								TextView totalLikes = (TextView) v.findViewById(R.id.total_likes);
								OctopusApiClient client = new OctopusApiClient(context, true, "place");
								if (post.isLiked()) {
									post.setLiked(false);
									post.setTotalLikes(post.getTotalLikes() - 1);
									totalLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_recommendations, 0, 0, 0);
									client.delete("http://backend.example/api/" + String.format("post/%d/like", post.getId()), null);
								} else {
									post.setLiked(true);
									post.setTotalLikes(post.getTotalLikes() + 1);
									totalLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
									client.post("http://backend.example/api/" + String.format("post/%d/like", post.getId()), null);
								}
								totalLikes.setText(context.getResources().getQuantityString(R.plurals.spacedTotalLikes, post.getTotalLikes(), post.getTotalLikes() ));
							}
						}
					});
					rowView.setTag(viewHolder);
	        	}
			}
			
			// Binding the loading row is what triggers paging; while a more-posts loader exists,
			// repeated binds reach initLoader, which reuses it instead of starting a second fetch.
			if (mHasMoreData && (position == mPosts.size() + 1)) {
				Intent intent = new Intent();
				intent.putExtra("placeId", mPlaceId);
				Handler handler = mHandler.get();
				if (handler != null) {
					Message msg = new Message();
					msg.what = PlaceHandler.MORE_POSTS;
					handler.sendMessage(msg);
				}
			} else if (position > 0) {
	        	// Fill data in corresponding views
				ViewHolder holder = (ViewHolder) rowView.getTag();
				// Row positions are one ahead of list indexes because row 0 is the header.
				PostItem post = mPosts.get(position - 1);
				holder.header.setTag(post);
				holder.moreActions.setTag(post);
				UrlImageViewHelper.setUrlDrawable(holder.userPhoto, post.getUserPhotoUrl(), R.drawable.thumb_placeholder);
				holder.name.setText(post.getName());
				holder.date.setText(OctopusApiClient.formatDate(context, post.getDate()));
				holder.score.setText(context.getResources().getQuantityString(R.plurals.score, post.getScore(), post.getScore() ));
				holder.content.setText(post.getContent());
				holder.btnComment.setTag(post);
				holder.totalComments.setText(context.getResources().getQuantityString(R.plurals.spacedTotalComments, post.getTotalComments(), post.getTotalComments() ));
				holder.btnLike.setTag(post);
				holder.totalLikes.setText(context.getResources().getQuantityString(R.plurals.spacedTotalLikes, post.getTotalLikes(), post.getTotalLikes() ));
				if (post.isLiked()) {
					holder.totalLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
				} else {
					holder.totalLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_recommendations, 0, 0, 0);
				}
				// The poster gets its tag only when an image exists; otherwise it is hidden, so
				// its click listener cannot fire.
				if (post.getPosterImageUrl() != null) {
					UrlImageViewHelper.setUrlDrawable(holder.poster, post.getPosterImageUrl(), R.drawable.photo_placeholder);
					holder.poster.setVisibility(View.VISIBLE);
					holder.poster.setTag(post);
				} else {
					holder.poster.setVisibility(View.GONE);
				}
			}
	        return rowView;
		}

	    
	    /**
	     * Caches a post row's child views so binding avoids repeated findViewById calls.
	     */
	    private static class ViewHolder {
	    	protected View header;
	    	protected ImageView userPhoto;
	    	protected TextView name;
	    	protected TextView date;
	    	protected TextView score;
	    	protected ImageView moreActions;
	        protected TextView content;
	        protected View btnComment;
	        protected TextView totalComments;
	        protected View btnLike;
	        protected TextView totalLikes;
	        protected ImageView poster;
	      }
	}
	
	/**
	 * Rows for the online tab; each ListItem's extra is an Object array of score (Integer) and
	 * checked-in flag (Boolean), as built by PlaceOnlineUsersLoader.
	 */
	@SuppressWarnings("deprecation")
	public static class OnlineUsersAdapter extends ArrayAdapter<ListItem> {
		
		public OnlineUsersAdapter(Activity context, List<ListItem> result) {
			super(context, R.layout.online_user_item, result);
		}
		
		/* (non-Javadoc)
		 * @see android.widget.BaseAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
	        // Returns the user id, which onListItemClick passes on as profileId.
	        return getItem(position).getId();
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;
			
			// Reuse Views
			if (rowView == null) {
		        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        rowView = inflater.inflate(R.layout.online_user_item, null);
				// Configure a ViewHolder
				ViewHolder viewHolder = new ViewHolder();
				
				viewHolder.image = (ImageView) rowView.findViewById(R.id.icon);
				viewHolder.label = (TextView) rowView.findViewById(R.id.title);
				viewHolder.score = (TextView) rowView.findViewById(R.id.score);
				viewHolder.date = (TextView) rowView.findViewById(R.id.date);
				viewHolder.status = (TextView) rowView.findViewById(R.id.status);
				rowView.setTag(viewHolder);
			}
			
			// Fill data in corresponding views
			ViewHolder holder = (ViewHolder) rowView.getTag();
			ListItem item = getItem(position);
			String url = item.getImageUrl();
			if (url != null) {
				// With a URL the item's drawable serves as the placeholder; without one it is
				// shown directly.
				UrlImageViewHelper.setUrlDrawable(holder.image, url, item.getImage());
			} else {
				holder.image.setImageResource(item.getImage());
			}
			Object[] extra = (Object[]) item.getExtra();
			// The casts rely on the extra layout set by PlaceOnlineUsersLoader.
			int score = (Integer) extra[0];
			holder.label.setText(item.getLabel());
			holder.score.setText(getContext().getResources().getQuantityString(R.plurals.score, score, score));
			// The caption holds the formatted date of the user's last check-in.
			holder.date.setText(item.getCaption());
			// Checked-in users get the highlighted status; others are shown as guests in black.
			if ((Boolean) extra[1]) {
				holder.status.setText(R.string.checked_in_loco);
				holder.status.setTextColor(getContext().getResources().getColor(R.color.light_blue));
			} else {
				holder.status.setText(R.string.guest);
				holder.status.setTextColor(Color.BLACK);
			}
	        return rowView;
		}
	    
	    private class ViewHolder {
	        protected ImageView image;
	        protected TextView label;
	        protected TextView score;
	        protected TextView date;
	        protected TextView status;
	      }
	}
	
	/**
	 * Runs on the main thread, where it was created in onAttach, and routes three message kinds:
	 * paging, loader errors and the per-post action dialog.
	 */
	protected static class PlaceHandler extends Handler {
		public static final int SHOW_DIALOG = 1;
		public static final int SHOW_ERROR = 0;
		public static final int MORE_POSTS = 2;
		/**
		 * mAuxId and flag keep the post id and chosen action (0 delete, 1 report) for the dialog's
		 * click listener; a later SHOW_DIALOG overwrites them.
		 */
		long mAuxId;
		int flag;
		WeakReference<Context> mContext;
		WeakReference<PlaceFragment> mFragment;
		
		public PlaceHandler(Context context, PlaceFragment fragment) {
			mContext = new WeakReference<Context>(context);
			mFragment = new WeakReference<PlaceFragment>(fragment);
		}
		
	    /* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			final Context context = mContext.get();
			final PlaceFragment fragment = mFragment.get();
			if ((context == null) || (fragment == null))  return;
			
			if (msg.what == MORE_POSTS) {
				// Starts the older-page fetch on the fragment's loader manager.
				fragment.getLoaderManager().initLoader(MORE_POSTS_LOADER, null, fragment);
			} else if (msg.what == SHOW_ERROR) {
				// Loaders put the response body under content and the throwable in obj.
				String content = msg.getData().getString("content");
				OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
			} else if (msg.what == SHOW_DIALOG) {
				// Two choices: delete for the user's own posts (arg1 1) or report for others, then
				// cancel; choosing cancel (which 1) does nothing.
				String[] actions = {"", context.getResources().getString(android.R.string.cancel)};
				mAuxId = (Long) msg.obj;
				if (msg.arg1 == 1) {
					flag = 0;
					actions[0] = context.getResources().getString(R.string.delete);
				} else {
					flag = 1;
					actions[0] = context.getResources().getString(R.string.report);
				}
				new AlertDialog.Builder(context)
				.setItems(actions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Context context = mContext.get();
						if (context != null) {
							if (which == 0) {
								if (flag == 0) {
									OctopusApiClient client = new OctopusApiClient(context, true, "place");
									client.delete("http://backend.example/api/" + String.format("post/%d", mAuxId), new AsyncHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, String response) {
											PlaceFragment fragment = mFragment.get();
											// After a delete the board reloads, but only while the
											// fragment still has a view.
											if (fragment != null && fragment.getView() != null) {
												fragment.mPullToRefresh.setRefreshing(true);
												fragment.onRefreshStarted(fragment.getListView());
											}
										}
										
										@Override
										public void onFailure(Throwable error, String content) {
											OctopusApiClient.handleErrors(mContext.get(), error, content);
										}
									});
								} else {
									PlaceFragment fragment = mFragment.get();
									if (fragment != null) {
										// The id is stored on the fragment because the report
										// itself is sent later, from onActivityResult.
										fragment.mReportId = mAuxId;
										Intent intent = new Intent(fragment.getSupportActivity(), ComposerActivity.class);
										intent.putExtra("title", fragment.getResources().getString(R.string.report_title));
										intent.putExtra("allow_attach", false);
										intent.putExtra("attach_image", false);
										fragment.startActivityForResult(intent, REPORT_COMPOSER);
									}
								}
							} 
						}
					}
				})
				.create()
				.show();
			}
		}
	}
	
	/**
	 * Each loader below follows one scheme: onStartLoading returns cached mData, or creates an
	 * empty container and starts an HTTP fetch whose callback fills it. onFinish then calls
	 * forceLoad so loadInBackground returns mData through the normal delivery path; if the loader
	 * was stopped meanwhile, mData is dropped so the next start fetches again.
	 */
	protected static class PlaceHeaderLoader extends AsyncTaskLoader<Object> {
		HashMap<String, Object> mData;
		private long mPlaceId;
		private OctopusApiClient mClient;
		WeakReference<Handler> mHandler;

		public PlaceHeaderLoader(Context context, Handler handler, long placeId) {
			super(context);
			mPlaceId = placeId;
			mHandler = new WeakReference<Handler>(handler);
		}
		
	    @Override
	    protected void onStartLoading() {
	        // Cached data is redelivered, for example after a configuration change, without a new
	        // request.
	        if (mData != null) {
	            deliverResult(mData);
	        } else if (takeContentChanged() || mData == null) {
				// Created before the request so onSuccess has a map to fill.
				mData = new HashMap<String, Object>();
				
		        mClient = new OctopusApiClient(getContext(), true, "place");
		        mClient.get(getContext(), "http://backend.example/api/" + String.format("place/%d", mPlaceId), new AsyncHttpResponseHandler() {
		            @Override
		            public void onFailure(Throwable error, String content) {
		            	// Failures go to the fragment's handler as SHOW_ERROR with the throwable
		            	// in obj and the response body under content; nothing is sent if the
		            	// handler is gone.
		            	Handler handler = mHandler.get();
		        		if (handler != null) {
		    				Bundle bundle = new Bundle();
		    				bundle.putString("content", content);
		        			Message msg = new Message();
		        			msg.setData(bundle);
		        			msg.what = PlaceHandler.SHOW_ERROR;
		        			msg.obj = error;
		        			handler.sendMessage(msg);
		        		}
		            }
		            @Override
		            public void onSuccess(int statusCode, String response) {
		            	try {
		        			// Any exception while parsing is caught below, so keys put before it
		        			// stay in mData and are delivered as they are.
		        			JSONObject object = new JSONObject(response);
		        			// The location carries only coordinates, for the 500 m check-in
		        			// distance test.
		        			Location location = new Location("");
		        			location.setLatitude(object.getDouble("latitude"));
		        			location.setLongitude(object.getDouble("longitude"));
		        			mData.put("name", object.getString("name"));
		        			mData.put("phone", object.getString("phone"));
		        			mData.put("liked", object.getBoolean("liked"));
		        			mData.put("followed", object.getBoolean("followed"));
		        			mData.put("checkin", object.getBoolean("checkin"));
		        			// A JSON null description stays null so the header falls back to city
		        			// and state.
		        			mData.put("description", object.isNull("description") ? null : object.getString("description"));
		        			mData.put("city", object.getString("city"));
		        			mData.put("state", object.getString("state"));
		        			mData.put("location", location);
		        		} catch (Exception e) {
		        		}
		            }
		            @Override
		            public void onFinish() {
		            	// Runs after success or failure: forceLoad delivers the filled or still
		            	// empty data only while the loader is started.
		            	if (isStarted()) forceLoad(); else mData = null;
		            }
		        });
	        }
	    }

	    @Override
	    protected void onStopLoading() {
	        // Cancels this client's in-flight requests and any pending background load.
	        mClient.cancelRequests(getContext(), true);
	        cancelLoad();
	    }

	    @Override
	    protected void onReset() {
	        super.onReset();

	        // Ensure the loader is stopped
	        onStopLoading();

	        // Clearing the cache makes the next start fetch again.
	        mData = null;
	    }

		@Override
		public Object loadInBackground() {
			// No work is done here; the data was filled on the response callback before forceLoad.
			return mData;
		}
	}
	
	/**
	 * Fetches the online users; each entry becomes a ListItem with the user id, thumb, full name,
	 * formatted last check-in as caption and an extra of score and checked-in flag.
	 */
	protected static class PlaceOnlineUsersLoader extends AsyncTaskLoader<Object> {
		List<ListItem> mData;
		private long mPlaceId;
		private OctopusApiClient mClient;
		WeakReference<Handler> mHandler;

		public PlaceOnlineUsersLoader(Context context, Handler handler, long placeId) {
			super(context);
			mPlaceId = placeId;
			mHandler = new WeakReference<Handler>(handler);
		}
		
	    @Override
	    protected void onStartLoading() {
	        if (mData != null) {
	            deliverResult(mData);
	        } else if (takeContentChanged() || mData == null) {
				// Starts empty, so a failed request delivers an empty list and the tab shows its
				// empty text.
				mData = new ArrayList<ListItem>();
				
		        mClient = new OctopusApiClient(getContext(), true, "place");
		        mClient.get(getContext(), "http://backend.example/api/" + String.format("place/%d/online_users", mPlaceId), new AsyncHttpResponseHandler() {
		            @Override
		            public void onFailure(Throwable error, String content) {
		            	Handler handler = mHandler.get();
		        		if (handler != null) {
		    				Bundle bundle = new Bundle();
		    				bundle.putString("content", content);
		        			Message msg = new Message();
		        			msg.setData(bundle);
		        			msg.what = PlaceHandler.SHOW_ERROR;
		        			msg.obj = error;
		        			handler.sendMessage(msg);
		        		}
		            }
		            @Override
		            public void onSuccess(int statusCode, String response) {
		            	try {
		        			JSONArray array = new JSONArray(response);
		        			for (int i = 0; i < array.length(); i++) {
		        				JSONObject object = array.getJSONObject(i);
		        				mData.add(new ListItem(
		        						object.getJSONObject("user").getLong("id"),
		        						R.drawable.thumb_placeholder,
	        							object.getJSONObject("user").getString("thumb_url"),
	        							object.getJSONObject("user").getString("full_name"),
	        							OctopusApiClient.formatDate(getContext(), OctopusApiClient.dateFromString(object.getString("last_checkin"))),
	        							0,
	        							new Object[] { object.getJSONObject("user").getInt("score"), object.getBoolean("is_checked_in") }));
		        			}
		        		} catch (Exception e) {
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
	 * Same scheme for the ranking; the reply wraps a place_rank array whose entries each hold
	 * another place_rank object with points and user.
	 */
	protected static class PlaceRankingLoader extends AsyncTaskLoader<Object> {
		List<ListItem> mData;
		private long mPlaceId;
		private OctopusApiClient mClient;
		WeakReference<Handler> mHandler;

		public PlaceRankingLoader(Context context, Handler handler, long placeId) {
			super(context);
			mPlaceId = placeId;
			mHandler = new WeakReference<Handler>(handler);
		}
		
	    @Override
	    protected void onStartLoading() {
	        if (mData != null) {
	            deliverResult(mData);
	        } else if (takeContentChanged() || mData == null) {
				mData = new ArrayList<ListItem>();
				
		        mClient = new OctopusApiClient(getContext(), true, "place");
		        mClient.get(getContext(), "http://backend.example/api/" + String.format("place/%d/rank", mPlaceId), new AsyncHttpResponseHandler() {
		            @Override
		            public void onFailure(Throwable error, String content) {
		            	Handler handler = mHandler.get();
		        		if (handler != null) {
		    				Bundle bundle = new Bundle();
		    				bundle.putString("content", content);
		        			Message msg = new Message();
		        			msg.setData(bundle);
		        			msg.what = PlaceHandler.SHOW_ERROR;
		        			msg.obj = error;
		        			handler.sendMessage(msg);
		        		}
		            }
		            @Override
		            public void onSuccess(int statusCode, String response) {
		            	try {
		        			JSONObject object = new JSONObject(response);
		        			JSONArray array = object.getJSONArray("place_rank");
		        			for (int i = 0; i < array.length(); i++) {
		        				object = array.getJSONObject(i);
		        				int score = object.getJSONObject("place_rank").getInt("points");
		        				// The caption is the points formatted through the score plural,
		        				// and no extra is attached.
		        				mData.add(new ListItem(
		        						object.getJSONObject("place_rank").getJSONObject("user").getLong("id"),
		        						R.drawable.thumb_placeholder,
	        							object.getJSONObject("place_rank").getJSONObject("user").getString("thumb_url"),
	        							object.getJSONObject("place_rank").getJSONObject("user").getString("full_name"),
	        							getContext().getResources().getQuantityString(R.plurals.score, score, score),
	        							0,
	        							null));
		        			}
		        		} catch (Exception e) {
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
	 * Fetches one page of posts; a null mRefId asks for the newest page, otherwise the page of
	 * posts before that id.
	 */
	protected static class PlacePostsLoader extends AsyncTaskLoader<Object> {
		HashMap<String, Object> mData;
		long mPlaceId;
		private Long mRefId;
		private OctopusApiClient mClient;
		WeakReference<Handler> mHandler;

		public PlacePostsLoader(Context context, Handler handler, long placeId, Long refId) {
			super(context);
			mPlaceId = placeId;
			mRefId = refId;
			mHandler = new WeakReference<Handler>(handler);
		}
		
	    @Override
	    protected void onStartLoading() {
	        if (mData != null) {
	            deliverResult(mData);
	        } else if (takeContentChanged() || mData == null) {
				// Defaults to an empty list with no more data, which a failed request delivers
				// unchanged.
				mData = new HashMap<String, Object>();
				mData.put("posts", new ArrayList<PostItem>());
				mData.put("hasMoreData", false);
				
		        mClient = new OctopusApiClient(getContext(), true, "place");
		        RequestParams params = new RequestParams();
		        if (mRefId != null) {
		        	params.put("direction", "before");
		        	params.put("ref_id", mRefId.toString());
		        }
		        mClient.get(getContext(), "http://backend.example/api/" + String.format("place/%d/posts", mPlaceId), params, new AsyncHttpResponseHandler() {
		            @Override
		            public void onFailure(Throwable error, String content) {
		            	Handler handler = mHandler.get();
		        		if (handler != null) {
		    				Bundle bundle = new Bundle();
		    				bundle.putString("content", content);
		        			Message msg = new Message();
		        			msg.setData(bundle);
		        			msg.what = PlaceHandler.SHOW_ERROR;
		        			msg.obj = error;
		        			handler.sendMessage(msg);
		        		}
		            }
		            @Override
		            public void onSuccess(int statusCode, String response) {
		            	try {
		        			JSONObject resultData = new JSONObject(response);
		        			JSONArray array = resultData.getJSONArray("posts");
		        			@SuppressWarnings("unchecked")
							List<PostItem> posts = (List<PostItem>) mData.get("posts");
		        			for (int i = 0; i < array.length(); i++) {
		        				JSONObject object = array.getJSONObject(i);
		        				PostItem post = new PostItem(
		        						object.getJSONObject("post").getLong("id"),
		        						mPlaceId,
		        						object.getJSONObject("post").getJSONObject("user").getLong("id"),
		        						object.getJSONObject("post").getJSONObject("user").getString("full_name"),
		        						object.getJSONObject("post").getJSONObject("user").getString("thumb_url"),
		        						object.getJSONObject("post").getString("post"),
		        						object.getJSONObject("post").getJSONObject("user").getInt("score"),
		        						OctopusApiClient.dateFromString(object.getJSONObject("post").getString("created_at")),
		        						object.getJSONObject("post").getInt("comments_count"),
		        						object.getJSONObject("post").getInt("likes_count"),
		        						object.getJSONObject("post").getBoolean("liked")
		        				);
		        				// Only posts whose image object has thumb_url get a poster; the
		        				// original URL then backs the full-size view in ImageActivity.
		        				if (object.getJSONObject("post").has("image") && object.getJSONObject("post").getJSONObject("image").has("thumb_url")) {
		        					post.setPosterImageUrl(object.getJSONObject("post").getJSONObject("image").getString("thumb_url"));
		        					post.setImageUrl(object.getJSONObject("post").getJSONObject("image").getString("original_url"));
		        				}
		        				posts.add(post);
		        			}
		        			if (posts.size() == 0) {
		        				mData.put("hasMoreData", false);
		        			} else {
	        					// More data exists while the server's first_id differs from the
	        					// last post received. Example: first_id 100 and a page ending at
	        					// id 151 gives true; a page ending at 100 gives false.
	        					mData.put("hasMoreData", resultData.getLong("first_id") != posts.get(posts.size() - 1).getId());
		        			}
		        		} catch (Exception e) {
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
}
