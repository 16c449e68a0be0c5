/*
 * Shows a user's profile as one list: a header row with picture, name, score, counters and last
 * check-in place, a section title, then the user's recent activities. The profile id comes from
 * saved state, then the arguments, and falls back to the stored signed-in user; it also decides
 * whether the bottom bar with message, add-friend and recommend actions is shown. Two loaders
 * fetch the header map and the activity list with asynchronous HTTP requests, and their results
 * land in fields until both are present and the adapter can be built. Request failures go as
 * messages to a handler bound to the attached activity, which reports the error. Pull-to-refresh
 * and the reload menu item both destroy the two loaders and start them again.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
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
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Serves as its own refresh listener, loader callbacks and scroll listener, so the position
 * fields, stored results and header view below are shared by all of these callbacks.
 */
public class ProfileFragment extends ListFragment implements PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<Object>, AbsListView.OnScrollListener {
	/**
	 * Created anew on each add-friend tap and dismissed in that request's onFinish.
	 */
	private ProgressDialog mProgressDialog;
	private PullToRefreshAttacher mPullToRefresh;
	
    /**
     * Zero means no profile was given; onCreate then swaps in the signed-in user's id, which
     * itself defaults to zero when none is stored.
     */
    private long mProfileId;
    /**
     * True when the shown profile is the signed-in user's own; the bottom action bar stays hidden
     * in that case.
     */
    private boolean mIsMe;
    /**
     * Inflated in onCreateView, its buttons wired in onActivityCreated, filled by ProfileAdapter
     * and served as list row 0; released in onDestroyView.
     */
    private View mHeaderView;
    /**
     * Each result is null until its loader delivers and again after onLoaderReset, which is what
     * holds back the adapter until both have arrived.
     */
    private List<ListItem> mActivitiesList;
    private HashMap<String, Object> mHeaderInfo;
    /**
     * First visible row index and that row's pixel offset, kept by onScroll and saved in the
     * bundle; a row 5 scrolled 30 px past the top gives 5 and -30, which setSelectionFromTop later
     * puts back.
     */
    private int mListPosition;
    private int mListTop;
    /**
     * Exists only while attached; loaders receive it when they are created and keep it only
     * weakly.
     */
    private Handler mHandler;

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Saved state is read first, so the arguments are used only on the first creation.
		if (savedInstanceState != null) {
			mProfileId = savedInstanceState.getLong("profileId");

			mListPosition = savedInstanceState.getInt("listPosition");
			mListTop = savedInstanceState.getInt("listTop");
		} else {
			if (getArguments() != null)
				mProfileId = getArguments().getLong("profileId");
		}

        // The signed-in user's id is stored under "id"; 0 comes back when none is stored.
        SharedPreferences userData = getSharedPreferences("UserData", Context.MODE_PRIVATE); 

