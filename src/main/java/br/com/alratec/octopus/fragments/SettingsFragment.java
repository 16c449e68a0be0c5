/*
 * Shows and edits the user's profile: the fields are filled from the "UserData" shared preferences
 * on every resume, and on save they are written back there and sent in a PUT request. A list of
 * state/city pairs lives in arrayOfExpertiseCities and is shown through ExpertiseCityAdapter. It
 * grows through a dialog with two linked spinners and shrinks through each row's delete button,
 * and after every change the list view is resized to fit all rows. A picked image is cropped to a
 * 150x150 JPEG and handed to UploadIntentService, whose broadcasts reach mUploadReceiver,
 * registered just before the service starts and unregistered when the upload ends or the view is
 * destroyed.
 */
package br.com.alratec.octopus.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;

import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;
import br.com.alratec.octopus.UploadIntentService;
import br.com.alratec.octopus.models.State;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sonyericsson.util.ScalingUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;

public class SettingsFragment extends Fragment {
    /**
     * Request code for the image chooser; onActivityResult acts only on results that carry it.
     */
    private static final int SELECT_IMAGE = 10;

    /**
     * One state/city pair; as a non-static inner class each instance also holds a reference to the
     * fragment.
     */
    public class ExpertiseCity {
    	public String state;
    	public String city;
    	
    	public ExpertiseCity(String state, String city) {
    		this.state = state;
    		this.city = city;
    	}
    }

    /**
     * Backing list handed to the adapter, which uses it as its storage: the city dialog adds here
     * directly and then notifies, while loadValues and row deletion go through adapter methods, so
     * both routes change the same data.
     */
    ArrayList<ExpertiseCity> arrayOfExpertiseCities = new ArrayList<ExpertiseCity>();
    ExpertiseCityAdapter adapter;
    private ListView listView;

    /**
     * Rows show the city as title and the state as summary, with a delete button that removes the
     * row.
     */
    public class ExpertiseCityAdapter extends ArrayAdapter<ExpertiseCity> {
        public ExpertiseCityAdapter(Context context, ArrayList<ExpertiseCity> expertisecities) {
           super(context, R.layout.list_item_with_delete, expertisecities);
        }
      
        /**
         * Caches the three child views in the row's tag so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder {
        	TextView first;
        	TextView second;
        	ImageButton button;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
        	final ExpertiseCity expertisecity = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
               viewHolder = new ViewHolder();
               LayoutInflater inflater = LayoutInflater.from(getContext());
               convertView = inflater.inflate(R.layout.list_item_with_delete, parent, false);
               viewHolder.first = (TextView) convertView.findViewById(R.id.title);
               viewHolder.second = (TextView) convertView.findViewById(R.id.summary);
               viewHolder.button = (ImageButton) convertView.findViewById(R.id.button);
               convertView.setTag(viewHolder);
            } else {
               viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.first.setText(expertisecity.city);
            viewHolder.second.setText(expertisecity.state);
            // The listener is replaced on every bind, so a recycled row's button always removes
            // the item it currently shows, captured here as the final expertisecity.
            viewHolder.button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("SettingsFragment", "delete item");
					remove(expertisecity);
					notifyDataSetChanged();
					// The list is sized to hold all its rows, so without this resize it would keep
					// its old height and leave a blank gap after a removal.
					setListViewHeightBasedOnChildren((ListView) parent);
				}
            	
            });
            return convertView;
        }
    }
    
    /**
     * Spinners of the city dialog, looked up again each time that dialog opens because it inflates
     * a new view.
     */
    private Spinner state, city;
    private List<State> states;
    /**
     * The password and city dialogs share these two fields, which always refer to the dialog
     * opened last.
     */
    private View mDialogView;
    private AlertDialog mDialog;
    private ProgressDialog mProgressDialog;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflated without a parent; the fragment manager attaches the returned view.
    	return inflater.inflate(R.layout.edit_profile, null);
    }
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	getSupportActivity().setTitle(getResources().getString(R.string.profile));
    	
