/*
 * Shows one chat conversation with another user as a list and lets the user send text or a cropped
 * image, reloading the thread after a send, a finished upload, a pull-to-refresh, the reload item
 * or a notification broadcast for this thread. When the thread id is unknown it is first fetched
 * by the other user's id; then MAIN_LOADER fetches the newest page. Tapping the "load more" row
 * posts to the handler, which starts MORE_LOADER with the oldest loaded message id, and that page
 * is put at the front of the list kept in mMessagesList. The loader makes its HTTP request in
 * onStartLoading and only hands the filled map back through loadInBackground. The handler, adapter
 * and loader reach the handler, context or fragment through weak references.
 */
package br.com.alratec.octopus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.alratec.octopus.ImageActivity;
import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.UploadIntentService;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sonyericsson.util.ScalingUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Serves as the pull-to-refresh listener, as the loader callbacks for both loader ids and as the
 * scroll listener that records the list position.
 */
public class MessageThreadFragment extends ListFragment
        implements PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<HashMap<String, Object>>,
        AbsListView.OnScrollListener {
    /**
     * Request code for the image picker, matched again in onActivityResult.
     */
    private static final int ATTACH_IMAGE = 10;
    /**
     * Loader ids; onLoadFinished treats any id other than MAIN_LOADER as the older-messages load.
     */
    private static final int MAIN_LOADER = 0;
    private static final int MORE_LOADER = 1;

    private PullToRefreshAttacher mPullToRefresh;

    /**
     * -1 means the thread is not known yet, so onActivityCreated looks it up by mUserId; a send or
     * a finished upload overwrites it with the "thread" value from the server reply.
     */
    private long mThreadId = -1;
    /**
     * The other participant; mMyUserId comes from the "UserData" preferences and is 0 when no id
     * is stored there.
     */
    private long mUserId;
    private long mMyUserId;
    private String mName;
    private String mPictureUrl;
    private String mMyName;
    private String mMyPictureUrl;
    /**
     * Holds "messages", a List of ListItem kept oldest first, and "hasMoreData", a Boolean. It is
     * set by the MAIN_LOADER result, older pages are merged into it, and a reset of the main
     * loader sets it to null.
     */
    private HashMap<String, Object> mMessagesList;
    /**
     * The first visible row and its pixel offset, updated on scroll, saved with the instance state
     * and applied when a new adapter is set.
     */
    private int mListPosition;
    private int mListTop;
    /**
     * Requests one jump to the newest row on the next main load; onLoadFinished clears it after
     * using it.
     */
    private boolean mScrollToBottom;

    /**
     * One dialog is shared by sending, loading older messages and uploading, so whichever finishes
     * dismisses the dialog currently stored here.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Non-null only between onAttach and onDetach; each loader and adapter built while attached
     * receives it.
     */
    private Handler mHandler;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

        // On restore the saved position is reused and mScrollToBottom stays false, so the list
        // returns to where the user left it.
        if (savedInstanceState != null) {
            mThreadId = savedInstanceState.getLong("threadId");
            mUserId = savedInstanceState.getLong("userId");
            mName = savedInstanceState.getString("name");
            mPictureUrl = savedInstanceState.getString("picture");
            mMyUserId = savedInstanceState.getLong("myUserId");
            mMyName = savedInstanceState.getString("myName");
            mMyPictureUrl = savedInstanceState.getString("myPicture");
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        } else {
            // A fresh fragment needs a "userId" argument; mThreadId stays -1, so the thread is
            // looked up, and the first load jumps to the newest message.
            mUserId = getArguments().getLong("userId");
            SharedPreferences settings = getSharedPreferences("UserData", Context.MODE_PRIVATE);
            mMyUserId = settings.getLong("id", 0);
            mMyName = settings.getString("full_name", null);
            mMyPictureUrl = settings.getString("picture", null);
            mScrollToBottom = true;
        }
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_thread, null);

        v.findViewById(R.id.message_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edt = (EditText)getView().findViewById(R.id.message);
				String msg = edt.getText().toString();
				
				// Empty text shows the hint in a dialog instead of sending a request.
				if(msg != null && !msg.equals("")) {
                    // A modal dialog that cannot be cancelled; onFinish dismisses it after success
                    // and after failure.
                    mProgressDialog = new ProgressDialog(getSupportActivity());
                    mProgressDialog.setMessage(getResources().getString(R.string.wait));
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "chat");
                    RequestParams params = new RequestParams();
                    params.put("user", Long.valueOf(mUserId).toString());
                    params.put("content", msg);
                    client.post("http://ws.chatservice.example/api/messages", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String response) {
                            // The reply can arrive after the view is destroyed; then nothing is
                            // updated.
                            if (getView() == null) return;
                            try {
                                JSONObject data = new JSONObject(response);
                                // The reply carries the thread id, so a first message in a new
                                // conversation sets it here; a JSON error keeps the previous id.
                                mThreadId = data.getLong("thread");
                            } catch (JSONException e) {}
                            
                            ((EditText)getView().findViewById(R.id.message)).setText(null);
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getSupportActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            
                            // The reload that follows jumps to the newest row so the sent message
                            // is visible.
                            mScrollToBottom = true;
                            mPullToRefresh.setRefreshing(true);
                            onRefreshStarted(getListView());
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
				} else {
					new AlertDialog.Builder(getSupportActivity())
					.setTitle(R.string.app_name)
					.setMessage(R.string.message_hint)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
				}
			}
		});

        return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity)getSupportActivity();
        activity.setTitle(getResources().getString(R.string.chat));

		mPullToRefresh = activity.getPullToRefreshAttacher();
        mPullToRefresh.setRefreshableView(getListView(), this);

        // With no thread id yet, the thread is fetched by user id, and the other user's name and
        // thumbnail are taken from the reply. The loader starts only after the id is set, so this
        // path does not build a loader with -1.
        if (mThreadId == -1) {
            OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "chat");
            client.get("http://ws.chatservice.example/api/" + String.format("messages/retrieve_thread/%d", mUserId), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    if (getView() == null) return;
                    try {
                        JSONObject data = new JSONObject(response);
                        mThreadId = data.getLong("thread");
                        mName = data.getJSONObject("user").getString("full_name");
                        mPictureUrl = data.getJSONObject("user").getString("thumb_url");
                        getSupportActivity().setTitle(mName);

                        // The scroll listener is off while the list is hidden and rebuilt, so the
                        // saved position is not overwritten; onLoadFinished sets it again after
                        // restoring the position.
                        getListView().setOnScrollListener(null);
                        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
                        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
                        // initLoader keeps an existing loader and its cached data, so a
                        // configuration change does not refetch.
                        getLoaderManager().initLoader(MAIN_LOADER, null, MessageThreadFragment.this);
                    } catch (JSONException e) {}
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    OctopusApiClient.handleErrors(getSupportActivity(), error, content);
                }
            });
        } else {
            // The id is already known from saved state, so loading starts at once.
            getListView().setOnScrollListener(null);
            getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
            getView().findViewById(android.R.id.list).setVisibility(View.GONE);
            getLoaderManager().initLoader(MAIN_LOADER, null, this);
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick from the image request is handled here; every result is still
		// passed to super at the end.
		if (requestCode == ATTACH_IMAGE && resultCode == Activity.RESULT_OK) {
            File image = null;

            try {
                // The temporary JPEG goes in the app's private files directory, and its path is
                // handed to the upload service.
                image = File.createTempFile("upload", ".jpg", getSupportActivity().getFilesDir());
                // Decodes the picked image scaled for a 150 by 150 crop, then applies the
                // MediaStore rotation; only a positive angle rotates, so the -1 from
                // getOrientation leaves the image as decoded.
                Bitmap bitmap, temp = ScalingUtilities.decodeUri(getSupportActivity().getContentResolver(),
                        data.getData(), 150, 150, ScalingUtilities.ScalingLogic.CROP);
                int rotation = getOrientation(getSupportActivity(), data.getData());

                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // The rotated copy replaces temp and the unrotated bitmap is recycled right
                    // away to free its memory.
                    bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
                    temp.recycle();

                    temp = bitmap;
                }

                // Cropped to 150 by 150 after the possible rotation, so the uploaded file has that
                // size whatever the rotated shape was.
                bitmap = ScalingUtilities.createScaledBitmap(temp, 150, 150, ScalingUtilities.ScalingLogic.CROP);
                temp.recycle();

                FileOutputStream fos = new FileOutputStream(image);
                // Written at JPEG quality 100 before the stream is closed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bitmap.recycle();
                fos.close();
            } catch (FileNotFoundException ex) {
                // When the file cannot be written, the error text is shown and no upload is
                // started.
                new AlertDialog.Builder(getSupportActivity()).setTitle(R.string.app_name).setMessage(ex.getMessage())
                        .setPositiveButton(android.R.string.ok, null).create().show();
                return;
            } catch (IOException e) {
                new AlertDialog.Builder(getSupportActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
                return;
            }

            // The receiver is registered for all three upload actions before the service starts,
            // so no broadcast is sent before it listens. It removes itself on completion or error,
            // and onDestroyView removes it too.
            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext());

            localBroadcastManager.registerReceiver(mUploadReceiver,
                    new IntentFilter("br.com.alratec.octopus.UPLOAD_COMPLETED"));
            localBroadcastManager.registerReceiver(mUploadReceiver,
                    new IntentFilter("br.com.alratec.octopus.UPLOAD_PROGRESS"));
            localBroadcastManager.registerReceiver(mUploadReceiver,
                    new IntentFilter("br.com.alratec.octopus.UPLOAD_ERROR"));

            // The service gets the form fields (recipient and placeholder content), the file field
            // name, the file path, its MIME type and the target URL.
            Intent it = new Intent(getSupportActivity(), UploadIntentService.class);
            Bundle params = new Bundle();
            params.putString("user", Long.valueOf(mUserId).toString());
            params.putString("content", getResources().getString(R.string.image_placeholder));
            it.putExtra("params", params);
            it.putExtra("uploadKey", "image");
            it.putExtra("uploadFile", image.getAbsolutePath());
            it.putExtra("uploadType", "image/jpeg");
            it.putExtra("url", "http://ws.chatservice.example/api/messages");
            getSupportActivity().startService(it);
        }
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reads the MediaStore orientation column, in degrees as used by postRotate, and returns -1
	 * unless the query gives exactly one row.
	 */
	private static int getOrientation(Context context, Uri photoUri) {
	    Cursor cursor = context.getContentResolver().query(photoUri,
	        new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
	 
	    if (cursor.getCount() != 1) {
	        cursor.close();
	        return -1;
	    }
	 
	    cursor.moveToFirst();
	    int orientation = cursor.getInt(0);
	    cursor.close();
	    return orientation;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The handler lives for the time the fragment is attached; loaders and adapters hold it
        // weakly, so they drop messages once it is gone.
        mHandler = new MessageThreadHandler(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mHandler = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, at priority 100, so for an ordered broadcast this
        // fragment runs before lower-priority receivers and can stop it with abortBroadcast.
        IntentFilter filter = new IntentFilter("br.com.alratec.octopus.NOTIFICATION");
        filter.setPriority(100);
        getSupportActivity().registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        getSupportActivity().unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Offset of the top child view, or 0 when the list has no children yet.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        mListPosition = firstVisibleItem;
        mListTop = top;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate. The messages are not saved because the loader keeps them, and
        // mScrollToBottom is not saved.
        outState.putLong("threadId", mThreadId);
        outState.putLong("userId", mUserId);
        outState.putString("name", mName);
        outState.putString("picture", mPictureUrl);
        outState.putLong("myUserId", mMyUserId);
        outState.putString("myName", mMyName);
        outState.putString("myPicture", mMyPictureUrl);
        outState.putInt("listPosition", mListPosition);
        outState.putInt("listTop", mListTop);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disconnects the list from the pull-to-refresh attacher and drops the adapter together
        // with the view.
        mPullToRefresh.setRefreshableView(null, null);
        setListAdapter(null);
        // An upload still running reports to no screen
        LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext())
                .unregisterReceiver(mUploadReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Ids 1 and 2 are matched in onPrepareOptionsMenu and onOptionsItemSelected.
        menu.add(Menu.NONE, 1, 10, getResources().getString(R.string.attach_image))
        .setIcon(R.drawable.ic_new_post_image)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, 2, 20, getResources().getString(R.string.reload))
        .setIcon(R.drawable.ic_refresh)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MainActivity activity = (MainActivity)getSupportActivity();
        boolean drawerIsOpen = activity.isDrawerOpen();

        // Both actions are hidden while the navigation drawer is open.
        menu.findItem(1).setVisible(!drawerIsOpen);
        menu.findItem(2).setVisible(!drawerIsOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case 1:
                // Asks for any openable image; the result comes back to onActivityResult under
                // ATTACH_IMAGE.
                Intent imageIntent = new Intent();
                imageIntent.setType("image/*");
                imageIntent.setAction(Intent.ACTION_GET_CONTENT);
                imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(imageIntent,
                        getResources().getString(R.string.create_post_with_image)), ATTACH_IMAGE);
                break;
            case 2:
                // The reload item does the same as the pull gesture.
                mPullToRefresh.setRefreshing(true);
                onRefreshStarted(getView());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Clearing the adapter makes onLoadFinished build a new one and restore the saved
        // position. restartLoader drops the old data and fetches the newest page again.
        setListAdapter(null);
        getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        getLoaderManager().restartLoader(MAIN_LOADER, null, MessageThreadFragment.this);
    }

    @Override
    public Loader<HashMap<String, Object>> onCreateLoader(int id, Bundle args) {
        if (id == MAIN_LOADER) {
            // Reference id 0 sends no paging parameters, so the server returns the newest page.
            return new MessageThreadLoader(getSupportApplication(), mHandler, mThreadId, 0);
        } else {
            // Shown until onLoadFinished handles the older page and dismisses it.
            mProgressDialog = new ProgressDialog(getSupportActivity());
            mProgressDialog.setMessage(getResources().getString(R.string.wait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();

            // Older messages are requested relative to the oldest one already loaded
            List<ListItem> items = (List<ListItem>)mMessagesList.get("messages");
            // items.get(0) is the oldest message loaded so far because older pages are put at the
            // front.
            return new MessageThreadLoader(getSupportApplication(), mHandler, mThreadId, items.get(0).getId());
        }
    }

    @Override
    public void onLoadFinished(Loader<HashMap<String, Object>> loader, HashMap<String, Object> data) {
        if (loader.getId() == MAIN_LOADER) {
            mMessagesList = data;

            // A new adapter is built only when none is set, which is after creation or after
            // onRefreshStarted cleared it.
            if (getListAdapter() == null) {
                getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
                getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                setListAdapter(new MessageThreadAdapter(getSupportActivity(), mHandler,
                        (List<ListItem>)mMessagesList.get("messages"),
                        (Boolean)mMessagesList.get("hasMoreData"),
                        mMyUserId, mMyName, mMyPictureUrl, mUserId, mName, mPictureUrl));

                // The position is restored before the scroll listener comes back, so the restore
                // is not recorded as a user scroll.
                getListView().setSelectionFromTop(mListPosition, mListTop);
                getListView().setOnScrollListener(this);
            }

            mPullToRefresh.setRefreshComplete();

            if (mScrollToBottom) {
                // Selects the last row. With 20 messages and a load-more row, the count is 21 and
                // selection 20 is the newest message.
                getListView().setSelection(getListAdapter().getCount() - 1);
                mScrollToBottom = false;
            }
        } else {
            mProgressDialog.dismiss();

            List<ListItem> current = (List<ListItem>)mMessagesList.get("messages");
            // The older page goes into the same list object at index 0. With 20 loaded and 20
            // older fetched, there are 40 and the new ones are rows 0 to 19. hasMoreData takes the
            // older page's flag.
            mMessagesList.put("hasMoreData", data.get("hasMoreData"));
            current.addAll(0, (List<ListItem>)data.get("messages"));

            // A new adapter is needed because the adapter fixes hasMoreData and the load-more row
            // when it is built.
            setListAdapter(new MessageThreadAdapter(getSupportActivity(), mHandler,
                    (List<ListItem>)mMessagesList.get("messages"),
                    (Boolean)mMessagesList.get("hasMoreData"),
                    mMyUserId, mMyName, mMyPictureUrl, mUserId, mName, mPictureUrl));

            // Destroying the loader makes the next initLoader(MORE_LOADER) build a new loader from
            // the new oldest id instead of returning this cached page.
            getLoaderManager().destroyLoader(MORE_LOADER);
        }
    }

    @Override
    public void onLoaderReset(Loader<HashMap<String, Object>> loader) {
        // Only a reset of the main loader clears the list; the older-messages loader is destroyed
        // as soon as its result is merged.
        if (loader.getId() == MAIN_LOADER) {
            mMessagesList = null;
            setListAdapter(null);
        }
    }

    /**
     * Reacts only to notifications for the open thread (a missing extra reads as 0): it reloads,
     * jumps to the bottom and aborts the ordered broadcast so it goes no further.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.alratec.octopus.NOTIFICATION".equals(intent.getAction())) {
                long thread = intent.getLongExtra("thread", 0);

                if (thread == mThreadId) {
                    mScrollToBottom = true;
                    mPullToRefresh.setRefreshing(true);
                    onRefreshStarted(getListView());
                    abortBroadcast();
                }
            }
        }
    };

    /**
     * Listens on the local broadcast manager for progress, completion and error from the upload
     * service.
     */
    private BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.alratec.octopus.UPLOAD_PROGRESS".equals(intent.getAction())) {
                // A horizontal dialog is built when none is showing, for example on the first
                // progress broadcast.
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    mProgressDialog = new ProgressDialog(getSupportActivity());
                    mProgressDialog.setMessage(getResources().getString(R.string.wait));
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                }

                int length = intent.getIntExtra("length", 0);
                int position = intent.getIntExtra("position", 0);

                // When position reaches length, including when both extras are missing and read as
                // 0, the bar becomes indeterminate; length 5000 at position 2500 shows half.
                if (position >= length) {
                    mProgressDialog.setIndeterminate(true);
                } else {
                    mProgressDialog.setMax(length);
                    mProgressDialog.setProgress(position);
                }

                if (!mProgressDialog.isShowing())
                    mProgressDialog.show();
            } else {
                // Completion and error both end the upload, so the dialog closes and the receiver
                // unregisters itself.
                mProgressDialog.dismiss();
                LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext())
                        .unregisterReceiver(mUploadReceiver);

                if ("br.com.alratec.octopus.UPLOAD_COMPLETED".equals(intent.getAction())) {
                    try {
                        JSONObject data = new JSONObject(intent.getStringExtra("response"));
                        // As after a text send, the reply supplies the thread id, and a JSON error
                        // keeps the old one.
                        mThreadId = data.getLong("thread");
                    } catch (JSONException e) {}

                    mScrollToBottom = true;
                    mPullToRefresh.setRefreshing(true);
                    onRefreshStarted(getListView());
                } else if ("br.com.alratec.octopus.UPLOAD_ERROR".equals(intent.getAction())) {
                    // The service's error extra is read as a Parcelable and cast to Throwable for
                    // the shared error handler.
                    OctopusApiClient.handleErrors(getSupportActivity(), (Throwable)intent.getParcelableExtra("error"),
                            intent.getStringExtra("content"));
                }
            }
        }
    };

	/**
	 * Fetches one page of a thread's messages; refId 0 asks for the newest page, and any other
	 * value asks for messages before that id.
	 */
	protected static class MessageThreadLoader extends AsyncTaskLoader<HashMap<String, Object>> {
        /**
         * Filled by the HTTP callbacks and kept, so a restarted loader delivers it again until
         * onReset clears it.
         */
        HashMap<String, Object> mData;
        WeakReference<Handler> mHandler;
        private OctopusApiClient mClient;
        private long mThreadId;
        private long mRefId;

        public MessageThreadLoader(Context context, Handler handler, long threadId, long refId) {
            super(context);

            mHandler = new WeakReference<Handler>(handler);
            mThreadId = threadId;
            mRefId = refId;
        }

        @Override
        protected void onStartLoading() {
            // A cached result is delivered without a new request; otherwise a request is built.
            if (mData != null) {
                deliverResult(mData);
            } else if (takeContentChanged() || mData == null) {
                // These defaults mean a failed or unparsable reply still delivers an empty page
                // with no load-more row.
                mData = new HashMap<String, Object>();
                mData.put("messages", new ArrayList<ListItem>());
                mData.put("hasMoreData", false);

                mClient = new OctopusApiClient(getContext(), true, "chat");
                RequestParams params = new RequestParams();
                if (mRefId != 0) {
                    params.put("direction", "before");
                    params.put("ref_id", Long.valueOf(mRefId).toString());
                }
                mClient.get("http://ws.chatservice.example/api/" + String.format("message/%d", mThreadId), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        try {
                            JSONObject data = new JSONObject(response);
                            List<ListItem> current = (List<ListItem>)mData.get("messages");
                            // The server's fetched_all flag is inverted into hasMoreData.
                            mData.put("hasMoreData", !data.getBoolean("fetched_all"));
                            JSONArray messages = data.getJSONArray("messages");

                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject message = messages.getJSONObject(i);
                                // The adapter reads getLabel as the message text and getCaption as
                                // the formatted date, and expects extra to hold sender id,
                                // thumbnail URL and image URL in that order.
                                ListItem item = new ListItem(
                                        message.getLong("id"),
                                        0, null,
                                        message.getString("content"),
                                        OctopusApiClient.formatDate(getContext(),
                                                OctopusApiClient.dateFromString(message.getString("created_at"))),
                                        0,
                                        new Object[] { message.getLong("user_id"), message.getString("thumb_url"), message.getString("image_url") });
                                current.add(item);
                            }
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Failures go to the fragment's handler as SHOW_ERROR with the response
                        // body; nothing is sent once the handler has been collected.
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            Bundle data = new Bundle();
                            data.putString("content", content);
                            Message message = new Message();
                            message.setData(data);
                            message.what = MessageThreadHandler.SHOW_ERROR;
                            message.obj = error;

                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The data is already collected; the background load only delivers it
                        forceLoad();
                    }
                });
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels this context's in-flight HTTP requests as well as any pending background
            // load.
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Reset also stops loading and drops the cache, so the next start fetches again.
            onStopLoading();
            mData = null;
        }

        @Override
        public HashMap<String, Object> loadInBackground() {
            // Does no work of its own; it returns the map the request callbacks filled.
            return mData;
        }
    }

    /**
     * Runs on the main thread: SHOW_ERROR shows an error through the shared handler, and every
     * other code starts the older-messages loader. A collected fragment is ignored.
     */
    protected static class MessageThreadHandler extends Handler {
        public static final int SHOW_ERROR = 0;
        public static final int MORE_MESSAGES = 1;

        private WeakReference<MessageThreadFragment> mFragment;

        public MessageThreadHandler(MessageThreadFragment fragment) {
            mFragment = new WeakReference<MessageThreadFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MessageThreadFragment fragment = mFragment.get();

            if (fragment != null) {
                if (msg.what == SHOW_ERROR) {
                    String content = msg.getData().getString("content");
                    OctopusApiClient.handleErrors(fragment.getSupportActivity(), (Throwable)msg.obj, content);
                } else {
                    // initLoader returns the existing MORE_LOADER if one is still active, so
                    // repeated taps do not start a second request.
                    fragment.getLoaderManager().initLoader(MORE_LOADER, null, fragment);
                }
            }
        }
    }

    /**
     * When hasMoreData is true, row 0 is a "load more" row and every message index moves down by
     * one.
     */
    public static class MessageThreadAdapter extends BaseAdapter {
        WeakReference<Context> mContext;
        WeakReference<Handler> mHandler;
        long mMyUserId;
        long mUserId;
        private String mMyName;
        private String mMyPictureUrl;
        private String mName;
        private String mPictureUrl;
        private List<ListItem> mList;
        private boolean mHasMoreData;

        public MessageThreadAdapter(Activity context, Handler handler, List<ListItem> list, boolean hasMoreData,
                                    long myUserId, String myName, String myPictureUrl,
                                    long userId, String name, String pictureUrl) {
            mMyUserId = myUserId;
            mMyName = myName;
            mMyPictureUrl = myPictureUrl;
            mUserId = userId;
            mName = name;
            mPictureUrl = pictureUrl;
            mList = list;
            mHasMoreData = hasMoreData;
            mContext = new WeakReference<Context>(context);
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types let the list recycle only views of the matching kind.
            return (mHasMoreData && position == 0) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // 20 messages with more data available give 21 rows.
            return mList.size() + (mHasMoreData ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // With the extra row, position 5 maps to mList index 4; the load-more row has no item.
            return (mHasMoreData && position == 0) ? null : mList.get(position - (mHasMoreData ? 1 : 0));
        }

        @Override
        public long getItemId(int position) {
            // The load-more row reports id -1.
            return (mHasMoreData && position == 0) ? -1L : mList.get(position - (mHasMoreData ? 1 : 0)).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Context context = mContext.get();

            // With the context collected, no view can be built.
            if (context == null)
                return null;

            if (view == null) {
                if (mHasMoreData && position == 0) {
                    TextView tw = new TextView(context);
                    tw.setText(R.string.load_more_messages);
                    int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                            context.getResources().getDisplayMetrics());
                    tw.setPadding(padding, padding, 0, padding);
                    view = tw;

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tap only posts MORE_MESSAGES; the fragment's handler starts the
                            // load.
                            Handler handler = mHandler.get();
                            if (handler != null) {
                                Message msg = new Message();
                                msg.what = MessageThreadHandler.MORE_MESSAGES;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                } else {
                    LayoutInflater vi = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.message_item, null);

                    ViewHolder holder = new ViewHolder();
                    holder.icon = (ImageView)view.findViewById(R.id.icon);
                    holder.name = (TextView)view.findViewById(R.id.name);
                    holder.date = (TextView)view.findViewById(R.id.date);
                    holder.content = (TextView)view.findViewById(R.id.content);
                    holder.image = (ImageView)view.findViewById(R.id.image);
                    // The tapped image gets its message from the tag set while binding, then opens
                    // the full image with the thumbnail URL as poster.
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent(mContext.get(), ImageActivity.class);
                            ListItem item = (ListItem)v.getTag();
                            Object[] extra = (Object[])item.getExtra();
                            it.putExtra("posterImageUrl", (String)extra[1]);
                            it.putExtra("imageUrl", (String)extra[2]);
                            mContext.get().startActivity(it);
                        }
                    });
                    holder.header = view.findViewById(R.id.header);
                    holder.header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity activity = (MainActivity) mContext.get();
                            ProfileFragment fragment = new ProfileFragment();
                            Bundle args = new Bundle();
                            // The header tag holds the sender's id; the profile shown is the
                            // user's own or the other participant's.
                            long profileId = (Long)v.getTag();
                            args.putLong("profileId", (profileId == mMyUserId) ? mMyUserId : mUserId);
                            fragment.setArguments(args);
                            activity.navigateTo(fragment);
                        }
                    });
                    view.setTag(holder);
                }
            }

            // Binding is skipped only for the load-more row.
            if (mHasMoreData && position > 0 || !mHasMoreData) {
                ViewHolder holder = (ViewHolder)view.getTag();
                ListItem item = (ListItem)getItem(position);
                Object[] extra = (Object[])item.getExtra();

                Long userId = (Long)extra[0];
                String thumbUrl = (String)extra[1];

                // The avatar is chosen by sender; with no URL, the item's image resource is used,
                // and it is also the placeholder while loading.
                String pictureUrl = (userId == mMyUserId) ? mMyPictureUrl : mPictureUrl;

                if (pictureUrl != null)
                    UrlImageViewHelper.setUrlDrawable(holder.icon, pictureUrl, item.getImage());
                else
                    holder.icon.setImageResource(item.getImage());
                holder.header.setTag(userId);
                holder.name.setText((userId == mMyUserId) ? mMyName : mName);
                holder.date.setText(item.getCaption());
                holder.content.setText(item.getLabel());

                // A message without a thumbnail shows its text; one with a thumbnail shows only
                // the image.
                if (thumbUrl == null || thumbUrl.equals("")) {
                    holder.image.setVisibility(View.GONE);
                    holder.content.setVisibility(View.VISIBLE);
                } else {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.content.setVisibility(View.GONE);
                    holder.image.setTag(item);
                    UrlImageViewHelper.setUrlDrawable(holder.image, thumbUrl,
                            R.drawable.thumb_placeholder);
                }
            }

            return view;
        }

        private class ViewHolder {
            protected ImageView icon;
            protected TextView name;
            protected TextView date;
            protected TextView content;
            protected ImageView image;
            protected View header;
        }
    }
}
