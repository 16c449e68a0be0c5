/*
 * Shows one post and its comments in a list: row 0 is the post header, an optional "load more" row
 * comes next, and comments follow with the oldest first. PostLoader fetches the post and a page of
 * comments over HTTP and returns them through the loader framework; onLoadFinished builds a
 * PostAdapter from that map, and the MORE_COMMENTS_LOADER path puts an older page in front of it.
 * PostHandler takes messages from the rows, the long-click listener and the loader, and turns them
 * into error reports, delete or report dialogs, or the start of the older-comments load. Sending a
 * comment, deleting one, reload and pull-to-refresh all end in onRefreshStarted, which clears the
 * adapter and restarts the main loader. The scroll position is tracked in mListPosition and
 * mListTop, saved with the instance state and applied again after each adapter is set.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.alratec.octopus.ComposerActivity;
import br.com.alratec.octopus.ImageActivity;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.PostItem;
import br.com.alratec.octopus.R;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class PostFragment extends ListFragment implements PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<Object>, AbsListView.OnScrollListener {
    /**
     * COMMENTS_LOADER loads the post and the newest page of comments. MORE_COMMENTS_LOADER loads
     * the page before the oldest comment shown, and is destroyed once its result is merged.
     */
    private static final int COMMENTS_LOADER = 0;
    private static final int MORE_COMMENTS_LOADER = 1;

    /**
     * Request code passed to startActivityForResult when PostHandler opens the report composer;
     * onActivityResult matches it before sending the report.
     */
    private static final int REPORT_COMPOSER = 10;

    /**
     * Post shown here, taken from the "postId" argument on first creation (left 0 without
     * arguments) or from the saved state afterwards; used in the loader and report URLs.
     */
    private long mPostId;

    /**
     * Post from the last COMMENTS_LOADER result. It is null before that, after onLoaderReset, and
     * when the load produced no post. The send button and the header long-click read its id and
     * owner.
     */
    private PostItem mPost;
    /**
     * Map holding a "comments" List<PostItem> in display order and a "hasMoreData" Boolean. The
     * older-comments loader reads its first item, and onLoadFinished prepends new pages into the
     * same list object the adapter holds.
     */
    private HashMap<String, Object> mCommentsList;
    /**
     * Signed-in user's profile id from the "UserData" preferences, 0 when absent; compared with
     * owner ids to offer delete instead of report.
     */
    private long mMyProfileId;

    /**
     * Header inflated with each view; every new PostAdapter fills it and returns it as row 0
     * instead of adding it as a list header.
     */
    private View mHeaderView;

    /**
     * Created in onAttach and cleared in onDetach; loaders and adapters receive it and keep only a
     * weak reference.
     */
    private Handler mHandler;

    /**
     * Pull-to-refresh attacher owned by MainActivity. The list is registered in onActivityCreated
     * and removed in onDestroyView; PostHandler reads this field directly to show the spinner
     * after a delete.
     */
    PullToRefreshAttacher mPullToRefresh;

    /**
     * Shared non-cancelable wait dialog, shown while a comment is sent, a report is posted or
     * older comments load.
     */
    private ProgressDialog mProgressDialog;

    /**
     * First visible adapter position and the pixel offset of its top. onScroll updates them,
     * setSelectionFromTop applies them after an adapter is set, and a refresh resets both to 0.
     */
    private int mListPosition, mListTop;

    /**
     * Id of the item being reported. PostHandler sets it before opening the composer, and
     * onActivityResult sends it as "comment_id". For the post row the adapter's id is -1, so "-1"
     * is sent.
     */
    long mReportId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the reload item never appears.
        setHasOptionsMenu(true);

        // On recreation the saved ids and scroll position win over arguments and preferences, so a
        // restored fragment reopens at the same row.
        if (savedInstanceState != null) {
            mPostId = savedInstanceState.getLong("postId");
            mMyProfileId = savedInstanceState.getLong("myProfileId");
            mListPosition = savedInstanceState.getInt("listPosition");
            mListTop = savedInstanceState.getInt("listTop");
        } else {
            if (getArguments() != null)
                mPostId = getArguments().getLong("postId");

            // The user id is read only on first creation and is carried in the saved state after
            // that.
            SharedPreferences settings = getSharedPreferences("UserData", Activity.MODE_PRIVATE);
            mMyProfileId = settings.getLong("id", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated apart from the list layout. It only joins the list when a
        // PostAdapter returns it for position 0.
        mHeaderView = inflater.inflate(R.layout.post_header, null);
        return inflater.inflate(R.layout.comments, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host has to be a MainActivity; any other activity fails this cast with a
        // ClassCastException.
        MainActivity activity = (MainActivity)this.getSupportActivity();
        activity.setTitle(getResources().getString(R.string.comments));

        // Attach the activity's pull-to-refresh to the list.
        mPullToRefresh = activity.getPullToRefreshAttacher();
        mPullToRefresh.setRefreshableView(getListView(), this);

        // Built here so the send, report and older-comments paths all find a dialog ready to show;
        // cancel is disabled on back and on outside touches.
        mProgressDialog = new ProgressDialog(getSupportActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // Scroll callbacks stay off until onLoadFinished sets an adapter, so scrolling on the
        // empty, hidden list can't overwrite the restored mListPosition and mListTop.
        this.getListView().setOnScrollListener(null);
        // Loading state: the spinner is visible while the list and the comment input bar stay
        // hidden until the first result arrives.
        this.getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        this.getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        this.getView().findViewById(R.id.bottom_container).setVisibility(View.GONE);

        // initLoader reuses a loader that survived a configuration change, and PostLoader then
        // delivers its cached map again instead of fetching.
        getLoaderManager().initLoader(COMMENTS_LOADER, null, this);

        // The send button does nothing for empty text. Otherwise it blocks with the dialog and
        // posts the text for mPost, which is set by then because the input bar only becomes
        // visible once a post has loaded.
        this.getView().findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText tv = (EditText)PostFragment.this.getView().findViewById(R.id.comment);
                if(tv.getText().length() > 0) {
                    mProgressDialog.show();

                    OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "comments");
                    RequestParams params = new RequestParams();
                    params.put("comment", tv.getText().toString());
                    client.post("https://api.example/api/" + String.format("post/%d/comment", mPost.getId()), params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String response) {
                            // The reply can arrive after the view is gone; returning early skips
                            // the view work, and onFinish still dismisses the dialog.
                            if (getView() == null) return;
                            // Hides the keyboard and clears the field, then reloads the whole post
                            // so the new comment comes from the server list rather than being
                            // appended locally.
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(
                                    getSupportActivity().getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);

                            ((EditText) PostFragment.this.getView().findViewById(R.id.comment)).setText(null);
                            mPullToRefresh.setRefreshing(true);
                            onRefreshStarted(getView());
                        }

                        @Override
                        public void onFailure(Throwable e, String content) {
                            // onFinish runs after both success and failure, so the wait dialog is
                            // dismissed on every outcome.
                            OctopusApiClient.handleErrors(getSupportActivity(), e, content);
                        }

                        @Override
                        public void onFinish() {
                            mProgressDialog.dismiss();
                        }
                    });
                }
            }
        });

        // arg1 carries the position (0 means the post header), arg2 is 1 when the signed-in user
        // owns the item, and obj is the adapter's row id. The load-more row has a null item, so it
        // returns false and gets no dialog; with more data, position 3 is comment index 1.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Message msg = new Message();

                msg.what = PostHandler.SHOW_DIALOG;
                msg.arg1 = position;
                if (position == 0)
                    msg.arg2 = mMyProfileId == mPost.getProfileId() ? 1 : 0;
                else if (parent.getItemAtPosition(position) == null)
                    return false;
                else
                    msg.arg2 = mMyProfileId == ((PostItem)parent.getItemAtPosition(position)).getProfileId() ? 1: 0;

                // The long id is autoboxed to Long, which PostHandler casts back when it reads
                // msg.obj.
                msg.obj = id;

                mHandler.sendMessage(msg);
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The handler is recreated on each attach, so its dialogs and requests use the activity
        // that is currently attached.
        mHandler = new PostHandler(activity, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Loaders and adapters built earlier hold the old handler only weakly, so clearing it here
        // lets it be collected.
        mHandler = null;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The top of the first child is its offset from the list's top; an empty list gives 0. If
        // row 4 is first and 30 px of it are scrolled off, this stores 4 and -30.
        View c = getListView().getChildAt(0);
        int scrolltop = (c!=null ? c.getTop() : 0);
        mListPosition = firstVisibleItem;
        mListTop = scrolltop;
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys match the ones onCreate reads back.
        savedInstanceState.putLong("postId", mPostId);
        savedInstanceState.putLong("myProfileId", mMyProfileId);
        savedInstanceState.putInt("listPosition", mListPosition);
        savedInstanceState.putInt("listTop", mListTop);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the list so the activity's attacher no longer refers to a destroyed view.
        mPullToRefresh.setRefreshableView(null, null);
        // A null adapter also makes the next onLoadFinished build a fresh adapter for the new view
        // and header.
        setListAdapter(null);
        mHeaderView = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for the report composer sends anything; a cancelled composer leaves no
        // trace.
        if (requestCode == REPORT_COMPOSER) {
            if (resultCode == Activity.RESULT_OK) {
                // The shared dialog is reset to non-cancelable with no cancel listener, so back
                // cannot close it while the report is being sent.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setOnCancelListener(null);
                mProgressDialog.show();

                // versionName stays empty if the package lookup throws.
                String versionName = "";
                try {
                    versionName = getSupportActivity().getPackageManager().getPackageInfo(getSupportActivity().getPackageName(), 0).versionName;
                } catch (Exception e) {}

                // The text becomes the user's message, a period and a new line, then the app name,
                // the version, the device language code in brackets, and the device model and
                // Android release in parentheses.
                String msg = String.format("%s.\nOctopus %s [%s] (%s %s)", data.getStringExtra("message"), versionName, Locale.getDefault().getLanguage(), android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);

                OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "place");
                RequestParams params = new RequestParams();
                params.put("message", msg);
                params.put("comment_id", Long.valueOf(mReportId).toString());
                // The report goes to the post's report_abuse endpoint with "message" and
                // "comment_id"; success shows a confirmation dialog and onFinish always dismisses
                // the wait dialog.
                client.post("https://api.example/api/" + String.format("post/%d/report_abuse", mPostId), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        new AlertDialog.Builder(getSupportActivity())
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getString(R.string.report_success))
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        OctopusApiClient.handleErrors(getSupportActivity(), e, content);
                    }

                    @Override
                    public void onFinish() {
                        mProgressDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The reload item uses id Menu.FIRST, which onPrepareOptionsMenu looks up, and order 20.
        // It always shows as an action.
        MenuItem reload = menu.add(Menu.NONE, Menu.FIRST, 20, getResources().getString(R.string.reload));
        reload.setIcon(R.drawable.ic_refresh);
        reload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The reload action is hidden while the navigation drawer is open; this also assumes a
        // MainActivity host.
        MainActivity activity = (MainActivity)getSupportActivity();
        boolean drawer_open = activity.isDrawerOpen();

        MenuItem reload = menu.findItem(Menu.FIRST);
        reload.setVisible(!drawer_open);
    }

    /**
     * The item id is not checked, so any item dispatched here starts a refresh. Reload is the only
     * item this fragment adds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mPullToRefresh.setRefreshing(true);
        onRefreshStarted(getView());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Clearing the adapter matters: onLoadFinished only builds a list when the adapter is
        // null, so without this a refresh would not redraw.
        setListAdapter(null);
        mListPosition = 0;
        mListTop = 0;
        getListView().setSelectionFromTop(0, 0);
        // restartLoader drops the old loader and its cached map, so a new request always runs
        // instead of the old result being delivered again.
        getLoaderManager().restartLoader(COMMENTS_LOADER, null, this);
    }

    /**
     * Called by the LoaderManager when initLoader or restartLoader finds no loader for the id; an
     * unknown id returns null.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        PostLoader loader = null;
        switch (id) {
            case COMMENTS_LOADER:
                // A null refId requests the newest page.
                loader = new PostLoader(this.getSupportApplication(), mHandler, mPostId, null);
                break;
            // The first list item is the oldest comment shown. With ids 28, 29, 30 on screen,
            // ref_id 28 asks for the page before it. The list can't be empty here, because the
            // load-more row that starts this load needs hasMoreData, and hasMoreData is only true
            // for a non-empty page.
            case MORE_COMMENTS_LOADER: {
                mProgressDialog.show();
                List<PostItem> list = (List<PostItem>)mCommentsList.get("comments");
                loader = new PostLoader(this.getSupportApplication(), mHandler, mPostId, list.get(0).getId());
                break;
            }
            default:
                break;
        }

        return loader;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case COMMENTS_LOADER: {
                // Runs for redelivered results too. It only stops the spinner; the rows themselves
                // depend on the adapter check below.
                mPullToRefresh.setRefreshComplete();

                // After a failed request PostLoader still delivers its placeholder map: a null
                // post, an empty list and hasMoreData false.
                HashMap<String, Object> result = (HashMap<String, Object>)data;
                mPost = (PostItem)result.get("post");
                mCommentsList = (HashMap<String, Object>) result.get("comments");

                // When an adapter already exists (a cached result delivered again) the fields
                // update but the rows are not rebuilt.
                if (this.getListAdapter() == null) {
                    this.getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
                    this.getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);

                    if (mPost != null) {
                        // The "comments" list is handed to the adapter by reference, so later
                        // prepends into mCommentsList change the same list object the adapter
                        // holds.
                        setListAdapter(new PostAdapter(getSupportActivity(), mHandler, mHeaderView, mPost, (List<PostItem>) mCommentsList.get("comments"), (Boolean) mCommentsList.get("hasMoreData")));

                        this.getView().findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);
                        // The saved position is applied before the scroll listener is attached, so
                        // the restored values are not overwritten while the list lays out.
                        this.getListView().setSelectionFromTop(mListPosition, mListTop);
                        this.getListView().setOnScrollListener(this);
                    } else {
                        // With no post, the list stays empty and the comment input bar stays
                        // hidden, because sending needs mPost.
                        setListAdapter(null);
                        this.getView().findViewById(R.id.bottom_container).setVisibility(View.GONE);
                    }
                }
                break;
            }
            case MORE_COMMENTS_LOADER: {
                mProgressDialog.dismiss();
                // The result has the same shape as the main load, but only its "comments" map is
                // used; the post it carries is ignored.
                HashMap<String, Object> newComments = (HashMap<String, Object>)((HashMap<String, Object>)data).get("comments");
                Boolean hasMoreData = (Boolean)newComments.get("hasMoreData");
                // A failed page delivers hasMoreData false, so the load-more row disappears after
                // an error.
                mCommentsList.put("hasMoreData",  hasMoreData);
                List<PostItem> list = (List<PostItem>) mCommentsList.get("comments");
                // The new batch, already in display order, is inserted at the front, ahead of the
                // comments already shown.
                list.addAll(0, (List<PostItem>) newComments.get("comments"));
                // A new adapter is needed because the row count and the presence of the load-more
                // row both change; the header view is reused.
                setListAdapter(new PostAdapter(getSupportActivity(), mHandler, mHeaderView, mPost, list, hasMoreData));
                getListView().setSelectionFromTop(mListPosition, mListTop);

                // Destroying the finished loader makes the next MORE_COMMENTS message create a new
                // one with the new oldest id. Otherwise initLoader would reuse this loader and
                // deliver its cached page again.
                getLoaderManager().destroyLoader(MORE_COMMENTS_LOADER);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only the main loader's data backs the adapter, so only its reset clears the post, the
     * comment map and the list.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
        if (loader.getId() == COMMENTS_LOADER) {
            mPost = null;
            mCommentsList = null;
            setListAdapter(null);
        }
    }

    /**
     * Routes messages by what: MORE_COMMENTS starts the older-comments load, SHOW_DIALOG opens a
     * delete or report choice, and anything else is an error report. Weak references keep queued
     * messages from holding a destroyed fragment or activity. flag and mAuxId carry the choice
     * from handleMessage into the dialog click, and a later dialog overwrites them.
     */
    protected static class PostHandler extends Handler {
        public static final int SHOW_ERROR = 0;
        public static final int SHOW_DIALOG = 1;
        public static final int MORE_COMMENTS = 2;

        WeakReference<Context> mContext;
        WeakReference<PostFragment> mFragment;

        /**
         * Delete-only wait dialog, created by createProgressDialog just before a delete and
         * cleared when that request finishes.
         */
        ProgressDialog mProgressDialog;

        /**
         * flag 0 means option 0 deletes and flag 1 means it reports; mAuxId is the id of the item
         * the dialog is about.
         */
        int flag;
        long mAuxId;

        public PostHandler(Context context, PostFragment fragment) {
            this.mContext = new WeakReference<Context>(context);
            this.mFragment = new WeakReference<PostFragment>(fragment);
        }

        /**
         * When the context has been collected the field is left unchanged. The click listener
         * checks the context first, so show() gets a newly built dialog.
         */
        public void createProgressDialog() {
            Context context = mContext.get();

            if(context != null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getResources().getString(R.string.wait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = mContext.get();
            final PostFragment fragment = mFragment.get();

            // A message that arrives after the activity or fragment is gone is dropped without any
            // action.
            if (context != null && fragment != null) {
                // initLoader with the fragment as callbacks leads to onCreateLoader building the
                // older-comments loader from the current oldest id.
                if (msg.what == MORE_COMMENTS) {
                    fragment.getLoaderManager().initLoader(PostFragment.MORE_COMMENTS_LOADER, null, fragment);
                } else if (msg.what == SHOW_DIALOG) {
                    // Option 0 is the action and option 1 is cancel; cancel has no branch, so
                    // choosing it only closes the dialog.
                    String[] options = new String[2];
                    options[1] = context.getResources().getString(android.R.string.cancel);
                    mAuxId = (Long)msg.obj;
                    // Post row: the owner gets no dialog and others get report. Comment row: the
                    // owner gets delete and others get report. For example, arg1 3 with arg2 1
                    // offers delete.
                    if (msg.arg1 == 0) {
                        if (msg.arg2 != 0)
                            return;
                        flag = 1;
                        options[0] = context.getResources().getString(R.string.report);
                    } else {
                        if (msg.arg2 == 1) {
                            flag = 0;
                            options[0] = context.getResources().getString(R.string.delete);
                        } else {
                            flag = 1;
                            options[0] = context.getResources().getString(R.string.report);
                        }
                    }

                    // The dialog uses the handler's context, which is the activity the fragment
                    // was attached to.
                    new AlertDialog.Builder(context)
                            .setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Context context = mContext.get();
                                    if (context != null) {
                                        // which is the index in options, so only 0 (the action)
                                        // does anything.
                                        if (which == 0) {
                                            if (flag == 0) {
                                                // The comment is deleted by id with an HTTP DELETE;
                                                // on success the fragment reloads only if it still
                                                // has a view.
                                                createProgressDialog();
                                                mProgressDialog.show();
                                                OctopusApiClient client = new OctopusApiClient(context, true, "comments");
                                                client.delete("https://api.example/api/" + String.format("comment/%d", mAuxId), new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, String response) {
                                                        PostFragment fragment = mFragment.get();
                                                        if (fragment != null && fragment.getView() != null) {
                                                            fragment.mPullToRefresh.setRefreshing(true);
                                                            fragment.onRefreshStarted(fragment.getView());
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable e, String content) {
                                                        OctopusApiClient.handleErrors(mContext.get(), e, content);
                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        // Clearing the dialog after dismissal lets the next
                                                        // delete build a new one.
                                                        mProgressDialog.dismiss();
                                                        mProgressDialog = null;
                                                    }
                                                });
                                            } else {
                                                // A report only records the id and opens the
                                                // composer; the request is sent later from
                                                // onActivityResult.
                                                PostFragment fragment = mFragment.get();
                                                if (fragment != null) {
                                                    fragment.mReportId = mAuxId;

                                                    Intent intent = new Intent(fragment.getSupportActivity(), ComposerActivity.class);
                                                    intent.putExtra("title", fragment.getResources().getString(R.string.report_title));
                                                    intent.putExtra("allow_attach", false);
                                                    intent.putExtra("attach_image", false);
                                                    // Started from the fragment so the result comes back
                                                    // to its onActivityResult with REPORT_COMPOSER.
                                                    fragment.startActivityForResult(intent, REPORT_COMPOSER);
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                            .create().show();
                } else {
                    // SHOW_ERROR messages from PostLoader carry the Throwable in obj and the
                    // response body under "content".
                    String content = msg.getData().getString("content");
                    OctopusApiClient.handleErrors(context, (Throwable)msg.obj, content);
                }
            }
        }
    }

    /**
     * Starts the HTTP request from onStartLoading and fills mData in the response callbacks;
     * onFinish then calls forceLoad, and loadInBackground hands back mData so the loader framework
     * delivers it on the main thread. A null mRefId asks for the newest page; otherwise
     * "direction" before and "ref_id" ask for the page before that comment.
     */
    protected static class PostLoader extends AsyncTaskLoader<Object> {
        long mPostId;
        /**
         * Held weakly so a loader that outlives the fragment does not keep its handler alive.
         */
        WeakReference<Handler> mHandler;
        /**
         * Client of the current request, kept so onStopLoading can cancel it.
         */
        private OctopusApiClient mClient;
        /**
         * Result and cache: it is delivered again on the next start while non-null, and cleared on
         * reset or when a stopped request finishes.
         */
        HashMap<String, Object> mData;
        /**
         * Id of the oldest comment already shown, or null for the first page.
         */
        private Long mRefId;

        public PostLoader(Context context, Handler handler, long postId, Long refId) {
            super(context);
            mPostId = postId;
            mRefId = refId;
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        protected void onStartLoading() {
            // Reaching the else branch means mData is null, so a request always starts there;
            // takeContentChanged still runs first and clears any pending change flag.
            if (mData != null)
                deliverResult(mData);
            else if (takeContentChanged() || mData == null) {
                // The placeholder shape is built before the request so a failure still delivers
                // what onLoadFinished expects: a null post, an empty list and hasMoreData false.
                mData = new HashMap<>();
                HashMap<String, Object> comments = new HashMap<>();

                mData.put("post", null);
                comments.put("comments", new ArrayList<PostItem>());
                comments.put("hasMoreData", false);
                mData.put("comments", comments);

                mClient = new OctopusApiClient(getContext(), true, "post");

                RequestParams params = new RequestParams();
                // Paging parameters are sent only for older pages, so the first load gets the
                // server's default page.
                if (mRefId != null) {
                    params.put("direction", "before");
                    params.put("ref_id", mRefId.toString());
                }
                mClient.get(getContext(), "https://api.example/api/" + String.format("post/%d/comments", mPostId), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable e, String content) {
                        // Failures are reported through the handler as SHOW_ERROR; nothing is sent
                        // if the handler has been collected.
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("content", content);
                            Message msg = new Message();
                            msg.what = PostHandler.SHOW_ERROR;
                            msg.setData(bundle);
                            msg.obj = e;

                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        try {
                            JSONObject data = new JSONObject(response);

                            // The post's own id comes from mPostId, and the place id, author,
                            // text, counts, liked flag and date come from the "place" and "post"
                            // objects.
                            PostItem post = new PostItem(
                                    mPostId,
                                    data.getJSONObject("place").getLong("id"),
                                    data.getJSONObject("post").getJSONObject("user").getLong("id"),
                                    data.getJSONObject("post").getJSONObject("user").getString("full_name"),
                                    data.getJSONObject("post").getJSONObject("user").getString("thumb_url"),
                                    data.getJSONObject("post").getString("post"),
                                    data.getJSONObject("post").getJSONObject("user").getInt("score"),
                                    OctopusApiClient.dateFromString(data.getJSONObject("post").getString("created_at")),
                                    data.getJSONObject("post").getInt("comments_count"),
                                    data.getJSONObject("post").getInt("likes_count"),
                                    data.getJSONObject("post").getBoolean("liked")
                            );
                            post.setPlaceName(data.getJSONObject("place").getString("name"));
                            // Image URLs are set only when the post has an "image" object with a
                            // "thumb_url"; otherwise the poster URL stays unset and the adapter
                            // hides the poster view.
                            if (data.getJSONObject("post").has("image") && data.getJSONObject("post").getJSONObject("image").has("thumb_url")) {
                                post.setPosterImageUrl(data.getJSONObject("post").getJSONObject("image").getString("thumb_url"));
                                post.setImageUrl(data.getJSONObject("post").getJSONObject("image").getString("original_url"));
                            }
                            // If parsing throws, mData keeps whatever was stored before the error,
                            // for example the post with a partial, unreversed list and hasMoreData
                            // still false.
                            mData.put("post", post);

                            JSONArray comments = data.getJSONArray("comments");
                            // Items are added to the list inside the placeholder map, so the
                            // cached map and the delivered result are the same object.
                            HashMap<String, Object> comm = (HashMap<String, Object>)mData.get("comments");
                            List<PostItem> items = (List<PostItem>)comm.get("comments");

                            for (int i=0; i<comments.length(); i++) {
                                JSONObject comment = comments.getJSONObject(i);

                                // Each entry wraps its fields in a "comment" object; comments get
                                // zero counts and liked false, and carry the post id as their
                                // second field.
                                PostItem item = new PostItem(
                                        comment.getJSONObject("comment").getLong("id"),
                                        mPostId,
                                        comment.getJSONObject("comment").getJSONObject("user").getLong("id"),
                                        comment.getJSONObject("comment").getJSONObject("user").getString("full_name"),
                                        comment.getJSONObject("comment").getJSONObject("user").getString("thumb_url"),
                                        comment.getJSONObject("comment").getString("comment"),
                                        comment.getJSONObject("comment").getJSONObject("user").getInt("score"),
                                        OctopusApiClient.dateFromString(comment.getJSONObject("comment").getString("created_at")),
                                        0,
                                        0,
                                        false
                                );
                                items.add(item);
                            }

                            // The server returns comments in the opposite order from the display,
                            // so the last item here is the oldest, and it ends up at index 0 after
                            // the reverse below. When its id equals "first_id", the batch
                            // reached that id and no "Load more" row is shown. For example, ids
                            // 30, 29, 28 with first_id 5 give true, and the next page is requested
                            // with ref_id 28.
                            if (items.size() == 0)
                                comm.put("hasMoreData", false);
                            else
                                comm.put("hasMoreData", data.getLong("first_id") != items.get(items.size()-1).getId());
                            // Reversed once here, so a cached result delivered again keeps its order.
                            Collections.reverse(items);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFinish() {
                        // This runs after success and after failure. loadInBackground only hands
                        // back mData, so the HTTP callback, not the background thread, decides
                        // what gets delivered. A request that a stop cancelled leaves no cache,
                        // so the next start fetches again.
                        if (isStarted()) forceLoad(); else mData = null;
                    }
                });
            }
        }

        /**
         * Cancels this context's HTTP requests and any pending background load. A cancelled
         * request's onFinish sees the loader stopped and clears the cache.
         */
        @Override
        protected void onStopLoading() {
            mClient.cancelRequests(getContext(), true);
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Reset also stops any request in flight, and dropping mData makes a restarted loader
            // fetch again.
            onStopLoading();
            mData = null;
        }

        /**
         * No work happens on the background thread; it only returns the map filled by the HTTP
         * callbacks.
         */
        @Override
        public Object loadInBackground() {
            return mData;
        }
    }

    /**
     * Rows are position 0 for the post header, position 1 for the load-more row when mHasMoreData,
     * and the comments after that. The constructor fills the shared header view and sets its click
     * actions right away. Context and handler are held weakly, so rows do nothing once they are
     * gone.
     */
    public static class PostAdapter extends BaseAdapter {
        WeakReference<Context> mContext;
        WeakReference<Handler> mHandler;

        PostItem mPost;
        /**
         * Same list object as the fragment's "comments" list, kept in display order with the
         * oldest first.
         */
        private List<PostItem> mComments;
        private boolean mHasMoreData;

        /**
         * Weak so the adapter does not keep the header of a destroyed view.
         */
        private WeakReference<View> mHeaderView;

        public PostAdapter(Activity context, Handler handler, View headerView, PostItem post, List<PostItem> comments, boolean hasMoreData) {
            this.mPost = post;
            this.mComments = comments;
            this.mHasMoreData = hasMoreData;

            mContext = new WeakReference<Context>(context);
            mHandler = new WeakReference<Handler>(handler);

            mHeaderView = new WeakReference<View>(headerView);

            // Views are looked up on the header passed in, since row 0 returns that same view.
            View header = headerView.findViewById(R.id.post_header);

            ImageView userPhoto = (ImageView)headerView.findViewById(R.id.picture);
            TextView name = (TextView)headerView.findViewById(R.id.name);
            TextView date = (TextView)headerView.findViewById(R.id.date);
            TextView score = (TextView)headerView.findViewById(R.id.score);
            TextView content = (TextView)headerView.findViewById(R.id.post_content);
            View place = headerView.findViewById(R.id.post_place);
            TextView placeName = (TextView)place.findViewById(R.id.post_place_name);

            ImageView poster = (ImageView)headerView.findViewById(R.id.post_image);
            // The poster is shown only when a thumbnail URL exists; the placeholder drawable shows
            // while it loads.
            if (post.getPosterImageUrl() != null) {
                UrlImageViewHelper.setUrlDrawable(poster, post.getPosterImageUrl(), R.drawable.photo_placeholder);
                poster.setVisibility(View.VISIBLE);
            } else {
                poster.setVisibility(View.GONE);
            }

            UrlImageViewHelper.setUrlDrawable(userPhoto, mPost.getUserPhotoUrl(), R.drawable.thumb_placeholder);
            name.setText(mPost.getName());
            date.setText(OctopusApiClient.formatDate(context, mPost.getDate()));
            // getQuantityString picks the plural form from the score and also formats the score
            // into it.
            score.setText(context.getResources().getQuantityString(R.plurals.score, mPost.getScore(), mPost.getScore()));
            content.setText(mPost.getContent());

            placeName.setText(mPost.getPlaceName());

            // A tap on the poster opens ImageActivity with the post id and both the thumbnail and
            // the full image URLs.
            poster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = mContext.get();
                    if (context != null) {
                        Intent intent = new Intent(context, ImageActivity.class);
                        intent.putExtra("postId", mPost.getId());
                        intent.putExtra("posterImageUrl", mPost.getPosterImageUrl());
                        intent.putExtra("imageUrl", mPost.getImageUrl());
                        context.startActivity(intent);
                    }
                }
            });

            // A tap on the author part opens the owner's profile inside MainActivity; the context
            // has to be a MainActivity for this cast.
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = mContext.get();
                    if (context != null) {
                        ProfileFragment fragment = new ProfileFragment();

                        Bundle args = new Bundle();
                        args.putLong("profileId", mPost.getProfileId());
                        fragment.setArguments(args);

                        ((MainActivity)context).navigateTo(fragment);
                    }
                }
            });

            // A tap on the place opens that place's page with the post's place id.
            place.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = mContext.get();
                    if (context != null) {
                        PlaceFragment fragment = new PlaceFragment();

                        Bundle args = new Bundle();
                        args.putLong("placeId", mPost.getPlaceId());
                        fragment.setArguments(args);

                        ((MainActivity)context).navigateTo(fragment);
                    }
                }
            });
        }

        /**
         * Types are 0 for the header, 2 for load-more and 1 for comments. Because of them, only
         * rows of the same kind are recycled into each other, which getView relies on when it
         * fills a convertView.
         */
        public int getItemViewType(int position) {
            if (position == 0)
                return 0;
            else if (mHasMoreData && position == 1)
                return 2;
            else
                return 1;
        }

        /**
         * There are three types in all, matching the three values getItemViewType returns.
         */
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // One extra row for the header, plus one more when older comments exist; 5 comments
            // with more data give 7 rows.
            return mComments.size() + 1 + (mHasMoreData ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Comment rows are offset by 2 with the load-more row and by 1 without it; with more
            // data, position 2 is mComments.get(0). Other rows return null, which the long-click
            // listener checks.
            return position == 0 || (mHasMoreData && position == 1) ? null : mComments.get(position - ((mHasMoreData) ? 2 : 1));
        }

        @Override
        public long getItemId(int position) {
            // Rows that are not comments return -1, and that value reaches PostHandler as the id
            // for the post row.
            return position == 0 || (mHasMoreData && position == 1) ? -1 : mComments.get(position - ((mHasMoreData) ? 2 : 1)).getId();
        }

        /**
         * Caches the comment row's subviews in the view's tag so binding skips repeated
         * findViewById calls.
         */
        private static class ViewHolder {
            protected View header;
            protected TextView name;
            protected TextView date;
            protected TextView score;
            protected ImageView userPhoto;
            protected TextView content;
            protected View moreActions;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = mContext.get();
            // When the activity has been collected, null is returned and no row is built.
            if (context == null)
                return null;

            View v = convertView;
            if (v == null) {
                // New views are made only when nothing can be recycled; the type split keeps each
                // new view the right kind for its position.
                if (position == 0) {
                    v = mHeaderView.get();
                } else if (mHasMoreData && position == 1) {
                    TextView tv = new TextView(context);
                    tv.setText(R.string.load_more_comments);
                    // 16 dp is converted to pixels, so at density 2.0 this is 32 px. setPadding is
                    // left, top, right, bottom, so only the left and bottom edges are padded.
                    int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
                    tv.setPadding(pad, 0, 0, pad);
                    v = tv;
                    // The tap asks the handler to start the older-comments load through a
                    // MORE_COMMENTS message.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("postId", mPost.getId());

                            Handler handler = mHandler.get();
                            if (handler != null) {
                                Message msg = new Message();
                                msg.what = PostHandler.MORE_COMMENTS;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                } else {
                    // Comments reuse the post layout with its command bar and image hidden.
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.post, null);

                    ViewHolder viewHolder = new ViewHolder();

                    v.findViewById(R.id.post_commands).setVisibility(View.GONE);
                    v.findViewById(R.id.post_image).setVisibility(View.GONE);

                    viewHolder.header = v.findViewById(R.id.post_header);
                    viewHolder.userPhoto = (ImageView) v.findViewById(R.id.picture);
                    viewHolder.name = (TextView) v.findViewById(R.id.name);
                    viewHolder.date = (TextView) v.findViewById(R.id.date);
                    viewHolder.score = (TextView) v.findViewById(R.id.score);
                    viewHolder.content = (TextView) v.findViewById(R.id.post_content);
                    viewHolder.moreActions = v.findViewById(R.id.post_more_actions);

                    // The listener reads the PostItem from the tag set at each bind, so a recycled
                    // row opens the profile of the comment it shows now.
                    viewHolder.header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PostItem post = (PostItem) v.getTag();
                            Context context = mContext.get();
                            if (context != null) {
                                ProfileFragment fragment = new ProfileFragment();

                                Bundle args = new Bundle();
                                args.putLong("profileId", post.getProfileId());
                                fragment.setArguments(args);

                                ((MainActivity) context).navigateTo(fragment);
                            }
                        }
                    });

                    // arg1 1 makes PostHandler treat this as a comment row, arg2 compares the
                    // owner with the stored user id, and obj carries the comment id.
                    viewHolder.moreActions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PostItem post = (PostItem)v.getTag();

                            Handler handler = mHandler.get();
                            if (handler != null) {
                                Message msg = new Message();
                                msg.what = PostHandler.SHOW_DIALOG;
                                msg.arg1 = 1;
                                SharedPreferences settings = ((MainActivity)mContext.get()).getSharedPreferences("UserData", Activity.MODE_PRIVATE);
                                msg.arg2 = post.getProfileId() == settings.getLong("id", 0) ? 1 : 0;
                                msg.obj = post.getId();
                                handler.sendMessage(msg);
                            }
                        }
                    });

                    v.setTag(viewHolder);
                }
            }

            // Only comment rows are bound here; the header and load-more rows need no per-position
            // data.
            if((mHasMoreData && position > 1) ||
                    (!mHasMoreData && position > 0)) {
                ViewHolder holder = (ViewHolder)v.getTag();

                // Same offset as getItem: position 3 with more data maps to comment index 1.
                PostItem p = mComments.get(position - (mHasMoreData ? 2 : 1));

                // Tags are refreshed on every bind, so the row's click listeners act on the
                // comment it currently shows.
                holder.header.setTag(p);
                holder.moreActions.setTag(p);

                UrlImageViewHelper.setUrlDrawable(holder.userPhoto, p.getUserPhotoUrl(), R.drawable.thumb_placeholder);
                holder.name.setText(p.getName());
                holder.date.setText(OctopusApiClient.formatDate(context, p.getDate()));
                holder.score.setText(context.getResources().getQuantityString(R.plurals.score, p.getScore(), p.getScore()));
                holder.content.setText(p.getContent());
            }

            return v;		}
    }
}