			// Created once per fragment instance; mUploadReceiver switches its style between
			// horizontal bar and spinner.
			if (mProgressDialog == null) {
	    	mProgressDialog = new ProgressDialog(getSupportActivity());
	    	mProgressDialog.setMessage(getResources().getString(R.string.wait));
	    	mProgressDialog.setCancelable(false);
	    	mProgressDialog.setCanceledOnTouchOutside(false);
			}
    	
    	// The adapter is built here so loadValues, first called from onResume after this method,
    	// can fill it.
    	adapter = new ExpertiseCityAdapter(getSupportActivity(), arrayOfExpertiseCities);
    	
    	listView = (ListView) getView().findViewById(R.id.listView);
    	listView.setAdapter(adapter);
    	
    	getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveValues();
				}
    	});
    	
      getView().findViewById(R.id.btn_change_picture).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent();
          // An image MIME type with the openable category limits the chooser to apps that return
          // an openable image; the pick comes back in onActivityResult with SELECT_IMAGE.
          intent.setType("image/*");
          intent.setAction(Intent.ACTION_GET_CONTENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.create_post_with_image)), SELECT_IMAGE);
        }
      });
      
      getView().findViewById(R.id.btn_change_password).setOnClickListener(new OnClickListener() {
          
          @Override
          public void onClick(View v) {
              mDialogView = getLayoutInflater().inflate(R.layout.dialog_signup_password);
              
              AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
              builder.setTitle(getResources().getString(R.string.edit_profile));
              builder.setView(mDialogView);
              // The OK button gets no listener here; it is replaced after show(), because
              // getButton returns nothing usable before the dialog is shown, and a builder
              // listener would always close the dialog even when validation fails.
              builder.setPositiveButton(android.R.string.ok, null);
              builder.setNegativeButton(android.R.string.cancel, null);
              
              mDialog = builder.create();
              mDialog.show();
              
              mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      EditText edtPassword = (EditText) mDialogView.findViewById(R.id.password);
                      EditText edtConfirm = (EditText) mDialogView.findViewById(R.id.confirm_password);
                      
                      String password = edtPassword.getText().toString();
                      String password_confirmation = edtConfirm.getText().toString();
                      
                      // An empty password marks the field and returns, leaving the dialog open.
                      if (password == null || password.equals("")) {
                          edtPassword.setError(getResources().getString(R.string.required));
                          edtPassword.requestFocus();
                          return;
                      } else {
                          edtPassword.setError(null);
                      }
                      
                      // A mismatch such as "abc" against "abd" marks the confirmation field as
                      // invalid and keeps the dialog open.
                      if (!password_confirmation.equals(password)) {
                          edtConfirm.setError(getResources().getString(R.string.invalid));
                          edtConfirm.requestFocus();
                          return;
                      } else {
                    	  edtConfirm.setError(null);
                      }

                      OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "edit_profile");

                      RequestParams params = new RequestParams();
                      params.put("password", password);
                      client.put("https://ws.sampleapp.example/api/user", params, new AsyncHttpResponseHandler() {
                          @Override
                          public void onSuccess(int statusCode, String response) {
                              // The same local broadcast follows each successful profile save,
                              // password change and picture upload.
                              LocalBroadcastManager.getInstance(getSupportActivity()).sendBroadcast(new Intent("android.intent.action.RUN"));
                              new AlertDialog.Builder(getSupportActivity())
                              .setTitle(R.string.app_name)
                              .setMessage(R.string.password_changed)
                              .setPositiveButton(android.R.string.ok, null)
                              .create()
                              .show();
                              return;
                          }
                          
                          @Override
                          public void onFailure(Throwable e, String content) {
                              OctopusApiClient.handleErrors(getSupportActivity(), e, content);
                          }
                      });
                      // Closes the dialog as soon as the request is queued; the outcome appears
                      // later as a separate alert or through handleErrors.
                      mDialog.dismiss();
                      return;
                  }
              });
          }    
      });
      
      getView().findViewById(R.id.btn_change_city).setOnClickListener(new OnClickListener() {
          
          @Override
          public void onClick(View v) {
              mDialogView = getLayoutInflater().inflate(R.layout.dialog_edit_city);
              
              AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
              builder.setTitle(getResources().getString(R.string.change_city));
              builder.setView(mDialogView);
              builder.setPositiveButton(android.R.string.ok, null);
              builder.setNegativeButton(android.R.string.cancel, null);
              
              mDialog = builder.create();
              mDialog.show();

              // Both spinners are looked up in the new dialog view before the adapters are
              // attached.
              state = (Spinner) mDialogView.findViewById(R.id.state);
              city = (Spinner) mDialogView.findViewById(R.id.city);

              // If listing states fails, the error is only printed and the spinners stay empty,
              // so OK adds nothing.
              try {
            	  states = State.list(getSupportActivity());
          	      setupStateCitySpinners(states, state, city);
          	  } catch (Exception e) {
          		  e.printStackTrace();
          	  }

              mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                	  // With no selection, for example when listing states failed and the spinners
                	  // are empty, OK does nothing and the dialog stays open.
                	  if (state.getSelectedItem() == null || city.getSelectedItem() == null) return;
                	  String selected_state = state.getSelectedItem().toString();
                	  String selected_city = city.getSelectedItem().toString();
                	  
                	  // No duplicate check: picking the same state and city twice adds two
                	  // identical rows.
                	  arrayOfExpertiseCities.add(new ExpertiseCity(selected_state, selected_city));
                	  adapter.notifyDataSetChanged();
                	  
                	  ListView listView = (ListView) getView().findViewById(R.id.listView);
                	  // Grows the list view so the new row is visible without scrolling inside it.
                	  setListViewHeightBasedOnChildren(listView);

                      mDialog.dismiss();
                      return;
                  }
              });              
          }
      });

    }
    
    /**
     * Storing the city spinner in the state spinner's tag lets the shared stateCHanged listener
     * find which city spinner to refill.
     */
    protected void setupStateCitySpinners(List<State> states, Spinner statesSpinner, Spinner citiesSpinner) {
    	ArrayAdapter<State> adapter = new ArrayAdapter<State>(getSupportActivity(), android.R.layout.simple_spinner_item, states);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	statesSpinner.setTag(citiesSpinner);
    	statesSpinner.setAdapter(adapter);

    	statesSpinner.setOnItemSelectedListener(stateCHanged);
    }
    
    /**
     * Progress intents switch the dialog to a horizontal bar with max "length" and progress
     * "position", so length 20000 and position 5000 show a quarter. Every other action ends the
     * upload: dismiss, reset to spinner style, unregister, then act on completion or error.
     */
    private BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("br.com.alratec.octopus.UPLOAD_PROGRESS".equals(intent.getAction())) {
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        mProgressDialog.setMax(intent.getIntExtra("length", 0));
		        mProgressDialog.setProgress(intent.getIntExtra("position", 0));
            if (!mProgressDialog.isShowing())
            		mProgressDialog.show();
				} else {
            mProgressDialog.dismiss();
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // One call drops all three registrations, since the same receiver object was
            // registered once per action.
            LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext()).unregisterReceiver(mUploadReceiver);
            if ("br.com.alratec.octopus.UPLOAD_COMPLETED".equals(intent.getAction())) {
            		// The completion intent carries the new picture URL, which replaces the stored
            		// "picture" value.
            		String response = intent.getStringExtra("response");
            		SharedPreferences userData = getSharedPreferences("UserData", Context.MODE_PRIVATE);
                userData.edit().putString("picture", response).commit();
                // Drops the helper's cached image for this URL and deletes the file named by
                // getFilenameForUrl in the files directory, so loadValues fetches the picture
                // again instead of showing a cached copy.
                UrlImageViewHelper.remove(response);
                (new File(getSupportActivity().getFilesDir().getAbsolutePath() + '/' + UrlImageViewHelper.getFilenameForUrl(response))).delete();
                LocalBroadcastManager.getInstance(getSupportActivity()).sendBroadcast(new Intent("android.intent.action.RUN"));
                new AlertDialog.Builder(getSupportActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.picture_changed)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
                loadValues();
            } else if ("br.com.alratec.octopus.UPLOAD_ERROR".equals(intent.getAction())) {
            	// The error arrives as a parcelable extra and is cast to Throwable for the shared
            	// error handler.
            	OctopusApiClient.handleErrors(getSupportActivity(), (Throwable) intent.getParcelableExtra("error"), intent.getStringExtra("content"));
            }
				}
			}
		};
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes skip straight to the super call.
        if (requestCode == SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            File f = null;
            try {
                // The temporary JPEG goes in the app's files directory, and its path is passed to
                // the upload service below.
                f = File.createTempFile("upload", ".jpg", getSupportActivity().getFilesDir());
                // Decodes the picked image with a 150x150 target and CROP logic.
                Bitmap decodedBitmap = ScalingUtilities.decodeUri(getSupportActivity().getContentResolver(), data.getData(), 150, 150, ScalingUtilities.ScalingLogic.CROP);
                // getOrientation yields -1 when unknown, so only a positive value such as 90
                // rotates the bitmap by that many degrees.
                int orientation = getOrientation(getSupportActivity(), data.getData());
                if (orientation > 0) {
                    Matrix m = new Matrix();
                    m.postRotate(orientation);
                    Bitmap bitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), m, true);
                    // The rotated copy replaces the decoded one, whose pixels are released at
                    // once.
                    decodedBitmap.recycle();
                    decodedBitmap = bitmap;
                }
                // Brings the possibly rotated bitmap to 150x150 with CROP logic before it is
                // written.
                Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(decodedBitmap, 150, 150, ScalingUtilities.ScalingLogic.CROP);
                decodedBitmap.recycle();
                FileOutputStream f_out = new FileOutputStream(f);
                // Written at JPEG quality 100, matching the "image/jpeg" type sent to the service.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, f_out);
                scaledBitmap.recycle();
                f_out.close();
            } catch (FileNotFoundException e) {
                new AlertDialog.Builder(getSupportActivity()).setTitle(R.string.app_name).setMessage(e.getMessage())
                .setPositiveButton(android.R.string.ok, null).create().show();
                return;
            } catch (IOException e) {
                new AlertDialog.Builder(getSupportActivity())
                .setTitle(R.string.app_name)
                .setMessage(e.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
                return;
            }
            // Receivers are registered before startService so no broadcast from the service is
            // missed, on the application context's manager, which is the same one used to
            // unregister.
            LocalBroadcastManager local = LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext()); 
        		local.registerReceiver(mUploadReceiver, new IntentFilter("br.com.alratec.octopus.UPLOAD_COMPLETED"));
        		local.registerReceiver(mUploadReceiver, new IntentFilter("br.com.alratec.octopus.UPLOAD_PROGRESS"));
        		local.registerReceiver(mUploadReceiver, new IntentFilter("br.com.alratec.octopus.UPLOAD_ERROR"));
            Intent intent = new Intent(getSupportActivity(), UploadIntentService.class);
      			// Extras read by UploadIntentService: form field name, file path, content type and
      			// target address.
      			intent.putExtra("uploadKey", "picture");
      			intent.putExtra("uploadFile", f.getAbsolutePath());
      			intent.putExtra("uploadType", "image/jpeg");
            intent.putExtra("url", "https://ws.sampleapp.example/api/user/picture");
            getSupportActivity().startService(intent);
        }
        // Runs for every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
		}
		
    /**
     * Reads the ORIENTATION column for the picked URI; a null cursor or any row count other than
     * one gives -1, and finally closes the cursor even on that early return.
     */
    private static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Refills the city spinner from the selected state's cities each time a state is picked.
     */
    private AdapterView.OnItemSelectedListener stateCHanged = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adt, View v, int pos, long id) {
            // Recovers the city spinner from the tag set in setupStateCitySpinners.
            Spinner city = (Spinner)adt.getTag();
            State item = (State) adt.getItemAtPosition(pos);
            // set city dropdown
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getSupportActivity(),
                android.R.layout.simple_spinner_item,
                item.cities);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            city.setAdapter(adapter);
            // Preselects the city stored in the city spinner's tag, when one is set.
            if (city.getTag() != null) {
                city.setSelection(item.cities.indexOf(city.getTag()));
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {}
    };
    
    /**
     * Both null and the literal text "null" become an empty string, so a stored value "null" shows
     * as an empty field.
     */
    public String notNullText(String text) {
        if (text == null)
            text = "";
        if ("null".equals(text))
            text = "";
        return text;
    }

    /**
     * Called from onResume and after a picture upload completes; each call overwrites the fields
     * with the stored values.
     */
    private void loadValues() {
        ImageView imgPicture = (ImageView) getView().findViewById(R.id.picture);
        TextView txtEmail = (TextView) getView().findViewById(R.id.email);
        EditText edtName = (EditText) getView().findViewById(R.id.name);
        EditText edtSurname = (EditText) getView().findViewById(R.id.surname);
        EditText edtOab = (EditText) getView().findViewById(R.id.oab);
        EditText edtAbout = (EditText) getView().findViewById(R.id.about);
        
        SharedPreferences userData = getSharedPreferences("UserData", Context.MODE_PRIVATE);

        // The email is only shown, with a fixed prefix, and saveValues never sends it.
        txtEmail.setText("E-Mail: " + notNullText(userData.getString("email", "")));
        edtName.setText(notNullText(userData.getString("name", "")));
        edtSurname.setText(notNullText(userData.getString("surname", "")));
        edtOab.setText(notNullText(userData.getString("oab", "")));
        edtAbout.setText(notNullText(userData.getString("about", "")));
        UrlImageViewHelper.setUrlDrawable(imgPicture, userData.getString("picture", ""), R.drawable.thumb_placeholder);
                
        try {
        	// Stored as an array of [state, city] arrays, so [["SP","Campinas"]] gives one row
        	// titled Campinas with summary SP. A missing or malformed value throws before clear(),
        	// so the list keeps its previous rows.
        	JSONArray cities_array = new JSONArray(userData.getString("expertise_cities", ""));
        	
            // Clearing first keeps repeated resumes from duplicating rows.
            adapter.clear();
        	for (int i = 0; i < cities_array.length(); i++) {
            	adapter.add(new ExpertiseCity(cities_array.getJSONArray(i).getString(0), cities_array.getJSONArray(i).getString(1)));
    		}
        	adapter.notifyDataSetChanged();
        	
  	      // Resized after refilling so the list shows all loaded rows.
  	      setListViewHeightBasedOnChildren(listView);

        } catch (JSONException e) {
    		e.printStackTrace();
    	}
        
        Log.d("SettingsFragment", "loadValues() completed");
    }

    /**
     * Validates name and surname, stores all fields locally, then sends them in a PUT request.
     */
    private void saveValues() {
        EditText edtName = (EditText) getView().findViewById(R.id.name);
        EditText edtSurname = (EditText) getView().findViewById(R.id.surname);
        EditText edtOab = (EditText) getView().findViewById(R.id.oab);
        EditText edtAbout = (EditText) getView().findViewById(R.id.about);
        
        String name = edtName.getText().toString();
        String surname = edtSurname.getText().toString();
        String oab = edtOab.getText().toString();
        String about = edtAbout.getText().toString();

        // Name and surname are required; the other two fields may be empty.
        if (name == null || name.equals("")) {
            edtName.setError(getResources().getString(R.string.required));
            edtName.requestFocus();
            return;
        } else {
            edtName.setError(null);
        }

        if (surname == null || surname.equals("")) {
            edtSurname.setError(getResources().getString(R.string.required));
            edtSurname.requestFocus();
            return;
        } else {
        	edtSurname.setError(null);
        }
        
        // Serialised in the same [state, city] array format that loadValues parses.
        JSONArray cities_array = new JSONArray();
        for (Integer i = 0; i < adapter.getCount(); i++) {
        	String state = adapter.getItem(i).state;
        	String city = adapter.getItem(i).city;
        	
        	JSONArray item = new JSONArray();
        	item.put(state);
        	item.put(city);
        	
        	cities_array.put(item);
        }

        SharedPreferences userData = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = userData.edit();
        editor.putString("name", name);
        editor.putString("surname", surname);
        // Built from the two parts with a space, so name "A" and surname "B" give "A B".
        editor.putString("full_name", String.format("%s %s", name, surname));
        editor.putString("oab", oab);
        editor.putString("about", about);
        editor.putString("expertise_cities", cities_array.toString());
        // Committed before the request, so the local values stay even if the request fails.
        editor.commit();

        OctopusApiClient client = new OctopusApiClient(getSupportActivity(), true, "edit_profile");

        RequestParams params = new RequestParams();
        params.put("first_name", name);
        params.put("last_name", surname);
        params.put("oab", oab);
        params.put("about", about);
        params.put("expertise_cities", cities_array.toString());
        // Sends the same values, with the city pairs as one JSON string.
        client.put("https://ws.sampleapp.example/api/user", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                LocalBroadcastManager.getInstance(getSupportActivity()).sendBroadcast(new Intent("android.intent.action.RUN"));
                new AlertDialog.Builder(getSupportActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.profile_edited)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
                return;
            }
            
            @Override
            public void onFailure(Throwable e, String content) {
                OctopusApiClient.handleErrors(getSupportActivity(), e, content);
            }
        });
    }
    
    @Override
    public void onResume() {
        Log.d("SettingsFragment", "onResume()");
        // Runs before super.onResume on every resume, so unsaved edits in the fields are replaced
        // by the stored values.
        loadValues();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // An upload still running when the screen goes ends with no screen to show it.
        LocalBroadcastManager.getInstance(getSupportActivity().getApplicationContext()).unregisterReceiver(mUploadReceiver);
        // Unregistering here means an upload still running when the view goes ends with no
        // receiver to show or store its result.
        super.onDestroyView();
    }
  
  /**
   * Measures every row with the list's width as an upper bound and no height limit, sums the
   * heights and adds one divider between each pair. Three 48px rows with a 1px divider give 144 +
   * 2 = 146; an empty adapter gives 0, since Math.max keeps the divider count from going negative.
   */
  public static void setListViewHeightBasedOnChildren(ListView listView) {
    ListAdapter listAdapter = listView.getAdapter(); 
    if (listAdapter == null) {
        // pre-condition
        return;
    }

    int totalHeight = 0;
    int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
    View view = null;
    for (int i = 0; i < listAdapter.getCount(); i++) {
        // One view is passed back as convertView for every row, so rows are bound and measured in
        // turn without inflating a new view each time.
        view = listAdapter.getView(i, view, listView);
        // Only the first row sets layout params; later rows reuse the same view, so they keep
        // them.
        if (i == 0)
            view.setLayoutParams(new LayoutParams(desiredWidth, LayoutParams.WRAP_CONTENT));
        
        view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
        totalHeight += view.getMeasuredHeight();
    }
    LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
    listView.setLayoutParams(params);
    // Asks for a new layout pass so the changed height takes effect.
    listView.requestLayout();
  }
}
