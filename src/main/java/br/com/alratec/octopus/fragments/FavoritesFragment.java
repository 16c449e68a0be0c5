/*
 * Shows the user's liked places in a list and lets the user remove several likes at once. A
 * FavoritesLoader fetches the places over HTTP, keeps them in its own list and hands that list to
 * onLoadFinished, which builds a checkbox adapter once per load. Pull-to-refresh, the reload menu
 * item and a finished removal all pass through onRefreshStarted, which clears the list and the
 * selection and restarts the loader. Checked item ids collect in mSelectedIds, and the actions
 * container shows while mCheckedCount is above zero. Request failures travel as messages to
 * FavoritesHandler, and the list's scroll position is tracked, saved and restored after each load.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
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

public class FavoritesFragment extends ListFragment
                               implements PullToRefreshAttacher.OnRefreshListener,
                                          LoaderManager.LoaderCallbacks<List<ListItem>>,
                                          AbsListView.OnScrollListener {
	
	/**
	 * Ids of checked rows, filled and emptied by the checkbox listeners; mCheckedCount moves with
	 * it, and onRefreshStarted resets both together.
	 */
	private List<Long> mSelectedIds;
	private int mCheckedCount;
	
	private View mActionsContainer;
	
	/**
	 * First visible row and its top offset in pixels, kept by onScroll, saved in
	 * onSaveInstanceState and applied when a load finishes.
	 */
	private int mListPosition;
    private int mListTop;
	
    private ProgressDialog mProgressDialog;
    /**
     * Created anew on each removal with one count per selected id; the background task waits on it
     * before refreshing.
     */
    private CountDownLatch mLatch;
    private PullToRefreshAttacher mPullToRefresh;
    
    /**
     * A FavoritesHandler bound to the activity while attached, and null after detach.
     */
    private Handler mHandler;
	
	/**
	 * Handles messages on the thread that created it, here the main thread in onAttach. It
	 * forwards each failure's throwable (msg.obj) and response body (the "content" extra) to
	 * handleErrors, and drops the message once the weakly held context has been collected.
	 */
	protected static class FavoritesHandler extends Handler {
    	
    	private WeakReference<Context> mContext;
    	
    	public FavoritesHandler(Context context) {
    		mContext = new WeakReference<Context>(context);
    	}
    	
		public void handleMessage(Message msg) {
			Context context = mContext.get();
			if (context != null) {
				String content = msg.getData().getString("content");
				OctopusApiClient.handleErrors(context, (Throwable) msg.obj, content);
			}
		}
    	
    }
    
    /**
     * Does its real work in the HTTP callbacks: onStartLoading starts the request, the response
     * fills mData, and onFinish calls forceLoad so that loadInBackground only returns that list.
     * mData also serves as the cache that later starts deliver without a new request.
     */
    protected static class FavoritesLoader extends AsyncTaskLoader<List<ListItem>> {
    	
    	List<ListItem> mData;
    	private OctopusApiClient mClient;
    	/**
    	 * Held weakly so a loader that outlives the fragment does not keep its handler alive.
    	 */
    	WeakReference<Handler> mHandler;

		public FavoritesLoader(Context context, Handler handler) {
			super(context);
			mHandler = new WeakReference<Handler>(handler);
		}
		
		protected void onStartLoading() {
		    // A cached list is delivered again at once. The request runs only when mData is null,
		    // as it is at first start, after onReset and after a stop cancelled it.
		    if (mData != null)
		        deliverResult(mData);
		    else if (takeContentChanged() || mData == null) {
		        // A fresh list for each request, so a list already delivered is never appended to.
		        mData = new ArrayList<ListItem>();
		        mClient = new OctopusApiClient(getContext(), true, "favorites");
		        mClient.get(getContext(), "https://ws.octopusadv.com.br/api/user/places/liked", new AsyncHttpResponseHandler() {

		            public void onSuccess(int status, final String responseJson) {
		                try {
		                    JSONArray response = new JSONArray(responseJson);
		                    for (int i = 0; i < response.length(); i++) {
		                        JSONObject place = response.getJSONObject(i);
		                        // Each place becomes one row whose id is the place id and whose
		                        // caption joins city and state, e.g. city "Campinas" and state
		                        // "SP" give "Campinas/SP". A missing field or bad JSON throws into
		                        // the catch below, which ends the loop and keeps the rows added so
		                        // far.
		                        mData.add(new ListItem(place.getLong("id"),
		                        	                   R.drawable.tribunal,
		                        	                   null,
		                        	                   place.getString("name"),
		                        	                   String.format("%s/%s", place.getString("city"), place.getString("state")),
		                        	                   0,
		                        	                   null));
		                    }
		                 } catch (Exception err) {
		                	 ;
		                }
		            }

		            @Override
		            public void onFailure(Throwable e, String content) {
		            	// If the handler has been collected, the failure is not reported.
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

		            public void onFinish() {
		                // Runs after success and after failure, so the loader always delivers.
		                // After a failure that list is empty. A request that a stop cancelled
		                // leaves no cache, so the next start fetches again.
		                if (isStarted()) forceLoad(); else mData = null;
		            }
		        });
		    }
		}
		
		/**
		 * Cancels the HTTP request of the latest start and any pending forceLoad work.
		 */
		protected void onStopLoading() {
			mClient.cancelRequests(getContext(), true);
			cancelLoad();
		}
		
		/**
		 * Stops any request and drops the cache, so the next start after a reset fetches again.
		 */
		protected void onReset() {
            super.onReset();
            onStopLoading();
            mData = null;
        }
		
		/**
		 * Runs off the main thread but does no work, because onSuccess has already filled the list
		 * before onFinish triggers this load.
		 */
		public List<ListItem> loadInBackground() {
			return mData;
		}
    	
    }
    
    /**
     * The saved scroll position is restored here so onLoadFinished can apply it once data arrives.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        mSelectedIds = new ArrayList<Long>();
        
        if (savedInstanceState != null) {
        	mListPosition = savedInstanceState.getInt("listPosition");
        	mListTop = savedInstanceState.getInt("listTop");
        }
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorites, null);
        mActionsContainer = v.findViewById(R.id.actions_container);
        mActionsContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shows the blocking dialog, creates the latch, starts the waiting task and then
				// sends one DELETE per selected id, in that order.
				mProgressDialog.show();
				// Must be set before the task below starts, because its doInBackground reads
				// mLatch. With three ids selected the count is 3, and the wait ends after the
				// third onFinish.
				mLatch = new CountDownLatch(mSelectedIds.size());
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						try {
							// Blocks a background thread, not the UI, until every delete has
							// finished, whether it succeeded or failed.
							mLatch.await();
						} catch (InterruptedException e) { ; }
						return null;	
					}
					
					protected void onPostExecute(Void result) {
						// The view may have been destroyed while the deletes ran, and refreshing
						// would then touch views that are gone.
						if (getView() == null) return;
						mProgressDialog.dismiss();
						// Reloads the list so the removed places disappear and the selection is
						// cleared.
						mPullToRefresh.setRefreshing(true);
	                	onRefreshStarted(getView());
					}
				}.execute();
				
				final OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "invites");
				// Each id becomes a DELETE on place/<id>/like. Because onFinish runs after both
				// success and failure, each request counts the latch down once.
				for (Long l : mSelectedIds) {
					client.delete("https://ws.octopusadv.com.br/api/" + String.format("place/%d/like", l),
						   		  new AsyncHttpResponseHandler() {
									    public void onFinish() {
									    	mLatch.countDown();
									    }
						   		  });
				}
			}
        });
        return v;
    }
	
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getSupportActivity();
        activity.setTitle(getResources().getString(R.string.favorites));
        setEmptyText(getResources().getString(R.string.no_places_found));
        // The activity owns the pull-to-refresh attacher; this list stays registered as its
        // refreshable view, with this fragment as listener, until onDestroyView.
        mPullToRefresh = activity.getPullToRefreshAttacher();
        mPullToRefresh.setRefreshableView(getListView(), this);
        
        // Creamos el diálogo de progreso
        mProgressDialog = new ProgressDialog(getSupportActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        
        // Scroll tracking stays off until onLoadFinished applies the saved position, so
        // mListPosition and mListTop keep their restored values meanwhile.
        getListView().setOnScrollListener(null);
        // The spinner shows and the list stays hidden until the first load finishes.
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        
        // initLoader reuses a loader that survived a configuration change, and that loader then
        // delivers its cached list instead of fetching again.
        getLoaderManager().initLoader(0, null, this);
    }
    
	@SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here because onCreateLoader, reached from onActivityCreated, passes it to the
        // loader.
        mHandler = new FavoritesHandler(activity);
	}
    
    public void onDetach() {
    	super.onDetach();
    	mHandler = null;
    }
    
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	// Child 0 is the first visible row, and its top is negative when it is partly scrolled
    	// off; for example, -30 means 30 pixels are hidden above the list.
    	View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        mListPosition = firstVisibleItem;
        mListTop = top;
    }
    
    public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("listPosition", mListPosition);
		savedInstanceState.putInt("listTop", mListTop);
	}
	
	public void onDestroyView() {
		super.onDestroyView();
        // Unregisters the list so the attacher holds no destroyed view.
        mPullToRefresh.setRefreshableView(null, null);
        // With no adapter set, the next onLoadFinished after a new view builds a fresh adapter.
        setListAdapter(null);
	}
	
	@SuppressWarnings("deprecation")
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Ocultamos el teclado
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getSupportActivity().getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
        PlaceFragment fragment = new PlaceFragment();
        Bundle args = new Bundle();
        // The row id comes from the adapter, and here it is the place id set by the loader.
        args.putLong("placeId", id);
        fragment.setArguments(args);
        ((MainActivity) getSupportActivity()).navigateTo(fragment);	
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Creamos los items del menu de la actividad.
        final int MENU_RELOAD = 1;
        // The reload item gets id 1, which onPrepareOptionsMenu looks up by that number;
        // SHOW_AS_ACTION_ALWAYS keeps it on the action bar.
        menu.add(Menu.NONE, MENU_RELOAD, 20, getResources().getString(R.string.reload)).setIcon(
								        R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Si el drawer está abierto, ocultamos los items del menu.
        MainActivity activity = (MainActivity) getSupportActivity();
        boolean isDrawerOpen = activity.isDrawerOpen();
        menu.findItem(1).setVisible(!isDrawerOpen);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item selected here starts a refresh, whatever its id, while the return value still
        // comes from the superclass.
        mPullToRefresh.setRefreshing(true);
        onRefreshStarted(getView());
        return super.onOptionsItemSelected(item);
    }
    
    @SuppressWarnings("deprecation")
	public void onRefreshStarted(View view) {
        // Removing the adapter lets onLoadFinished build a new one; an adapter left in place would
        // make it only stop the refresh indicator.
        setListAdapter(null);
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
     // Ocultamos el contenedor de acciones
        mActionsContainer.setVisibility(View.GONE);
        mCheckedCount = 0;
        // Clearing both keeps them in step with the new rows, whose checkboxes start unchecked.
        mSelectedIds.clear();
        // restartLoader drops the old loader and its cache, so a new request always runs.
        getLoaderManager().restartLoader(0, null, this);
    }

	@Override
	public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
		// The application context keeps the loader from holding the activity across rotations.
		return new FavoritesLoader(getSupportApplication(), mHandler);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLoadFinished(Loader<List<ListItem>> loader, List<ListItem> result) {
		// Only a delivery made while no adapter is set builds rows; any other delivery just stops
		// the refresh indicator below.
		if (getListAdapter() == null) {
    		ImageCaptionItemAdapter adapter = new ImageCaptionItemAdapter(getSupportActivity(),
    				                                                      result) {
    			public View getView(int position, View convertView, ViewGroup parent) {
    				View v = super.getView(position, convertView, parent);
    				
    				CheckBox cb = (CheckBox) v.findViewById(R.id.select_item);
    				// Rows are recycled, so the old listener is removed before setChecked;
    				// otherwise restoring the state would fire it and change the count.
    				cb.setOnCheckedChangeListener(null);
    				// The checked state comes from mSelectedIds rather than from the recycled
    				// view, and the tag carries the row's id to the listener.
    				cb.setChecked(mSelectedIds.contains(getItemId(position)));
    				cb.setTag(getItemId(position));
    				cb.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								// Marcado
								mCheckedCount++;
								mSelectedIds.add((Long) buttonView.getTag());
							} else {
								// Desmarcado
								mCheckedCount--;
								// The id is removed by value through remove(Object), not as an
								// index.
								mSelectedIds.remove((Long) buttonView.getTag());
							}
							
							
							if (mCheckedCount > 0) {
								// Mostramos el contenedor de acciones
								mActionsContainer.setVisibility(View.VISIBLE);
							} else {
								// Ocultamos el contenedor de acciones
								mActionsContainer.setVisibility(View.GONE);
							}
						}
					});
    				return v;
    			}
    		};
    		
    		getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
            getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
    		
    		// The layout is set before the adapter is attached, so the first rows already use the
    		// checkbox layout.
    		adapter.setLayoutId(R.layout.selectable_list_item);
    		setListAdapter(adapter);
    		// Restores the saved row and offset first, then turns scroll tracking back on.
    		getListView().setSelectionFromTop(mListPosition, mListTop);
    		getListView().setOnScrollListener(this);
        }
        // Stops the pull-to-refresh indicator whether or not a new adapter was built.
        mPullToRefresh.setRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<List<ListItem>> loader) {
		// Drops the rows that point at the reset loader's list.
		setListAdapter(null);
	}
	
}
