/*
 * Shows the people and the places of one city in two action-bar tabs, lets the user tick rows in
 * either list, and sends a typed message to the ticked people or the ticked places with a PUT
 * request. The city id comes from the fragment arguments. PessoasLoader and LocaisLoader fetch
 * each list as JSON, and onLoadFinished binds a PessoasAdapter or PlacesAdapter only for the tab
 * that is showing. Ticks are kept as id strings in the static selPessoas and selPlaces lists and
 * their flags; the adapters' checkbox listeners write them and the send button reads them.
 * Pull-to-refresh, the reload menu item and a completed upload all go through onRefreshStarted,
 * which destroys both loaders and reloads the current tab.
 */
package br.com.alratec.octopus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.PostItem;
import br.com.alratec.octopus.R;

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

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as its own tab, loader, scroll and refresh listener, so all these callbacks share the same
 * fields: mTabPosition decides which loader result is shown, and mListPosition/mListTop carry the
 * scroll spot across reloads.
 */
public class PublishListFragment extends ListFragment implements PullToRefreshAttacher.OnRefreshListener,
ActionBar.TabListener, LoaderManager.LoaderCallbacks<Object>, AbsListView.OnScrollListener {

	private View mHeaderView;
	/**
	 * Index of the selected tab: 0 is the people tab and 1 the places tab, following the order the
	 * tabs are added in onActivityCreated, so starting at 1 opens on places.
	 */
	private int mTabPosition = 1;
	/**
	 * First visible row and its pixel offset from the top. onScroll writes them,
	 * setSelectionFromTop replays them after a list is bound, and a refresh resets both to 0.
	 */
	private int mListPosition, mListTop;
	private boolean mIsMe;
	private HashMap<String, Object> mHeaderInfo;
	private List<ListItem> mLocaisList;
	private List<ListItem> mProfissionaisList;
	private Handler mHandler, mHandlerPessoas, mHandlerLocais;
	private ProgressDialog mProgressDialog;
	protected AlertDialog mDialog;
	private ListView ListaCompleta;
	private long mProfileId;
	/**
	 * City id read from the argument "id" in onCreate and passed to both loaders.
	 */
	private long Cidade;
	private Drawable mDivider;
	private PullToRefreshAttacher mPullToRefresh;
	/**
	 * Selected ids as decimal strings. They are static so the static adapter classes can write
	 * them and the send button can read them.
	 */
	protected static List<String> selPessoas;
	protected static List<String> selPlaces;
	/**
	 * True once a row of that kind was ticked; the send button acts only when exactly one of the
	 * two flags is set.
	 */
	protected static boolean selecionadosPessoas;
	protected static boolean selecionadosPlaces;
	private TextView SelecionaP;
	protected View mDialogView;
	protected String mensagem;
	protected android.widget.TextView edtMsg;
	/**
	 * Follows an upload through local broadcasts. Progress actions show or update a horizontal
	 * dialog; any other action closes it, unregisters this receiver, then refreshes or reports the
	 * error.
	 */
	private BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("br.com.alratec.octopus.UPLOAD_PROGRESS".equals(intent.getAction())) {
				// A new dialog is built only when none is showing, so successive progress
				// broadcasts keep updating one dialog.
				if (mProgressDialog == null || !mProgressDialog.isShowing()) {
					mProgressDialog = new ProgressDialog(getSupportActivity());
					mProgressDialog.setMessage(getResources().getString(R.string.wait));
					// Not cancelable, so the dialog stays up until a broadcast that ends the
					// upload dismisses it.
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				}

				int length = intent.getIntExtra("length", 0);
				int position = intent.getIntExtra("position", 0);

				// Missing extras give length 0 and position 0, which land here as an indeterminate
				// bar, as does a finished upload. Otherwise, for length 1000 and position 250, the
				// bar shows 250 of 1000.
				if (position >= length) {
					mProgressDialog.setIndeterminate(true);
				} else {
					mProgressDialog.setMax(length);
					mProgressDialog.setProgress(position);
				}

				if (!mProgressDialog.isShowing())
					mProgressDialog.show();

			} else {
				mProgressDialog.dismiss();

				// Any non-progress action ends the upload, so the receiver removes itself and no
				// later broadcast reaches it.
				LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext()).unregisterReceiver(mUploadReceiver);

				if ("br.com.alratec.octopus.UPLOAD_COMPLETED".equals(intent.getAction())) {
					// Same path as the reload menu item: shows the spinner and reloads the current
					// tab.
					mPullToRefresh.setRefreshing(true);
					onRefreshStarted(getView());
				} else if ("br.com.alratec.octopus.UPLOAD_ERROR".equals(intent.getAction())) {
					// The error comes as a Parcelable extra cast to Throwable, and the response
					// body comes under "content".
					OctopusApiClient.handleErrors(getSupportActivity(),
							(Throwable) intent.getParcelableExtra("error"),
							intent.getStringExtra("content"));
				}
			}
		}
	};
	/**
	 * Loader ids used with initLoader, destroyLoader and loader.getId().
	 */
	private static final int PROFISSIONAIS = 1;
	private static final int LOCAIS = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mHeaderView = inflater.inflate(R.layout.publish_header,null);

		View v = null;
		try
		{
			//pega o layout
			v = inflater.inflate(R.layout.publishlist, container, false);
			Log.d("PublishList","criei com o layout certo do list");
		}
		catch(InflateException ie)
		{
			Log.e("PublishList", "explodiu");
		}

		if (v == null)
		{
			Log.d("PublishList","OnCreateView");
		}

		//pega a label de seleção de Pessoas / Places
		SelecionaP = (TextView) v.findViewById(R.id.selecionapublicar);

		//inicializar as variaveis de seleçao e a lista de locais para mandar mensagem.
		selecionadosPessoas = false;
		// Resetting the lists and flags here gives a newly created view an empty selection, even
		// though the fields are static.
		selecionadosPlaces = false;
		selPlaces = new ArrayList<String>();
		selPessoas = new ArrayList<String>();

		//pega o botao e adiciona o eventlistener
		Button btn = (Button) v.findViewById(R.id.btnpublicar);
		// The click picks a branch from the two flags. Only people ticked sends to people, only
		// places ticked sends to places, and none or both ticked just shows a prompt.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh dialog layout is inflated on each click, so every dialog gets its own
				// empty message field.
				mDialogView = getLayoutInflater().inflate(R.layout.dialog_message);

				//criei o dialog
				if(!selecionadosPlaces && selecionadosPessoas)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
					builder.setTitle("Envie Mensagem");
					builder.setView(mDialogView);

					// OK gets a null listener here and its real listener after show(), because
					// getButton returns the button only once the dialog is shown. A listener set
					// directly on the button also stops it from closing the dialog on its own, so
					// the handler calls dismiss().
					builder.setPositiveButton(android.R.string.ok,null);
					builder.setNegativeButton(android.R.string.cancel,null);
					mDialog = builder.create();	
					mDialog.show();
					android.widget.Button posButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					posButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							edtMsg = (EditText) mDialogView.findViewById(R.id.message);
							mensagem = edtMsg.getText().toString();
							Log.d("PessoasIndo",mensagem);

							OctopusApiClient mClient = new OctopusApiClient(getSupportActivity(), true, "publicar_mensagem");

							//varrendo a lista de pessoas para mandar para a API
							ArrayList<String> test = new ArrayList<String>();
							for(int i=0;i< selPessoas.size(); i++)
							{
								test.add(selPessoas.get(i));
								Log.d("PessoasIndo",selPessoas.get(i).toString());
							}

							//put pra API
							RequestParams params = new RequestParams();
							params.put("content",mensagem);
							// All recipient ids go under one array-style key. For example, ticks
							// on ids 7 and 12 give the strings "7" and "12".
							params.put("recipient[][recipient_id]",test);

							mClient.put("https://ws.mensageiro.example/api/messages/publica",params,
									new AsyncHttpResponseHandler()
							{

								@Override
								public void onSuccess(int statusCode, String response) {
									Log.d("PessoasFuncionou",String.valueOf(response));

									// A local broadcast with the RUN action, sent only after a
									// successful send.
									LocalBroadcastManager.getInstance(getSupportActivity()).sendBroadcast(new Intent("android.intent.action.RUN"));

									// envia o sucesso
									AlertDialog mDialog;
									AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
									builder.setTitle(R.string.app_name);
									builder.setMessage("Mensagem Enviada");
									builder.setPositiveButton(android.R.string.ok, null);
									mDialog = builder.create();
									mDialog.show();

								}

								@Override
								public void onFailure(Throwable error, String content) {
									Log.d("PessoasFalhou",String.valueOf(content));
									// Failures go to the shared error handler together with the
									// response body.
									OctopusApiClient.handleErrors(getSupportActivity(), error, content);

								}

							});
							// Cleared as soon as the request is queued, before any response and
							// whatever its outcome.
							selPessoas.clear();
							selecionadosPessoas = false;
							mDialog.dismiss();
						}
					});
				}

				//tem locais selecionados
				else if (!selecionadosPessoas && selecionadosPlaces)
				{
					// Mirrors the people branch, but the text goes under "post" and the ids under
					// "places[][place_id]", sent to the place endpoint.
					AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
					builder.setTitle("Envie Mensagem");
					builder.setView(mDialogView);

					builder.setPositiveButton(android.R.string.ok,null);
					builder.setNegativeButton(android.R.string.cancel,null);
					mDialog = builder.create();	
					mDialog.show();
					android.widget.Button posButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					posButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							edtMsg = (EditText) mDialogView.findViewById(R.id.message);
							mensagem = edtMsg.getText().toString();
							Log.d("PlacesIndo",mensagem);
							Log.d("PlacesIndo","Mandar para :" +selPlaces.size());

							OctopusApiClient mClient = new OctopusApiClient(getSupportActivity(), true, "publicar_mensagem");

							//varrendo a lista de Places para mandar para a API
							ArrayList<String> test = new ArrayList<String>();
							// Copied for the same reason as the people list: selPlaces is cleared
							// right after the request is queued.
							for(int i=0;i< selPlaces.size(); i++)
							{
								test.add(selPlaces.get(i));
							}

							//put pra API
							RequestParams params = new RequestParams();
							params.put("post",mensagem);
							params.put("places[][place_id]",test);

							mClient.put("https://ws.mensageiro.example/api/place/publica",params,
									new AsyncHttpResponseHandler()
							{

								@Override
								public void onSuccess(int statusCode, String response) {

									LocalBroadcastManager.getInstance(getSupportActivity()).sendBroadcast(new Intent("android.intent.action.RUN"));

									// envia o sucesso
									AlertDialog mDialog;
									AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
									builder.setTitle(R.string.app_name);
									builder.setMessage("Mensagem Enviada");
									builder.setPositiveButton(android.R.string.ok, null);
									mDialog = builder.create();
									mDialog.show();

								}	
								@Override
								public void onFailure(Throwable error, String content) {
									OctopusApiClient.handleErrors(getSupportActivity(), error, content);
								}

							});
							// Same as the people branch: cleared before the response arrives.
							selPlaces.clear();
							selecionadosPlaces = false;
							mDialog.dismiss();
						}
					});
				}
				else
				{
					// Reached when nothing is ticked or when both flags are set; it shows a prompt
					// and sends nothing.
					AlertDialog mDialog;
					AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
					builder.setTitle(R.string.app_name);
					builder.setMessage("Seleciona as pessoas ou locais para enviar mensagem");
					builder.setPositiveButton(android.R.string.ok, null);
					mDialog = builder.create();
					mDialog.show();
				}
			}
		});

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// One handler serves both loaders, and both fields point to that same instance. It is
		// created in onAttach, on the main thread, so loader failures posted to it reach
		// handleErrors there.
		mHandlerPessoas = mHandlerLocais = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				OctopusApiClient.handleErrors(getSupportActivity(), (Throwable) msg.obj, msg.getData().getString("content"));
			}
		};
	}

	@Override
	public void onDetach() {
		mHandler = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments Cidade stays 0, so both loaders request the lists of city 0.
		Bundle args =  getArguments();
		if(args != null)
		{
			Log.d("PublishList","Pegarei a cidade:"+args.getLong("id"));
			Cidade = args.getLong("id");
		}
		else {
			Log.d("PublishList","NULL");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final MainActivity activity = (MainActivity) getSupportActivity();
		activity.setTitle(getResources().getString(R.string.publish));

		ListaCompleta = getListView();
		mPullToRefresh = activity.getPullToRefreshAttacher();
		// Pull-to-refresh on this list calls back onRefreshStarted.
		mPullToRefresh.setRefreshableView(ListaCompleta, this);
		mPullToRefresh = activity.getPullToRefreshAttacher();
		mPullToRefresh.setRefreshableView(getListView(), this);
		// Scroll tracking stays off until onLoadFinished binds a list, so onScroll cannot
		// overwrite the saved spot while the list is empty.
		ListaCompleta.setOnScrollListener(null);

		if (mDivider == null)
			mDivider = getListView().getDivider();

		int position = mTabPosition;

		ActionBar ab = getSupportActionBar();
		// Removes any tabs already on the action bar before adding this screen's two, whose order
		// fixes the positions 0 and 1 that onTabSelected switches on.
		ab.removeAllTabs();
		ab.addTab(ab.newTab().setText(getResources().getString(R.string.profissionais)).setTabListener(this));
		ab.addTab(ab.newTab().setText(getResources().getString(R.string.locais)).setTabListener(this));
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The selection reaches onTabSelected through the tab listener, which records the position
		// and starts that tab's loader.
		ab.setSelectedNavigationItem(position);

		// Starts both loaders, so each list is fetched whichever tab is showing; onLoadFinished
		// binds only the current tab's result.
		getLoaderManager().initLoader(PROFISSIONAIS, null, this);
		getLoaderManager().initLoader(LOCAIS, null, this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int top;

		// getChildAt(0) is the first visible row, and its top is negative when the row is partly
		// scrolled off. For example, item 5 with top -30 is later restored by
		// setSelectionFromTop(5, -30). An empty list records top 0.
		View v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();

		mListPosition = firstVisibleItem;
		mListTop = top;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("tabSelected", mTabPosition);
		savedInstanceState.putInt("listPosition", mListPosition);
		savedInstanceState.putInt("listTop", mListTop);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<Object> loader = null;
		Log.d("PublicaListas","Loader do publicalistas");

		// Maps the loader id to a loader for the current city and passes the application context
		// rather than the activity. An unknown id returns null.
		switch (id) {
		case PROFISSIONAIS:
			Log.d("PublishPessoas","Loader do publicar:profissionais");
			loader = new PessoasLoader(getSupportApplication(), mHandlerPessoas, Cidade);
			break;
		case LOCAIS:
			Log.d("PublicarLocais","Loader do publicar:Pessoas");
			loader = new LocaisLoader(getSupportApplication(), mHandlerLocais, Cidade);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		Log.d("PublicarLista","OnLoadFinished");
		// The refresh spinner stops on every finished load, even one for the tab that is not
		// showing.
		mPullToRefresh.setRefreshComplete();

		// A result is bound only if its tab is showing and no adapter is set. Otherwise it stays
		// cached in the loader, and initLoader hands it over again when onTabSelected picks that
		// tab.
		switch (loader.getId()) {
		
			//loader para PROFISSIONAIS
			case PROFISSIONAIS:
					if (mTabPosition == 0) {
						Log.d("PublicarLista","OnLoadFinished:Pessoas");
						SelecionaP.setText("Selecione os Profissionais para enviar uma mensagem:");
						if (getListAdapter() == null) {
							// This case takes the list from the delivered data; the places case
							// reads the loader's mData instead.
							mProfissionaisList = (List<ListItem>) data;
							ListaCompleta.setAdapter(new PessoasAdapter(getSupportApplication(), mProfissionaisList));
							// Swaps the spinner for the list, then restores the saved scroll spot
							// before scroll tracking resumes.
							getView().findViewById(R.id.progress_container).setVisibility(View.GONE);

							ListaCompleta.setVisibility(View.VISIBLE);
		
							getListView().setSelectionFromTop(mListPosition, mListTop);
							getListView().setOnScrollListener(this);
						}
					}
					break;
		
			//loader de Locais
			case LOCAIS:
					Log.d("PublicarLista","OnLoadFinished:Locais");
					if (mTabPosition == 1) {
		
						SelecionaP.setText("Selecione os Locais para enviar uma mensagem:");
		
						if (getListAdapter() == null) {
							Log.d("PublicarLista","Vinculei os jsons:Locais as telas");
		
							// Reads the loader's own list, the same object loadInBackground
							// returned as data.
							mLocaisList = ((LocaisLoader) loader).mData;
		
		
							Log.d("PublicarLista","Vinculei os jsons - size:"+mLocaisList.size());
							ListaCompleta.setAdapter(new PlacesAdapter(getSupportApplication(), mLocaisList));
							getView().findViewById(R.id.progress_container).setVisibility(View.GONE);

		
							ListaCompleta.setVisibility(View.VISIBLE);
		
							getListView().setSelectionFromTop(mListPosition, mListTop);
							getListView().setOnScrollListener(this);
						}
					}
					break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 1 at order 20; onPrepareOptionsMenu finds it by that id.
		menu.add(Menu.NONE, 1, 20, getResources().getString(R.string.reload)).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MainActivity activity = ((MainActivity) getSupportActivity());
		boolean isDrawerOpen = activity.isDrawerOpen();
		// The reload item is hidden while the navigation drawer is open.
		menu.findItem(1).setVisible(!isDrawerOpen);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Every item that reaches this method starts a refresh, whatever its id, and is reported
		// as handled.
		mPullToRefresh.setRefreshing(true);
		onRefreshStarted(getView());
		return true;
	}

	@Override
	public void onRefreshStarted(View view) {
		// Destroying a loader resets it, which cancels its request and drops its cached list. The
		// next initLoader then builds a new loader that fetches again.
		getLoaderManager().destroyLoader(PROFISSIONAIS);
		getLoaderManager().destroyLoader(LOCAIS);
		mListPosition = 0;
		mListTop = 0;

		// Jumps to the top, matching the zeroed mListPosition and mListTop, so the reloaded list
		// opens at its first row.
		getListView().setSelectionFromTop(0, 0);

		// Only the current tab's loader is recreated here; the other is rebuilt when its tab is
		// next selected.
		onTabSelected(mTabPosition);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Positions follow the order the tabs were added: 0 for people, 1 for places.
		mTabPosition = tab.getPosition();
		onTabSelected(mTabPosition);
	}

	protected void onTabSelected(int position) {
		Log.d("PublicarLista","OnTabSelected");
		// Shows the spinner and hides the list until the new tab's data arrives.
		getView().findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
		getView().findViewById(android.R.id.list).setVisibility(View.GONE);
		getListView().setOnScrollListener(null);
		// With the adapter cleared, onLoadFinished finds no adapter and binds the new list.
		setListAdapter(null);

		switch (position) {
		//se clicou em Pessoas
		case 0:
			Log.d("PublicarLista","OnTabSelected:Profssionais");
			mProfissionaisList = null;
			// initLoader reuses an existing loader. A loader that already holds data delivers it
			// to onLoadFinished again without a new request.
			getLoaderManager().initLoader(PROFISSIONAIS, null, this);
			break;

			//se clicou em LOCAIS
		case 1:
			Log.d("PublicarLista","OnTabSelected:Locais");
			mLocaisList = null;
			getLoaderManager().initLoader(LOCAIS, null, this);
			break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unhooks the list from pull-to-refresh and puts the action bar back in standard mode
		// without tabs, so the next screen does not inherit them.
		mPullToRefresh.setRefreshableView(null, null);
		setListAdapter(null);
		mHeaderView = null;
		ActionBar ab = getSupportActionBar();
		ab.removeAllTabs();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/*
	 * Loader responsavel por Pessoas
	 */
	protected static class PessoasLoader extends AsyncTaskLoader<Object> {

		/**
		 * The list built from the last response. It is non-null once a fetch has begun, and
		 * onReset clears it.
		 */
		public List<ListItem> mData;
		private OctopusApiClient mClient;
		/**
		 * City id placed in the request path.
		 */
		long cidades;

		/**
		 * Weak, so a pending request does not keep the fragment's handler alive; a failure that
		 * arrives after the handler is collected is dropped.
		 */
		WeakReference<Handler> mHandler;

		public PessoasLoader(Context context, Handler handler, long City) {
			super(context);
			mHandler = new WeakReference<Handler>(handler);
			cidades = City;
		}

		@Override
		protected void onStartLoading() {
			Log.d("PublishPessoas","OnStartLoading");
			// A cached list is delivered at once. While a request is still in flight, mData is
			// already the new empty list, so a second start delivers that list as it stands.
			if (mData != null) {
				deliverResult(mData);

			} else if (takeContentChanged() || mData == null) {
				// mData is null in this branch, so the condition always holds; takeContentChanged
				// is still called and clears any pending content-change flag.
				Log.d("PublishPessoas","Rodando a lista");
				// Has something interesting in the configuration changed since we
				// last built the app list?
				mData = new ArrayList<ListItem>();

				mClient = new OctopusApiClient(getContext(), true, "home");	

				// For city 12, the path ends in cities/12/users/.
				String testURL = "https://ws.mensageiro.example/api/cities/"+cidades+"/users/";

				mClient.get(getContext(),testURL, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String response) {
						Log.d("PublishPessoas","OnSucess");

						JSONArray json;

						try {
							// Try to get the object's items
							json = new JSONArray(response);

							Log.d("PublishPessoas","https://ws.mensageiro.example/api/cities/"+cidades+"/users/");
							Log.d("PublishPessoas","peguei o Json:"+json.length());
							// Each JSON object becomes one row. The label joins first_name and
							// last_name, the caption joins status and place_name, and a
							// placeholder image shows until image_url loads. A missing key throws
							// JSONException and stops the loop, but rows added before it stay in
							// mData.
							for (int i = 0; i < json.length(); i++) {

								JSONObject jsonChildNode = json.getJSONObject(i);			

								mData.add(new ListItem(jsonChildNode.getLong("id"), R.drawable.thumb_placeholder,
										jsonChildNode.getString("image_url"), String.format("%s %s", jsonChildNode.getString("first_name"),
												jsonChildNode.getString("last_name")), String.format("%s %s", jsonChildNode.getString("status"),
														jsonChildNode.getString("place_name")), 1, Integer.valueOf(1)));

								Log.d("PublishPessoas","Coloquei item:"+jsonChildNode.getLong("id"));
								Log.d("PublishPessoas",String.format("%s %s", jsonChildNode.getString("first_name"), jsonChildNode.getString("last_name")));
								Log.d("PublishPessoas",String.format("%s %s", jsonChildNode.getString("status"), jsonChildNode.getString("place_name")));
							}

						} catch (JSONException e) {
							// If there is an error during the parsing of the JSON

							Log.d("PublishPessoas","Deu excessao");
							Log.e("log_tag", "Error parsing data " + e.toString());
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						Log.d("PublishPessoas","OnFailure");
						Handler handler = null;

						// A failure is posted as a Message, with the error in obj and the response
						// body under "content", the two things the fragment's handler reads.
						if ((handler = mHandler.get()) != null) {
							Bundle data = new Bundle();
							data.putString("content", content);

							Message msg = new Message();
							msg.setData(data);
							msg.obj = error;

							handler.sendMessage(msg);
						}
					}

					@Override
					public void onFinish() {
						// Runs after either success or failure. forceLoad makes loadInBackground
						// return mData, so onLoadFinished receives the filled list, or an empty
						// one after a failure or a parse error. A request that a stop cancelled
						// leaves no cache, so the next start fetches again.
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
			Log.d("PublishPessoas","OnStopLoading");

			// Cancels the HTTP request started by onStartLoading and any pending background load.
			mClient.cancelRequests(getContext(), true);
			cancelLoad();
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			Log.d("PublishPessoas","OnReset");
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// With the list dropped, a reset loader always fetches again on its next start.
			mData = null;
		}

		@Override
		public Object loadInBackground() {
			Log.d("PublishPessoas","loadInBackground");
			// No work runs on the background thread: the HTTP callback already filled the list,
			// and this just returns it for delivery.
			return mData;
		}
	}/*
	 * Loader finish
	 */


	/*
	 * Loader responsavel pelos LOCAIS
	 * */
	protected static class LocaisLoader extends AsyncTaskLoader<Object> {

		/**
		 * Same contract as PessoasLoader.mData: non-null once a fetch has begun, null after a
		 * reset.
		 */
		public List<ListItem> mData;
		private OctopusApiClient mClient;
		long cidades;

		WeakReference<Handler> mHandler;

		public LocaisLoader(Context context, Handler handler, long City) {
			super(context);
			mHandler = new WeakReference<Handler>(handler);
			cidades = City;
		}

		@Override
		protected void onStartLoading() {
			Log.d("PublishPlaces","OnStartLoading");
			if (mData != null) {
				deliverResult(mData);

			} else if (takeContentChanged() || mData == null) {
				Log.d("PublishPlaces","Rodando a lista");
				// Has something interesting in the configuration changed since we
				// last built the app list?
				mData = new ArrayList<ListItem>();

				mClient = new OctopusApiClient(getContext(), true, "home");	

				// Places of the same city; for city 12 the path ends in cities/12/places/.
				String testURL = "https://ws.mensageiro.example/api/cities/"+cidades+"/places/";


				mClient.get(getContext(),testURL, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String response) {
						Log.d("PublishPlaces","OnSucess");

						JSONArray json;

						try {
							// Try to get the object's items
							json = new JSONArray(response);

							Log.d("PublishPlaces","https://ws.mensageiro.example/api/cities/"+cidades+"/places/");
							Log.d("PublishPlaces","peguei o Json:"+json.length());
							// On an empty array this read throws JSONException, which the catch
							// below logs; mData stays empty either way.
							Log.d("PublishPlaces","peguei o json deste cara:"+json.getJSONObject(0).getString("name"));
							for (int i = 0; i < json.length(); i++) {

								JSONObject jsonChildNode = json.getJSONObject(i);			

								// Place rows get no image URL, so PlacesAdapter shows the fixed
								// drawable for each of them. Label and caption are the name and
								// description fields.
								mData.add(new ListItem(jsonChildNode.getLong("id"), R.drawable.tribunal, null,
										(String.format("%s", jsonChildNode.getString("name"))),
										(String.format("%s", jsonChildNode.getString("description"))), 1, Integer.valueOf(1)));


								Log.d("PublishPlaces","Coloquei item:"+i);
								Log.d("PublishPlaces",String.format("%s", jsonChildNode.getString("name")));
								Log.d("PublishPlaces","Coloquei item:"+jsonChildNode.getInt("id"));
							}

						} catch (JSONException e) {
							// If there is an error during the parsing of the JSON

							Log.d("PublishPlaces","Deu excessao");
							Log.e("log_tag", "Error parsing data " + e.toString());
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						Log.d("PublishPlaces","OnFailure");
						Handler handler = null;

						if ((handler = mHandler.get()) != null) {
							Bundle data = new Bundle();
							data.putString("content", content);

							Message msg = new Message();
							msg.setData(data);
							msg.obj = error;

							handler.sendMessage(msg);
						}
					}

					@Override
					public void onFinish() {
						// Same rule as in PessoasLoader: publish the list when started, otherwise
						// drop it so the next start fetches again.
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

			Log.d("PublishPlaces","OnStopLoading");
			mClient.cancelRequests(getContext(), true);
			cancelLoad();
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			Log.d("PublishPlaces","OnReset");
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			mData = null;
		}

		@Override
		public Object loadInBackground() {
			Log.d("PublishPlaces","loadInBackground");
			// Returns the list the HTTP callback filled.
			return mData;
		}
	}
	/*
	 * Loader localFinish
	 */ 


	//Pessoas Adaptor
	public static class PessoasAdapter extends ArrayAdapter<ListItem> {

		/**
		 * Per-row holder. pid is the item id whose decimal string is what selPessoas stores.
		 */
		class ViewHolder {
			protected ImageView image;
			protected TextView label;
			protected TextView caption;
			CheckBox checkbox;
			int id;
			long pid;
			protected int type;
		}

		private Context mContext;
		private LayoutInflater mInflater;
		private List<ListItem> mItens;
		private int Cont;

		public PessoasAdapter(Context context, List<ListItem> data) {
			// The list goes to ArrayAdapter and is also kept in mItens, which getCount and getItem
			// read.
			super(context, android.R.id.list, data);

			Log.d("PessoasAdapter","Construtor");
			// Building a people adapter clears only the places flag. selPlaces keeps its ids, so
			// those rows show as checked on the places tab, yet the flag stays false until a
			// checkbox there changes.
			selecionadosPlaces = false;

			if (data != null) {
				mItens = data;
				Cont = data.size();
			}
		}

		@Override
		public long getItemId(int position) {
			Log.d("PessoasAdapter","getItemId:"+position);
			return getItem(position).getId();
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			int count = 0;
			if(mItens != null)
			{
				Log.d("PessoasAdapter","Not NULL. getCount:"+mItens.size());
				count = mItens.size();
			}
			else
			{
				Log.d("PessoasAdapter","getCount:NULL");
			}
			return count;
		}

		@Override
		public ListItem getItem(int position) {
			ListItem item = null;
			// A negative position yields null instead of an index error.
			if (position >= 0) {
				item = mItens.get(position);
			}
			return item;
		}

		/**
		 * Inflates a people row and fills a holder local to this method; only the view is
		 * returned, and it carries no tag.
		 */
		private View createView(ViewHolder holder, int i)
		{
			View convertView=null;
			final ViewHolder holder2 = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try
			{
				//pega o layout
				convertView = inflater.inflate(R.layout.list_item_with_pessoas, null);
			}
			catch(Exception ie)
			{
				Log.d("PessoasAdapter","Deu excessao no CreateView");
				Log.e("log_tag", "Error parsing data " + ie.toString());
			}

			// Find the child views.
			holder2.image = (ImageView) convertView.findViewById(R.id.iconP);
			holder2.label = (TextView) convertView.findViewById(R.id.titleP);
			holder2.caption = (TextView) convertView.findViewById(R.id.summaryP);
			holder2.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBoxP);

			return convertView;

		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = convertView;
			Log.d("PessoasAdapter","getview:"+position);
			// Get the Item for this view.
			ListItem item = getItem(position);
			// Each call inflates a new row instead of reusing convertView, so every row gets a
			// fresh checkbox that carries no listener from an earlier item.
			final ViewHolder holder = new ViewHolder();
			// Inflate the list view row.
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try
			{
				//pega o layout
				convertView = inflater.inflate(R.layout.list_item_with_pessoas, null);
			}
			catch(Exception ie)
			{
				Log.d("PessoasAdapter","Deu excessao no getView");
				Log.e("log_tag", "Error parsing data " + ie.toString());
			}

			// Find the child views.
			holder.image = (ImageView) convertView.findViewById(R.id.iconP);
			holder.label = (TextView) convertView.findViewById(R.id.titleP);
			holder.caption = (TextView) convertView.findViewById(R.id.summaryP);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBoxP);


			// pid drives both the restore below and the listener; for example, id 42 is matched as
			// the string "42".
			holder.pid = item.getId();
			//checar se foi recuperada selecão anterior
			String teste = String.format("%d", holder.pid);
			// Checks the box when its id string is among the selected ids, for example "42" in
			// ["7", "42"].
			for(int i=0;i< selPessoas.size(); i++)
			{

				if(selPessoas.get(i).equals(teste))
				{
					holder.checkbox.setChecked(true);
				}

				Log.d("PessoasAdapter","Recriei um item marcado:"+item.toString());
			}

			// Display the list item metadata.
			item = getItem(position);

			if (item != null) {

				//pega a url da imagem do item
				String url = item.getImageUrl();

				Log.d("PessoasAdapter ",url);

				// Update the list item image.
				if(url == null) {
					holder.image.setImageResource(item.getImage());
				}
				else
				{

					try
					{
						UrlImageViewHelper.setUrlDrawable(holder.image, url, item.getImage());
					}
					catch(Exception e)
					{
						Log.e("PessoasAdapter","explodiu: "+ e.toString());
					}

				}

				// Update the list item label.
				holder.label.setText(item.getLabel());
				holder.label.setTextColor(getContext().getResources().getColor(R.color.black));

				// Update the list item caption.
				holder.caption.setText(item.getCaption());
				holder.caption.setTextColor(getContext().getResources().getColor(R.color.dark_blue));

				// Update the checkbox
				holder.checkbox.setId(position);
				// Returns false, so the long click is not consumed.
				holder.checkbox.setOnLongClickListener( new View.OnLongClickListener() {

					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						cb.getId();
					}

					@Override
					public boolean onLongClick(View V) {
						CheckBox cb = (CheckBox)V;
						cb.getId();

						return false;

					}
				});



				// Attached only after the checked state is restored above, so restoring does not
				// fire it. Checking adds the id once; unchecking removes it.
				holder.checkbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

					public void onClick(View v) {
						v.getId();
					}

					@Override
					public void onCheckedChanged(CompoundButton ButtonView,	boolean IsChecked) {

						selPessoas.remove(String.format("%d", holder.pid));
						// After an uncheck the flag is recomputed from the list, so it turns false
						// only when the last people id is removed.
						if(IsChecked)
						{
							Toast.makeText(getContext(), "Checou:"+holder.label.getText().toString(), Toast.LENGTH_SHORT).show();
							selecionadosPessoas = true;
							selPessoas.add(String.format("%d", holder.pid));
						}
						else selecionadosPessoas = !selPessoas.isEmpty();
					}
				});

				Log.d("PessoasAdapter","Coloquei item:"+item.toString());
				holder.id = position;

				//salva o View
				convertView.setTag(holder);
				view = convertView;
			}

			return view;
		}

	}
	//Pessoas AdaptorFinish

	//place Adaptor
	public static class PlacesAdapter extends ArrayAdapter<ListItem> {

		class ViewHolder {
			protected ImageView image;
			protected TextView label;
			protected TextView caption;
			CheckBox checkbox;
			protected long pid;
			int id;
			protected int type;
		}

		private Context mContext;
		private LayoutInflater mInflater;
		private List<ListItem> mItens;
		private int Cont;

		public PlacesAdapter(Context context, List<ListItem> data) {
			// Keeps the list in mItens as PessoasAdapter does. Building it clears the people flag
			// but leaves selPessoas as it is.
			super(context, android.R.id.list, data);

			Log.d("PlacesAdapter","Construtor");
			selecionadosPessoas = false;

			if (data != null) {
				mItens = data;
				Cont = data.size();
			}
		}

		@Override
		public long getItemId(int position) {
			Log.d("PlacesAdapter","getItemId:"+position);
			return getItem(position).getId();
		}

		@Override
		public int getCount() {
			int count = 0;
			if(mItens != null)
			{
				Log.d("PlacesAdapter","Not NULL. getCount:" + mItens.size());
				count = mItens.size();
			}
			else
			{
				Log.d("PlacesAdapter","getCount:NULL");
			}
			return count;
		}

		@Override
		public ListItem getItem(int position) {
			ListItem item = null;
			if (position >= 0) {
				item = mItens.get(position);
			}
			return item;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d("PlacesAdapter","getview:"+position);

			// Get the Item for this view.
			ListItem item = getItem(position);
			Log.d("PlacesAdapter","Item:"+item.getCaption());

			final ViewHolder holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// As in the people adapter, a new row is inflated on every call.
			try
			{
				//pega o layout
				convertView = inflater.inflate(R.layout.list_item_with_chk_noimage, null);
			}
			catch(Exception ie)
			{
				Log.d("PlacesAdapter","Deu excessao");
				Log.e("log_tag", "Error parsing data " + ie.toString());
			}

			// Find the child views.
			holder.image = (ImageView) convertView.findViewById(R.id.icon);
			holder.label = (TextView) convertView.findViewById(R.id.title);
			holder.caption = (TextView) convertView.findViewById(R.id.summary);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);



			// Display the list item metadata.
			item = getItem(position);

			//pega a url da imagem do item
			String url = item.getImageUrl();

			// Update the list item image.
			if(url != null)
			{
				UrlImageViewHelper.setUrlDrawable(holder.image, url, item.getImage());
			}
			else
			{
				holder.image.setImageResource(item.getImage());
			}


			// Update the list item label.
			holder.label.setText(item.getLabel());

			// Update the list item caption.
			holder.caption.setText(item.getCaption());
			holder.caption.setTextColor(getContext().getResources().getColor(R.color.dark_blue));

			holder.pid = item.getId();
			holder.checkbox.setId(position);

			//checar se foi recuperada selecão anterior
			String teste = String.format("%d", holder.pid);
			// Restores ticks by matching id strings, as the people adapter does.
			for(int i=0;i< selPlaces.size(); i++)
			{

				if(selPlaces.get(i).equals(teste))
				{
					holder.checkbox.setChecked(true);
				}

				Log.d("PlacesAdapter","Recriei um item marcado:"+item.toString());
			}

			// Returns false, so the long click is not consumed.
			holder.checkbox.setOnLongClickListener( new View.OnLongClickListener() {

				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
					cb.getId();
				}

				@Override
				public boolean onLongClick(View V) {
					CheckBox cb = (CheckBox)V;
					cb.getId();

					return false;
				}
			});

			// Attached only after the restore loop, so restoring a checked row does not add its id
			// again. Unchecking removes the id from selPlaces.
			holder.checkbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				public void onClick(View v) 
				{
					v.getId();

					Toast.makeText(getContext(), "Clicou", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCheckedChanged(CompoundButton ButtonView,	boolean IsChecked) 
				{
					// "%s" on a long gives the same decimal string as "%d" in the restore loop; 42
					// becomes "42" both ways, so ids stored here match there.
					selPlaces.remove(String.format("%s", holder.pid));
					// After an uncheck the flag stays true while any place id remains.
					if(IsChecked)
					{
						Toast.makeText(getContext(), "Checou:"+holder.label.getText().toString(), Toast.LENGTH_SHORT).show();
						selecionadosPlaces = true;
						selPlaces.add(String.format("%s", holder.pid));
					}
					else selecionadosPlaces = !selPlaces.isEmpty();
				}
			});

			//Associates
			convertView.setTag(holder);

			Log.d("PlaceAdapter","Coloquei item:"+item.toString());
			holder.id = position;

			return convertView;
		}
	}
	//Places.
}