        // se nenhum perfil informado, buscar dados do usuario atual
		if (mProfileId == 0) {
			// With no id given the fragment shows the signed-in user, so the own-profile layout
			// applies.
			mProfileId = userData.getLong("id", 0);
			mIsMe = true;
		}
		else
			mIsMe = mProfileId == userData.getLong("id", 0);
		}

	/**
	 * The cast requires the host to be MainActivity, and the header buttons need mHeaderView,
	 * which onCreateView has already inflated by this point.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		MainActivity activity = (MainActivity) getSupportActivity();
		activity.setTitle(getResources().getString(R.string.profile));

		mPullToRefresh = activity.getPullToRefreshAttacher();
		// Registers the list for pull-to-refresh with this fragment as listener; onDestroyView
		// undoes it.
		mPullToRefresh.setRefreshableView(getListView(), this);

		// Each header button reads mProfileId at click time and opens its screen for the same
		// profile.
		Button btnFriends = (Button) mHeaderView.findViewById(R.id.btn_profile_friends);
		btnFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity) getSupportActivity();
				FriendsFragment fragment = new FriendsFragment();
	            Bundle args = new Bundle();
	            args.putLong("profileId", mProfileId);
	            fragment.setArguments(args);
				activity.navigateTo(fragment);
			}
		});

		Button btnRecommendions = (Button) mHeaderView.findViewById(R.id.btn_profile_recommendations);
		btnRecommendions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity) getSupportActivity();
				RecommendationsFragment fragment = new RecommendationsFragment();
	            Bundle args = new Bundle();
	            args.putLong("profileId", mProfileId);
	            fragment.setArguments(args);
				activity.navigateTo(fragment);
			}
		});

		Button btnAchievements = (Button) mHeaderView.findViewById(R.id.btn_profile_achievements);
		btnAchievements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity) getSupportActivity();
				AchievementsFragment fragment = new AchievementsFragment();
	            Bundle args = new Bundle();
	            args.putLong("profileId", mProfileId);
	            fragment.setArguments(args);
				activity.navigateTo(fragment);
			}
		});

		// No scroll listener until onLoadFinished has built the list and applied the saved
		// position, so scroll events from the empty list cannot overwrite mListPosition and
		// mListTop first.
		getListView().setOnScrollListener(null);
		
		// initLoader reuses loaders that survived a configuration change, whose cached data is
		// delivered again without a new request.
		loadData();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // onAttach runs before onCreate and before any loader is created, so the loaders always
        // get this handler.
        mHandler = new ProfileHandler(activity);
    }
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    
	    // The loaders hold the handler only through a weak reference, so dropping it here lets
	    // them stop reporting to this activity.
	    mHandler = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile, container, false);
		
		// Inflated with no parent because the adapter serves it as row 0 instead of it being added
		// as a list header.
		mHeaderView = inflater.inflate(R.layout.profile_header, null, false);
		
		// The progress view stays visible and the bottom bar hidden until both loaders have
		// delivered.
		v.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
		v.findViewById(R.id.bottom_container).setVisibility(View.GONE);
		
		FrameLayout btnMessage = (FrameLayout) v.findViewById(R.id.btn_profile_message);
		btnMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity) getSupportActivity();
				MessageThreadFragment fragment = new MessageThreadFragment();
				
	            Bundle args = new Bundle();
	            // The message screen takes the id under "userId", unlike the other screens, which
	            // take "profileId".
	            args.putLong("userId", mProfileId);
	            fragment.setArguments(args);
				activity.navigateTo(fragment);
			}
		});
		
		FrameLayout btnAddUser = (FrameLayout) v.findViewById(R.id.btn_profile_add);
		btnAddUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A blocking, non-cancelable dialog keeps the user from sending a second request
				// while one is running.
				mProgressDialog = new ProgressDialog(getSupportActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.wait));
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				
				OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "profile");
				// The friend request is a GET with the profile id in the path; %d formats the long
				// id.
				client.get("https://ws.service.example/api/" + String.format("user/friend_request/%d", mProfileId), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String response) {
						new AlertDialog.Builder(getSupportActivity())
						.setMessage(R.string.sent_invite)
						.setPositiveButton(android.R.string.ok, null)
						.create().show();
					}

					@Override
					public void onFailure(Throwable t, String content) {
						// A 422 status gets the same "invite sent" message as a success; any other
						// failure goes to the shared error handler.
						if (t instanceof HttpResponseException && ((HttpResponseException) t).getStatusCode() == 422)
							new AlertDialog.Builder(getSupportActivity())
							.setMessage(R.string.sent_invite)
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
						else
							OctopusApiClient.handleErrors(getSupportActivity(), t, content);				
					}
					
					@Override
					public void onFinish() {
						// onFinish follows both success and failure, so the dialog is always
						// dismissed.
						mProgressDialog.dismiss();
					}
				});

			}
		});

		FrameLayout btnRecommend = (FrameLayout) v.findViewById(R.id.btn_profile_recommend);
		btnRecommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity) getSupportActivity();
				RecommendationsFragment fragment = new RecommendationsFragment();
	            Bundle args = new Bundle();
	            args.putLong("profileId", mProfileId);
	            fragment.setArguments(args);
				activity.navigateTo(fragment);
			}
		});

		return v;
	}
	
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Child 0 is the first visible row; its top is negative when that row is partly scrolled
        // off, and an empty list gives 0.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        mListPosition = firstVisibleItem;
        mListTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the same profile and onLoadFinished the same scroll position after
		// recreation.
		outState.putLong("profileId", mProfileId);
		outState.putInt("listPosition", mListPosition);
		outState.putInt("listTop", mListTop);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the adapter lets onLoadFinished rebuild the list for a new view, and the header
		// view is let go because it belongs to the old view.
		mPullToRefresh.setRefreshableView(null, null);
		setListAdapter(null);
		mHeaderView = null;
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// Rows 0 and 1 are the header and section title, so activities start at position 2,
		// matching the adapter's offset of 2.
		if (position >= 2) {
			final MainActivity activity = (MainActivity) getSupportActivity();
			Bundle bundle = new Bundle();
			// The item's extra holds the event's raw JSON text, which Event.parse turns into a
			// type and a data object.
			Event e = Event.parse((String) ((ListItem) lv.getItemAtPosition(position)).getExtra());

			Log.d("ProfileFragment", "event: " + e.getType());

			try {
				// Types not listed here open nothing, and an event missing the id key throws
				// JSONException, which is swallowed, so the tap does nothing.
				switch (e.getType()) {
				// posts, posts / imagem, posts / youtube
				case 1:
				case 2:
				case 3:
					PostFragment postFragment = new PostFragment();

					bundle.putLong("postId", e.getData().getLong("post_id"));
					postFragment.setArguments(bundle);
					
					activity.navigateTo(postFragment);
					break;
				// checkin
				case 4:
					PlaceFragment placeFragment = new PlaceFragment();
					bundle.putLong("placeId", e.getData().getLong("place_id"));
					placeFragment.setArguments(bundle);
					
					activity.navigateTo(placeFragment);
					break;
				// amigo adicionado
				case 6:
					ProfileFragment profileFragment = new ProfileFragment();
					bundle.putLong("profileId", e.getData().getLong("friend_id"));
					profileFragment.setArguments(bundle);
					
					activity.navigateTo(profileFragment);
					break;
				// deixou recomendacao
				case 8:
					RecommendationsFragment recommendationsFragment = new RecommendationsFragment();
					bundle.putLong("profileId", e.getData().getLong("user_id"));
					recommendationsFragment.setArguments(bundle);
					
					activity.navigateTo(recommendationsFragment);
					break;
				// adicionou insignia
				case 9:
					AchievementsFragment achievementsFragment = new AchievementsFragment();
					// Uses this fragment's profile rather than a value from the event data.
					bundle.putLong("profileId", mProfileId);
					achievementsFragment.setArguments(bundle);
					
					activity.navigateTo(achievementsFragment);
					break;
				}
			} catch (JSONException je) {
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds item id 1, the only item this fragment creates; onOptionsItemSelected does not
		// check the id, so every item that reaches it starts a reload.
		menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload)).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MainActivity activity = (MainActivity) getSupportActivity();
		boolean isDrawerOpen = activity.isDrawerOpen();
		// The reload item is hidden while the navigation drawer is open.
		menu.findItem(1).setVisible(!isDrawerOpen);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shows the pull-to-refresh spinner first, then takes the same path as a pull.
		mPullToRefresh.setRefreshing(true);
		onRefreshStarted(getView());
		return true;
	}

	@Override
	public void onRefreshStarted(View view) {
		// Destroying the loaders resets them, which drops their cached mData, so initLoader
		// creates fresh loaders that send new requests; clearing the adapter lets onLoadFinished
		// build the list again.
		getLoaderManager().destroyLoader(HEADER_LOADER);
		getLoaderManager().destroyLoader(ACTIVITIES_LOADER);
		setListAdapter(null);
		loadData();
	}

	/**
	 * The two ids tell the loaders apart in the shared callbacks below.
	 */
	private static final int HEADER_LOADER = 0x01;
	private static final int ACTIVITIES_LOADER = 0x02;

	private void loadData() {
		// initLoader calls onCreateLoader only when no loader with that id exists yet.
		getLoaderManager().initLoader(HEADER_LOADER, null, this);
		getLoaderManager().initLoader(ACTIVITIES_LOADER, null, this);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// An unknown id leaves the loader null.
		AsyncTaskLoader<Object> loader = null;
		switch (id) {
		case HEADER_LOADER:
			// Both loaders get the application context and the fragment's handler plus the profile
			// id captured now; a later change to mProfileId does not reach them.
			loader = new HeaderLoader(getSupportApplication(), mHandler, mProfileId);
			break;
		case ACTIVITIES_LOADER:
			loader = new ActivitiesLoader(getSupportApplication(), mHandler, mProfileId);
			break;
		}
		return loader;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		switch (loader.getId()) {
		case HEADER_LOADER:
			// The unchecked casts rely on HeaderLoader delivering a HashMap and ActivitiesLoader a
			// List.
			mHeaderInfo = (HashMap<String, Object>) data;
			break;
		case ACTIVITIES_LOADER:
			mActivitiesList = (List<ListItem>) data;
			break;
		}

		// The adapter is built only once both loaders have delivered and no adapter is set yet;
		// the first of the two results is just stored. Because clearing the adapter in a refresh
		// or in onDestroyView resets this condition, a later delivery rebuilds the list. A header
		// that could not be loaded arrives as null and builds nothing.
		if (getListAdapter() == null && mHeaderInfo != null && mActivitiesList != null) {
			getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
			if (!mIsMe) {
				// HeaderLoader keeps its map only when is_my_friend was stored, so this unboxing
				// has a value; a friend gets the recommend button, anyone else the add button.
				if ((Boolean) mHeaderInfo.get("is_my_friend")) {
					getView().findViewById(R.id.btn_profile_recommend).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.btn_profile_add).setVisibility(View.GONE);
				}
				else {
					getView().findViewById(R.id.btn_profile_add).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.btn_profile_recommend).setVisibility(View.GONE);
				}
				getView().findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);
			}
			
			setListAdapter(new ProfileAdapter(getSupportActivity(), mHeaderView, mHeaderInfo, mActivitiesList));
			// Applies the position captured before recreation; on a first open both fields are 0
			// and the list starts at the top.
			getListView().setSelectionFromTop(mListPosition, mListTop);
			getListView().setOnScrollListener(this);
			// The refresh spinner stops only when the list has been rebuilt.
			mPullToRefresh.setRefreshComplete();
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		// Clearing the stored result makes a rebuilt list wait for that loader's next delivery.
		switch (loader.getId()) {
		case HEADER_LOADER:
			mHeaderInfo = null;
			break;
		case ACTIVITIES_LOADER:
			mActivitiesList = null;
			break;
		}
	}
	
	/**
	 * The network request runs through the asynchronous HTTP client, not in loadInBackground; the
	 * request callbacks fill mData and then trigger a load that only hands the map over.
	 */
	protected static class HeaderLoader extends AsyncTaskLoader<Object> {
		private OctopusApiClient mClient;
		/**
		 * Shared by the request callbacks and loadInBackground; null means there is no cached
		 * result.
		 */
		HashMap<String, Object> mData;
		/**
		 * Weak, so a loader that outlives the fragment does not keep its handler.
		 */
		WeakReference<Handler> mHandler;
		private long mProfileId;
		
		public HeaderLoader(Context context, Handler handler, long profileId) {
			super(context);
			mHandler = new WeakReference<Handler>(handler);
			mProfileId = profileId;
		}

		/**
		 * A cached result is delivered again at once. Otherwise mData is created before the
		 * request is sent and filled by the callbacks, which run after this method returns. A
		 * failed request, a reply without the values the header unboxes or a stop that cancelled
		 * the request leaves no cache, so the next start asks again.
		 */
		@Override
		protected void onStartLoading() {
			if (mData != null)
				deliverResult(mData);
			else if (takeContentChanged() || mData == null) {
				mData = new HashMap<String, Object>();
				mClient = new OctopusApiClient(getContext(), true, "profile");

				mClient.get(getContext(), "https://ws.service.example/api/" + String.format("user/%d/profile", mProfileId), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String response) {
						try {
							JSONObject data = new JSONObject(response);

							// Values go in with the types the adapter casts back: score and the
							// totals as Integer, last_place_id as Long; total_badges is stored as
							// total_achievements.
							mData.put("name", data.getString("full_name"));
							mData.put("score", data.getInt("score"));
							mData.put("image_url", data.getString("image_url"));
							mData.put("total_friends", data.getInt("total_friends"));
							mData.put("total_recommendations", data.getInt("total_recommendations"));
							mData.put("total_achievements", data.getInt("total_badges"));
							mData.put("is_my_friend", data.getBoolean("is_my_friend"));
							mData.put("is_blocked", data.getBoolean("is_blocked"));
							mData.put("last_place_id", data.getLong("last_place_id"));
							mData.put("last_place_name", data.getString("last_place_name"));
							mData.put("status", data.getString("status"));
							mData.put("oab", data.getString("oab"));
							mData.put("expertise_cities", data.getString("expertise_cities"));
							
							// "about" is optional; an absent value becomes an empty string so the
							// header always has text to show.
							if (data.has("about") && data.getString("about") != null) {
								mData.put("about", data.getString("about"));
							}
							else 
								mData.put("about", "");
						} catch (Exception e) {
							// A reply cut short before the values the header unboxes is no profile;
							// an answer arriving after a reset finds no map to fill
							if (mData != null && !mData.containsKey("is_my_friend"))
								mData = null;
						}
					}
					
					@Override
					public void onFailure(Throwable t, String content) {
						// Failures reach the fragment's handler only while the weak reference
						// still holds it; otherwise the error is dropped, and onFinish still
						// delivers: null, as a failed request gives no profile.
						mData = null;
						Handler handler = mHandler.get();
						
						if (handler != null) {
							Bundle bundle = new Bundle();
							bundle.putString("content", content);
							
							Message msg = new Message();
							msg.setData(bundle);
							msg.obj = t;

							handler.sendMessage(msg);
						}
					}

					// onFinish runs after success and failure alike, so every request ends in a
					// delivered result, unless a stop cancelled it: that leaves no cache, so the
					// next start fetches again.
					@Override
					public void onFinish() {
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
			// Attempt to cancel the current load task if possible.
			mClient.cancelRequests(getContext(), true);
			// Also cancels any background task that a forceLoad has already queued.
			cancelLoad();
		}

		/**
		 * Handles a request to reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

		    // Dropping the cache makes the next start of a reused loader fetch again.
		    mData = null;
		}
		
		/**
		 * The request callbacks fill mData and onFinish calls forceLoad, so this background step
		 * only hands over the object already filled. After a failed request, or a JSON error
		 * before the values the header unboxes, it is null; after a later JSON error it holds
		 * whatever was put in before that point.
		 */
		@Override
		public Object loadInBackground() {
			return mData;
		}
	}

	/**
	 * Rows are the header at 0, the section title at 1, then one row per activity; with no
	 * activities the list has only the header.
	 */
	protected static class ProfileAdapter extends BaseAdapter {
		/**
		 * Weak references keep the adapter from holding the activity or the header view alive.
		 */
		WeakReference<Context> mContext;
		private WeakReference<View> mHeaderView;
		private List<ListItem> mActivitiesList;
		/**
		 * Kept so the place click listener can open the place without reading the header map
		 * again.
		 */
		long mLastCheckinPlaceId;
		
		private static final int HEADER = 0;
		private static final int SECTION_HEADER = 1;
		private static final int ITEM = 2;

		private static class ViewHolder {
			protected int type;
			protected ImageView image;
			protected TextView label;
			protected TextView caption;
		}

		public ProfileAdapter(Context context, View headerView, HashMap<String, Object> headerInfo, List<ListItem> activitiesList) {
			mContext = new WeakReference<Context>(context);

    		mHeaderView = new WeakReference<View>(headerView);

    		mActivitiesList = activitiesList;

    		// The header is filled once, here; a refresh builds a new adapter, which fills it
    		// again with the new data.
    		UrlImageViewHelper.setUrlDrawable((ImageView) headerView.findViewById(R.id.picture), (String) headerInfo.get("image_url"), R.drawable.thumb_placeholder);
    		((MainActivity) context).setTitle((String) headerInfo.get("name"));
    		((TextView) headerView.findViewById(R.id.title)).setText((String) headerInfo.get("name"));
    		((TextView) headerView.findViewById(R.id.description)).setText((String) headerInfo.get("about"));

			// The count picks the plural form and is also the format argument, so a score of 1
			// gets the singular wording with 1 in it.
			int score = (Integer) headerInfo.get("score");
    		((TextView) headerView.findViewById(R.id.score)).setText(context.getResources().getQuantityString(R.plurals.score, score, score));

    		Long lastCheckinPlaceId = (Long) headerInfo.get("last_place_id");

    		// The place row is filled only for a positive id; otherwise the place view keeps
    		// whatever the layout gives it.
    		if (lastCheckinPlaceId != null) {
    			mLastCheckinPlaceId = lastCheckinPlaceId.longValue();
    			
    			if (mLastCheckinPlaceId > 0) {
	    			TextView place = (TextView) headerView.findViewById(R.id.place);
	    			
	    			String place_name = (String) headerInfo.get("last_place_name");
	    			// A null name shows empty text; otherwise status "inloco" picks one prefix and
	    			// any other status the guest prefix.
	    			if (place_name == null) {
	    				place_name = "";
	    				place.setText(place_name);
	    			}
	    			else if (headerInfo.get("status").toString().equals("inloco"))
	    				place.setText(context.getResources().getString(R.string.current_inloco_place) + place_name);
	    			else
	    				place.setText(context.getResources().getString(R.string.current_guest_place) + place_name);
	
	    			place.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					// The activity may be gone by the time of the click, so a cleared
	    					// reference makes the tap do nothing.
	    					Context context = mContext.get();
	    					if (context != null) {
		    					MainActivity activity = (MainActivity) context;
		    					PlaceFragment fragment = new PlaceFragment();
		    					
		    		            Bundle args = new Bundle();
		    		            args.putLong("placeId", mLastCheckinPlaceId);
		    		            fragment.setArguments(args);
		
			    				activity.navigateTo(fragment);
	    					}
	    				}
	    			});
    			}
    		}

    		Button friends = (Button) headerView.findViewById(R.id.btn_profile_friends);
			int total_friends = (Integer) headerInfo.get("total_friends");
    		friends.setText(context.getResources().getQuantityString(R.plurals.friends, total_friends, total_friends));

    		Button recommendations = (Button) headerView.findViewById(R.id.btn_profile_recommendations);
			int total_recommendations = (Integer) headerInfo.get("total_recommendations");
    		recommendations.setText(context.getResources().getQuantityString(R.plurals.recommendations, total_recommendations, total_recommendations));

    		Button achievements = (Button) headerView.findViewById(R.id.btn_profile_achievements);
			int total_achievements = (Integer) headerInfo.get("total_achievements");
    		achievements.setText(context.getResources().getQuantityString(R.plurals.achievements, total_achievements, total_achievements));
		}
		
		@Override
		public int getItemViewType(int position) {
			// Position 0 maps to HEADER, 1 to SECTION_HEADER, and every later one, such as 5, to
			// ITEM.
			return (position == 0) ? HEADER : ((position == 1) ? SECTION_HEADER : ITEM);
		}
		
		@Override
		public int getViewTypeCount() {
			// With three view types a recycled view is only handed back for a row of its own type,
			// so the header view never comes back as an activity row.
			return 3;
		}

		@Override
		public int getCount() {
			// Three activities give 5 rows (header, title, 3 items); none gives 1 row, the header
			// alone.
			return (mActivitiesList.size() > 0) ? mActivitiesList.size() + 2 : 1;
		}

		@Override
		public Object getItem(int position) {
			// Positions 0 and 1 carry no item; position 2 maps to the first activity.
			return (position < 2) ? null : mActivitiesList.get(position - 2);
		}

		@Override
		public long getItemId(int position) {
			// The header and title rows report -1 as their id.
			return (position < 2) ? -1 : mActivitiesList.get(position - 2).getId();
		}

		private View createView(ViewHolder holder, int position) {
			View view = null;
			// Needs the weak context to still hold, as it reads the inflater from it.
			LayoutInflater inflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// An empty list returns null, but getCount then offers only row 0, which getView fills
			// with the header, so this is not reached.
			if (mActivitiesList != null && mActivitiesList.size() > 0) {
				// section header
				if (position == 1) {
					// The holder type set here is what getView switches on when binding this view
					// or a recycled one.
					view = inflater.inflate(R.layout.section_header, null);

					holder.type = SECTION_HEADER;
					holder.label = (TextView) view.findViewById(android.R.id.title);
				}
				else {
					// normal
					view = inflater.inflate(R.layout.list_item, null);

					holder.type = ITEM;
					holder.image = (ImageView) view.findViewById(R.id.icon);
					holder.label = (TextView) view.findViewById(R.id.title);
					holder.caption = (TextView) view.findViewById(R.id.summary);
				}
			}
			return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			
			// A new view gets a new holder; a recycled view already carries its holder in its tag,
			// whose type matches the row's because of the view types above.
			if (view == null) {
				holder = new ViewHolder();

				if (position == 0) {
					view = mHeaderView.get();
					holder.type = HEADER;
				}
				else {
					view = createView(holder, position);
				}

				view.setTag(holder);
			}

            // Row 0 needs no binding because the constructor already filled the header.
            if (position > 0) {
            	holder = (ViewHolder) view.getTag();

				switch (holder.type) {
				case SECTION_HEADER:
					Context context = mContext.get();
					if (context != null)
						holder.label.setText(context.getResources().getString(R.string.recent_activities));
					break;
				case ITEM:
					ListItem item = (ListItem) getItem(position);
					// The icon is always hidden; activity rows show only text.
					holder.image.setVisibility(View.GONE);
					holder.label.setText(item.getLabel());
					holder.caption.setText(item.getCaption());
					break;
				}
            }

            return view;
		}
	}
	
	/**
	 * Same pattern as HeaderLoader: the asynchronous request fills mData, onFinish triggers a load
	 * that hands it over, and failures are forwarded to the handler.
	 */
	static protected class ActivitiesLoader extends AsyncTaskLoader<Object> {
		private OctopusApiClient mClient;
		List<ListItem> mData;
		WeakReference<Handler> mHandler;
		private long mProfileId;

		public ActivitiesLoader(Context context, Handler handler, long profileId) {
			super(context);
			mHandler = new WeakReference<Handler>(handler);
			mProfileId = profileId;
		}
		
		@Override
		protected void onStartLoading() {
			if (mData != null) {
				// Deliver any previously loaded data immediately.
				deliverResult(mData);
			}
			else if (takeContentChanged() || mData == null) {
				// The list exists before the request so the callbacks append to it; a failed
				// request leaves it empty, and an empty list is still delivered, so the screen
				// shows the header alone.
				mData = new ArrayList<ListItem>();

				mClient = new OctopusApiClient(getContext(), true, "home");
				mClient.get(getContext(), "https://ws.service.example/api/" + String.format("user/%d/activities", mProfileId), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String response) {
						try {
							JSONArray arr = new JSONArray(response);

							for (int i = 0; i < arr.length(); i++) {
								JSONObject activity = arr.getJSONObject(i);

								// With first_name A, last_name B and description C the entry's
								// text is "A B C"; it also carries a date formatted from
								// created_at and the raw "data" string that onListItemClick parses
								// as an event.
								mData.add(new ListItem(0, 0, null, String.format("%s %s %s", activity.getString("first_name"), activity.getString("last_name"), activity.getString("description")), OctopusApiClient.formatDate(getContext(), OctopusApiClient.dateFromString(activity.getString("created_at"))), 0, activity.getString("data")));
							}
						} catch (Exception e) {
						}
					}
					
					@Override
					public void onFailure(Throwable t, String content) {
						// The failure goes to the fragment's handler while the weak reference
						// still holds it; mData is untouched here.
						Handler handler = mHandler.get();
						
						if (handler != null) {
							Bundle bundle = new Bundle();
							bundle.putString("content", content);
							
							Message msg = new Message();
							msg.setData(bundle);
							msg.obj = t;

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

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			mClient.cancelRequests(getContext(), true);
			cancelLoad();
		}

		/**
		 * Handles a request to reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

		    mData = null;
		}
		
		/**
		 * Returns the data already filled in by the request callback.
		 */
		@Override
		public Object loadInBackground() {
			return mData;
		}
	}
	
	/**
	 * Created in onAttach on the main thread, so the error handling below runs there even when the
	 * HTTP callbacks send from elsewhere.
	 */
	protected static class ProfileHandler extends Handler {
	    private WeakReference<Context> mContext;

	    public ProfileHandler(Context context) {
	    	mContext = new WeakReference<Context>(context);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	// The context is weak; once the activity is gone the message is dropped.
	    	Context context = mContext.get();
	    	
	    	if (context != null) {
		    	String content = msg.getData().getString("content");
		    	// Reads the parts the loaders' onFailure packed: the response text in the bundle
		    	// under "content" and the throwable in obj.
		    	OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
	    	}
	    }
	}
}
