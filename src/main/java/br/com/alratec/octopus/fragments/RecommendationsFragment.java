package br.com.alratec.octopus.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class RecommendationsFragment extends ListFragment implements
    PullToRefreshAttacher.OnRefreshListener, LoaderManager.LoaderCallbacks<List<ListItem>>, AbsListView.OnScrollListener {
  private Handler mHandler;

  PullToRefreshAttacher mPullToRefresh;
  private ProgressDialog mProgressDialog;
  private List<ListItem> mRecommendationsList;
  private long mProfileId;
  private boolean mIsMe;
  private View mBottomContainer;
  private int mListPosition;
  private int mListTop;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    if (savedInstanceState != null) {
      mProfileId = savedInstanceState.getLong("profileId");
      mListPosition = savedInstanceState.getInt("listPosition");
      mListTop = savedInstanceState.getInt("listTop");
    } else if (getArguments() != null) {
      mProfileId = getArguments().getLong("profileId");
    }

    SharedPreferences preferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
    long myId = preferences.getLong("id", 0);
    if (mProfileId == 0) {
      mProfileId = myId;
    }
    mIsMe = (mProfileId == myId);
  }

  @Override
  public View onCreateView(
      org.holoeverywhere.LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
    View view = layoutInflater.inflate(R.layout.recommendations, null);

    mBottomContainer = view.findViewById(R.id.bottom_container);
    mBottomContainer.setVisibility(mIsMe ? View.GONE : View.VISIBLE);
    mBottomContainer.findViewById(R.id.recommendation_send).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            EditText edt = (EditText) mBottomContainer.findViewById(R.id.recommendation);
            if (edt.getText().length() > 0) {
              mProgressDialog.show();
              OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "recommendations");
              RequestParams params = new RequestParams();
              params.put("recommendation", edt.getText().toString());
              client.post(
                  "http://ws.example/api/" + String.format("recommend/%d", mProfileId), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                      new AlertDialog.Builder(getSupportActivity())
                          .setMessage(R.string.sent_recommendation)
                          .setPositiveButton(android.R.string.ok, null)
                          .create().show();
                      EditText edt = (EditText) mBottomContainer.findViewById(R.id.recommendation);
                      edt.setText(null);
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                      OctopusApiClient.handleErrors(getSupportActivity(), e, content);
                    }

                    @Override
                    public void onFinish() {
                      // After a rotation the dialog went with the old activity's window.
                      if (getActivity() == null) return;
                      mProgressDialog.dismiss();
                    }
                  });
            }
          }
        });

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    MainActivity activity = (MainActivity) getSupportActivity();
    activity.setTitle(getResources().getString(R.string.recommendations));
    setEmptyText(getResources().getString(R.string.no_results_found));
    mHandler = new RecommendationsHandler(this);
    mPullToRefresh = activity.getPullToRefreshAttacher();
    mPullToRefresh.setRefreshableView(getListView(), this);

    mProgressDialog = new ProgressDialog(getSupportActivity());
    mProgressDialog.setMessage(getResources().getString(R.string.wait));
    mProgressDialog.setCanceledOnTouchOutside(false);
    mProgressDialog.setCancelable(false);

    getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
    getView().findViewById(android.R.id.list).setVisibility(View.GONE);

    getListView().setOnScrollListener(null);
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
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
    outState.putLong("profileId", mProfileId);
    outState.putInt("listPosition", mListPosition);
    outState.putInt("listTop", mListTop);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    mPullToRefresh.setRefreshableView(null, null);
    mRecommendationsList = null;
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
    boolean drawerOpen = activity.isDrawerOpen();
    menu.findItem(1).setVisible(!drawerOpen);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    mPullToRefresh.setRefreshing(true);
    onRefreshStarted(getView());

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRefreshStarted(View view) {
    setListAdapter(null);
    getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
    getView().findViewById(android.R.id.list).setVisibility(View.GONE);

    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
    return new RecommendationsLoader(getSupportApplication(), mHandler, mProfileId, mIsMe);
  }

  @Override
  public void onLoadFinished(Loader<List<ListItem>> loader, List<ListItem> data) {
    mRecommendationsList = data;

    if (getListAdapter() == null) {
      getView().findViewById(R.id.progress_container).setVisibility(View.GONE);
      getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);

      setListAdapter(new RecommendationsAdapter(getSupportActivity(), mHandler, mRecommendationsList, mIsMe));
      getListView().setSelectionFromTop(mListPosition, mListTop);
      getListView().setOnScrollListener(this);
    }
    mPullToRefresh.setRefreshComplete();
  }

  @Override
  public void onLoaderReset(Loader<List<ListItem>> loader) {
    mRecommendationsList = null;
    setListAdapter(null);
  }

  protected static class RecommendationsLoader extends AsyncTaskLoader<List<ListItem>> {
    List<ListItem> mData;
    boolean mShowPendings;
    private OctopusApiClient mClient;
    private long mProfileId;

    WeakReference<Handler> mHandler;

    public RecommendationsLoader(Context context, Handler handler, long profileId, boolean showPendings) {
      super(context);
      this.mProfileId = profileId;
      this.mShowPendings = showPendings;
      this.mHandler = new WeakReference<Handler>(handler);
    }

    @Override
    protected void onStartLoading() {
      if (mData != null) {
        deliverResult(mData);
      } else if (takeContentChanged() || mData == null) {
        mData = new ArrayList<ListItem>();
        mClient = new OctopusApiClient(getContext(), true, "recommendations");

        String uri = mShowPendings ? "user/recommendations" :
            String.format("user/%d/recommendations", mProfileId);
        mClient.get(
            getContext(), "http://ws.example/api/" + uri, new RecommendationsResponseHandler(this));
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
      onStopLoading();
      mData = null;
    }

    @Override
    public List<ListItem> loadInBackground() {
      return mData;
    }
  }

  protected static class RecommendationsAdapter extends BaseAdapter {
    private List<ListItem> mList;
    WeakReference<Context> mContext;
    WeakReference<Handler> mHandler;
    private boolean mShowPendings;

    public RecommendationsAdapter(
        Context context, Handler handler, List<ListItem> items, boolean showPendings) {
      mList = items;
      mShowPendings = showPendings;
      mContext = new WeakReference<Context>(context);
      mHandler = new WeakReference<Handler>(handler);
    }

    @Override
    public int getItemViewType(int position) {
      Object[] ex = (Object[]) mList.get(position).getExtra();
      Boolean approved = ((Boolean)ex[1]).booleanValue();

      return approved ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getCount() {
      return mList.size();
    }

    @Override
    public Object getItem(int position) {
      return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return mList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Context context = mContext.get();
      View view = null;

      if (context == null) {
        return null;
      } else {
        view = convertView;

        if (view == null) {
          LayoutInflater inflater =
              (LayoutInflater) context.getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);
          view = inflater.inflate(R.layout.recommendation_item, null);

          ViewHolder holder = new ViewHolder();
          holder.header = view.findViewById(R.id.recommendation_header);
          holder.userPhoto = (ImageView) view.findViewById(R.id.picture);
          holder.name = (TextView) view.findViewById(R.id.name);
          holder.date = (TextView) view.findViewById(R.id.date);
          holder.content =
              (TextView) view.findViewById(R.id.recommendation_content);
          holder.moreActions =
              view.findViewById(R.id.recommendation_more_actions);
          holder.commands = view.findViewById(R.id.recommendation_commands);
          holder.accept = view.findViewById(R.id.btn_recommendation_accept);
          holder.refuse = view.findViewById(R.id.btn_recommendation_refuse);

          holder.header.setOnClickListener(new OpenProfileListener(this));
          holder.moreActions.setOnClickListener(new ShowDialogListener(this));
          holder.accept.setOnClickListener(new ApproveListener(this));
          holder.refuse.setOnClickListener(new RefuseListener(this));

          view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        ListItem item = mList.get(position);
        Object[] ex = (Object[]) item.getExtra();
        String date = ex[0].toString();
        boolean approved = (Boolean) ex[1];
        String thumbUrl = item.getImageUrl();
        if (thumbUrl != null) {
          UrlImageViewHelper.setUrlDrawable(holder.userPhoto, thumbUrl, item.getImage());
        } else {
          holder.userPhoto.setImageResource(item.getImage());
        }

        holder.header.setTag(item);
        holder.moreActions.setTag(item);
        holder.accept.setTag(item);
        holder.refuse.setTag(item);

        holder.commands.setVisibility(approved ? View.GONE : View.VISIBLE);
        holder.moreActions.setVisibility(
            approved && mShowPendings ? View.VISIBLE : View.GONE);

        holder.name.setText(item.getLabel());
        holder.content.setText(item.getCaption());
        holder.date.setText(date);
      }
      return view;
    }

    private class ViewHolder {
      protected View header;
      protected TextView date;
      protected ImageView userPhoto;
      protected TextView name;
      protected TextView content;
      protected View moreActions;
      protected View commands;
      protected View accept;
      protected View refuse;
    }
  }

  protected static class RecommendationsHandler extends Handler {
    public static final int SHOW_ERROR = 0;
    public static final int SHOW_DIALOG = 1;
    public static final int ACCEPT = 2;
    public static final int REFUSE = 3;
    long mAuxId;
    WeakReference<RecommendationsFragment> mFragment;
    ProgressDialog mProgressDialog;

    public RecommendationsHandler(RecommendationsFragment fragment) {
      this.mFragment = new WeakReference<RecommendationsFragment>(fragment);
    }

    public void createProgressDialog() {
      RecommendationsFragment fragment = mFragment.get();
      mProgressDialog = new ProgressDialog(fragment.getSupportActivity());
      mProgressDialog.setMessage(fragment.getResources().getString(R.string.wait));
      mProgressDialog.setCanceledOnTouchOutside(false);
      mProgressDialog.setCancelable(false);
    }

    @Override
    public void handleMessage(Message msg) {
      RecommendationsFragment fragment = mFragment.get();

      if (fragment != null) {
        switch (msg.what) {
          case SHOW_ERROR:
            String content = msg.getData().getString("content");
            OctopusApiClient.handleErrors(
                fragment.getSupportActivity(), (Throwable) msg.obj, content);
            break;
          case SHOW_DIALOG:
            mAuxId = (Long) msg.obj;

            new AlertDialog.Builder(fragment.getSupportActivity())
                .setItems(new CharSequence[] {
                    fragment.getResources().getString(R.string.delete),
                    fragment.getResources().getString(android.R.string.cancel)
                }, new DeleteChoiceListener(this))
                .create()
                .show();
            break;
          case ACCEPT:
            mAuxId = (Long) msg.obj;
            createProgressDialog();
            mProgressDialog.show();
            OctopusApiClient client = new OctopusApiClient(fragment.getSupportActivity(), true, "recommendations");
            client.post("http://ws.example/api/" + String.format("recommendation/%d/approve", mAuxId),
              new ApproveResponseHandler(this));
            break;
          case REFUSE:
            mAuxId = (Long) msg.obj;
            new AlertDialog.Builder(fragment.getSupportActivity())
                .setMessage(R.string.confirm_refuse)
                .setPositiveButton(android.R.string.yes, new RefuseConfirmListener(this))
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
            break;
        }
      }
    }
  }
}
