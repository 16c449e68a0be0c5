/*
 * Lets the user choose a state and then one of its cities, and then opens PublishListFragment with
 * the chosen city. Two AsyncTaskLoaders fetch lists of names over HTTP. The state list loads once
 * the activity is created. Each state selection maps the state's name to a numeric code and
 * rebuilds the city loader for that code. The city loader also writes the raw city JSON into a
 * Bundle it shares with the fragment, and a city selection searches that JSON to add the city's
 * id. HTTP failures reach one shared Handler as Messages, and that Handler calls
 * OctopusApiClient.handleErrors.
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
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import br.com.alratec.octopus.MainActivity;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Spinner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Fragment where the user picks a state and a city before publishing.
 */
public class PublishFragment extends Fragment
        implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Object> {

    /**
     * Loader ids given to the LoaderManager; onCreateLoader and onLoadFinished switch on them to
     * decide which loader to build and which spinner to fill.
     */
    private static final int STATE_LOADER = 1;
    private static final int CITY_LOADER = 2;
    private PullToRefreshAttacher mPullToRefresh;
    private HashMap<String, Object> mHeaderInfo;
    private long mProfileId;
    private List<String> mStateList;
    private List<String> mCityList;

    private Spinner City;
    private View mHeaderView;

    private Spinner State;
    public int estado;
    /**
     * Bound to the thread that builds the fragment. It expects msg.obj to hold the Throwable and
     * the "content" data key to hold the response body, which is how both loaders' onFailure
     * methods build their messages.
     */
    private Handler mHandlerState = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            OctopusApiClient.handleErrors(getSupportActivity(), (Throwable) msg.obj, msg.getData().getString("content"));
        }
    };
    /**
     * The same Handler instance, so state and city failures are handled the same way.
     */
    private Handler mHandlerCity = mHandlerState;
    Button btnMessage;
    private int mListTop;
    private int mListPosition;
    private boolean mIsMe;
    private ProgressDialog mProgressDialog;
    /**
     * Carries what PublishListFragment receives: "userdata" holds the city JSON array as a string,
     * set by the city loader, and "id" holds the selected city's id, set in onItemSelected.
     */
    private Bundle cidadeB;
    /**
     * Becomes true on the first city selection and is reset only in onCreateView; the publish
     * button does nothing until then.
     */
    private boolean Selecionados;
    @Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {

        View v = null;
        Selecionados = false;
        // A fresh Bundle for each new view. onLoadFinished later swaps in the loader's own Bundle,
        // so the lookup in onItemSelected reads the one that holds "userdata".
        cidadeB = new Bundle();
        try {
            v = inflater.inflate(R.layout.publish, container, false);
            Log.d("Publicar:Inflate","criei com o layout certo");
        } catch (InflateException e) {
            Log.d("Inflate","explodiu");
        }
        // v stays null only when inflating the publish layout threw, and then the profile layout
        // is used instead.
        if(v == null)
        {
            Log.d("Inflate","explodiu");
            v = inflater.inflate(R.layout.profile, container, false);

        }
        State = (Spinner) v.findViewById(R.id.estado);
        State.setOnItemSelectedListener(this);

        City = (Spinner) v.findViewById(R.id.cidade);
        City.setOnItemSelectedListener(this);
        
        btnMessage = (Button) v.findViewById(R.id.publish_confirm);
		  btnMessage.setOnClickListener(new View.OnClickListener() { 
		  public void onClick(View view) { 
			  MainActivity main = (MainActivity) getSupportActivity();
			  // Sends whatever cidadeB holds at click time. If no loaded city name matched, "id"
			  // is missing or still has the value from an earlier city.
			  if (Selecionados) {
			        PublishListFragment fragment = new PublishListFragment();
			        Log.d("PublicarInicial","Mandando:"+((int)cidadeB.getLong("id")));
			        fragment.setArguments(cidadeB);
			        main.navigateTo(fragment);
					Log.d("Publicar","mudei de tela");
			  }
			 }
			}); 
		 
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The state loader starts here and not in onCreateView, because the loader callbacks touch
        // the spinners, and those exist only after the view has been inflated.
        getSupportActivity().setTitle(getResources().getString(R.string.publish));
        
        // Start the state loader to fetch and show the states
        getLoaderManager().initLoader(STATE_LOADER, null, this);
    }

	@Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
		 Log.d("Publicar","Loader do publicar");
        AsyncTaskLoader<Object> loader = null;
        // Returns null for any other id, and also for CITY_LOADER while estado is -1.
        switch(id) {
    
        case STATE_LOADER:
             	Log.d("Publicar","Loader do publicar:state");
                loader = new PublishStateLoader(getSupportApplication(), mHandlerState);
                break;
        	case CITY_LOADER:
        		Log.d("Publicar","Loader do publicar:Cidade");
                // onItemSelected starts the city loader only after setting estado to a code from 1
                // to 27, so normally this test passes. The current estado is fixed into the new
                // loader at this point.
                if (estado !=-1){
                	loader = new PublishCityLoader(getSupportApplication(), mHandlerCity, estado,cidadeB);
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The data is the List<String> of names that loadInBackground returns. A null list leaves
        // the spinner's adapter unchanged.
        switch (loader.getId()) {
    
        case STATE_LOADER:
             // Giving the state spinner an adapter makes it report its first item as selected, and
             // that starts the first city load.
             mStateList = (List<String>) data;
             	if (mStateList != null)
             	{
             		Log.d("onLoadFinished","Rodando a lista pro estado");
             		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActivity().getApplicationContext(),R.layout.spinner_layout, mStateList); 
             		adapter.setDropDownViewResource(R.layout.spinner_drop);
             		State.setAdapter(adapter);
            		
             		Log.d("onLoadFinished","StateList");

             	} 
                break;
        	case CITY_LOADER:
        	// The same is true here: the new adapter reports its first city, so onItemSelected
        	// stores an id even before the user touches the spinner.
        	mCityList = (List<String>) data;
            	if (mCityList != null)
            	{
            		Log.d("onLoadFinished","Rodando a lista pra cidade");
            		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActivity().getApplicationContext(), R.layout.spinner_layout,mCityList);
            		adapter.setDropDownViewResource(R.layout.spinner_drop);
            		City.setAdapter(adapter);
            		
            		Log.d("onLoadFinished","CityList");
            		PublishCityLoader cityLoader = (PublishCityLoader)loader;
            		Log.d("onLoadFinished","DEU CERTO:"+cityLoader.mCidadeB.getString("name"));
            		// The loader was built with the fragment's cidadeB, so usually this is the
            		// same object. After the view is recreated it replaces the new empty Bundle
            		// with the one that holds "userdata".
            		cidadeB = cityLoader.mCidadeB;
            	
            	} 
                break;
        
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    	// Only the references are dropped here. The spinners keep the adapters that were already
    	// set on them.
    	mStateList = null;
    	mCityList = null;

    }
   
    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position,
            long id) {
    	// One listener serves both spinners, and the view id tells the state spinner from the city
    	// spinner.
    	if (((Spinner)spinner).getId()==R.id.estado)
    	{
    		Log.d("OnItemSelected","Estado:"+spinner.getItemAtPosition(position).toString());
    		// initLoader reuses an existing loader with the same id and does not call
    		// onCreateLoader again. Destroying the old loader first makes the next initLoader
    		// build a PublishCityLoader for the newly chosen state.
    		getLoaderManager().destroyLoader(CITY_LOADER);
    			// The checks run in order, and the first match wins. "Mato Grosso" uses
    			// contentEquals because contains would also match "Mato Grosso do Sul": that item
    			// would give 11 instead of 12. A name that matches none of them sets estado to -1.
    			if (spinner.getItemAtPosition(position).toString().contains("Acre")) 	{estado = 1;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Alagoas")) 	{estado = 2;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Amapá")) 	{estado = 3;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Amazonas")) 	{estado = 4;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Bahia")) 		{estado = 5;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Ceará")) 		{estado = 6;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Distrito Federal")) 			{estado = 7;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Espírito Santo")) 			{estado = 8;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Goiás")) 			{estado = 9;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Maranhão")) 	{estado = 10;}
    	    	else if (spinner.getItemAtPosition(position).toString().contentEquals("Mato Grosso")) 	{estado = 11;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Mato Grosso do Sul")) 	    {estado = 12;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Minas Gerais")) 				{estado = 13;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Pará")) 				{estado = 14;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Paraíba")) 				{estado = 15;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Paraná")) 				{estado = 16;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Pernambuco")) 		{estado = 17;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Piauí")) 				{estado = 18;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Rio de Janeiro")) 			{estado = 19;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Rio Grande do Norte")) 		{estado = 20;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Rio Grande do Sul")) 	{estado =21;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Rondônia")) 		{estado = 22;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Roraima")) 		{estado = 23;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Santa Catarina")) 		{estado =	24;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("São Paulo")) 		{estado = 25;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Sergipe")) 	{estado =26;}
    	    	else if (spinner.getItemAtPosition(position).toString().contains("Tocantins")) {estado =27;} 
    	    	else{estado = -1;}
    	    	Log.d("OnItemSelected","Estado="+estado);
    	    	// With -1, no city loader is started, and the city spinner keeps whatever adapter
    	    	// it had.
    	    	if (estado != -1){
          		  getLoaderManager().initLoader(CITY_LOADER, null, this);      
    	    		}


    	}
    	else if (((Spinner)spinner).getId()==R.id.cidade) {
    		Selecionados = true;
    		Log.d("OnItemSelected","Item escolhido"+spinner.getItemAtPosition(position).toString());
    		// Empty until the city loader's onSuccess has run. new JSONArray then throws, and the
    		// catch below only prints the stack trace.
    		String jsonArray=cidadeB.getString("userdata");
        		try {
    			JSONArray cities = new JSONArray(jsonArray);
            	// The loop does not stop at the first match, so if two cities share a name, the id
            	// of the last one is kept.
            	for (int i = 0; i < cities.length(); i++) {
    				JSONObject city = cities.getJSONObject(i);
    				if ((city.getString("name").contentEquals(spinner.getItemAtPosition(position).toString()))){
    					Log.d("OnItemSelected","Achei a Cidade="+city.getString("name"));
    					Log.d("OnItemSelected","Achei a Cidade="+city.getLong("id"));
    					// The id is narrowed to int and then stored as a long. PublishListFragment
    					// reads it as the "id" long.
    					cidadeB.putLong("id", (int) city.getLong("id"));
    				}
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	
        
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // Nothing to do
    }
    
    /**
     * Downloads the city names for one state code. The raw JSON goes into mCidadeB, and the names
     * are returned through the loader framework.
     */
    protected static class PublishCityLoader extends AsyncTaskLoader<Object> {   
        List<String> mData;
        private int Estado;       
        WeakReference<Handler> mHandler;
        /**
         * This is the Bundle object passed in by the fragment, not a copy, so its "userdata"
         * written on success is visible to the fragment.
         */
        public Bundle mCidadeB;
        private OctopusApiClient mClient;
  
        
        /**
         * The handler is held weakly so that a pending request does not keep it in memory. A
         * message is sent only if it is still reachable.
         */
        public PublishCityLoader(Context context, Handler handler, int estado, Bundle cidadeB) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
            Estado = estado;
            mCidadeB = cidadeB;
        }
  
        @Override
        protected void onStartLoading() {
        	Log.d("PublishLoaderCity","OnStartLoading");
            // A loader that already has data re-delivers the cached list without a new request.
            // Only onReset, or a stop that cancelled the request, clears mData and causes a fresh
            // fetch.
            if (mData != null) {
                deliverResult(mData);
            }
            else if (takeContentChanged() || mData == null) {
                
                // The list is created empty before the request starts. onSuccess fills it in
                // place, and the same list is later returned by loadInBackground.
                mData = new ArrayList<String>();
                mClient = new OctopusApiClient(getContext(), true, "home");
                // Estado is the code from onItemSelected. For example, choosing "Bahia" gives code
                // 5, which builds "cities?state=5".
                String param = "cities?state="+ Estado;
                Log.d("PublishLoader","pegando cidades de:"+Estado);
                Log.d("PublishLoader","http://api.publisher.example/api/"+param);
                mClient.get(getContext(), "http://api.publisher.example/api/"+param, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // A parse error ends the loop early. The names added before the error are
                        // kept, the rest are lost, and the error is swallowed.
                        try {
                            JSONArray cities = new JSONArray(response);
                            // The whole array is saved before the names are read, so the lookup by
                            // name in onItemSelected can find each city's id.
                            mCidadeB.putString("userdata",cities.toString());
                            Log.d("Publish cidades","peguei o json:"+cities.length());
                            for (int i = 0; i < cities.length(); i++) {
                                JSONObject city= cities.getJSONObject(i);
                                mData.add(String.format("%s", city.getString("name")));
                                Log.d("PublishCity",String.format("%s", city.getString("name")));
                                Log.d("PublishCity","Coloquei item:"+i);

                            }
                        } catch(Exception e){
                        }
                    }
    
                    @Override
                    public void onFailure(Throwable error, String content) {
                   	 Log.d("PublishLoaderCity","OnFailure");
                        // The handler may already be gone. In that case the failure is dropped,
                        // but onFinish still delivers the empty list.
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            // Bundle the content that may be used in handling the failure
                            // message
                            final Bundle data = new Bundle();
                            data.putString("content", content);
    
                            // Construct the message and send it to our handler
                            final Message msg = new Message();
                            msg.setData(data);
                            msg.obj = error;
                            handler.sendMessage(msg);
                        }
                    }
                    @Override
                    public void onFinish() {
                    	Log.d("PublishLoaderCity","OnFinish");
                        // Runs after both success and failure. It starts loadInBackground, which
                        // just returns mData, so the result is delivered through the loader
                        // framework. After a failure that result is an empty list. A request that a
                        // stop cancelled leaves no cache, so the next start fetches again.
                        if (isStarted()) forceLoad(); else mData = null;
                    }
                    
                });
            }
        }
        
        @Override
        protected void onStopLoading() {
        	Log.d("PublishLoaderCity","OnStoploading");
        	// mClient is set only when a request starts. A stop that comes before any start,
        	// including one reached through onReset, would find it null.
        	mClient.cancelRequests(getContext(), true);
            // This cancels any background load in progress as well as the HTTP request.
            cancelLoad();
        }
    
        @Override
        protected void onReset() {
        	Log.d("PublishLoaderCity","OnReset");
            // super.onReset runs first, so the loader is no longer started. Clearing mData then
            // makes the next start fetch again.
            super.onReset();
            onStopLoading();
            mData = null;
        }
    
        @Override
        public Object loadInBackground() {
        	Log.d("PublishLoaderCity","loadInBackground");
            // Runs on a worker thread and only hands back the list that the HTTP callbacks built.
            // It returns null if onReset has cleared the list.
            return mData;
        }
    
    }


    /**
     * The same pattern as PublishCityLoader, but for the fixed states request. It keeps no Bundle,
     * so only the state names reach the fragment, not the state ids.
     */
    protected static class PublishStateLoader extends AsyncTaskLoader<Object> { 
        List<String> mData;
         
        WeakReference<Handler> mHandler;
        private OctopusApiClient mClient;
  
        
        public PublishStateLoader(Context context, Handler handler) {
            super(context);
            mHandler = new WeakReference<Handler>(handler);
        }
  
        @Override
        protected void onStartLoading() {
            // Cached data is re-delivered without a new request until onReset, or a stop that
            // cancelled the request, clears it.
            if (mData != null) {
                deliverResult(mData);
            }
            else if (takeContentChanged() || mData == null) {
            	Log.d("Onlineusers","Rodando a lista");
                mData = new ArrayList<String>();
                mClient = new OctopusApiClient(getContext(), true, "home");
                // The spinner labels come from the "name" fields in this response, and
                // onItemSelected turns each label back into a code by matching its text.
                mClient.get(getContext(), "http://api.publisher.example/api/states?country=1", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        try {
                            // As with cities, a malformed element stops the parsing. The names
                            // parsed so far are still delivered, and the error is ignored.
                            JSONArray states = new JSONArray(response);
                            Log.d("Publish States","peguei o json:"+states.length());
                            for (int i = 0; i < states.length(); i++) {
                                JSONObject state= states.getJSONObject(i);
                                mData.add(String.format("%s", state.getString("name")));
                                Log.d("PublishState",String.format("%s", state.getString("name")));
                                Log.d("PublishState","Coloquei item:"+state.getInt("id"));
                            }
                        } catch(Exception e){
                        }
                    }
    
                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Failures go to the same handler as city failures, through the same
                        // Message format: the Throwable in obj and the body under "content".
                        Handler handler = mHandler.get();
                        if (handler != null) {
                            // Bundle the content that may be used in handling the failure
                            // message
                            final Bundle data = new Bundle();
                            data.putString("content", content);
    
                            // Construct the message and send it to our handler
                            final Message msg = new Message();
                            msg.setData(data);
                            msg.obj = error;
                            handler.sendMessage(msg);
                        }
                    }
                    @Override
                    public void onFinish() {
                        // Runs after success or failure. It triggers loadInBackground so that
                        // mData, full or empty, is delivered. A request that a stop cancelled
                        // leaves no cache, so the next start fetches again.
                        if (isStarted()) forceLoad(); else mData = null;
                    }
                    
                });
            }
        }
        
        @Override
        protected void onStopLoading() {
        	// This cancels the request started in onStartLoading. mClient is still null if no
        	// start has happened yet.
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
        public Object loadInBackground() {
            // Returns the list that onSuccess filled. It is empty after a failure and null after a
            // reset.
            return mData;
        }
    
    }
  
    
}
