/*
 * Sends the text typed by the user to the feedback endpoint, with the app version, device
 * language, device model and OS release appended. The click handler shows a blocking progress
 * dialog and posts the message. The response handler then clears the field, hides the keyboard and
 * confirms on success, reports errors through OctopusApiClient.handleErrors on failure, and
 * dismisses the dialog when the request ends.
 */
package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;

public class FeedbackFragment extends Fragment {
	
	/**
	 * Created for each send and cleared in onFinish.
	 */
	private ProgressDialog mProgressDialog;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.feedback, null);
        v.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText edt = (EditText) getView().findViewById(R.id.feedback);
	        	String msg = edt.getText().toString();
	        	
	        	// An empty field sends nothing and shows no dialog.
	        	if (msg != null && !msg.equals("")) {
	        		mProgressDialog = new ProgressDialog(getSupportActivity());
	        	    mProgressDialog.setMessage(getResources().getString(R.string.wait));
	        	    mProgressDialog.setCanceledOnTouchOutside(false);
	        	    mProgressDialog.setCancelable(false);
	        	    mProgressDialog.show();
	        	    // Stays empty if the package lookup throws, and the message is still sent.
	        	    String versionName = "";
	        	    try {
	        	    	versionName = getSupportActivity().getPackageManager()
	        	    			.getPackageInfo(getSupportActivity().getPackageName(), 0).versionName;
	        	    } catch (Exception e) { ; }
	        	    
		        	OctopusApiClient client = new OctopusApiClient(getSupportActivity(), 
		        			                                       true,
		        			                                       "feedback");
		        	RequestParams params = new RequestParams();
		        	
		        	// The text gets a period and a new line, followed by "Octopus", the version
		        	// name, the language code in brackets, and the model and release in
		        	// parentheses; with language "pt" that line contains "[pt]".
		        	msg = String.format("%s.\n" +
		        	                    "Octopus %s [%s] (%s %s)",
		        			msg, versionName, Locale.getDefault().getLanguage(),
		        			Build.MODEL, Build.VERSION.RELEASE);    	
		        	
		        	params.put("message", msg);
		        	client.post("https://ws.octopusadv.com.br/api/feedback",
		        			    params,
		        			    new AsyncHttpResponseHandler() {
									public void onSuccess(int status, String response) {
										// A rotation while sending leaves this fragment without a view.
										if (getView() == null) return;
										EditText edt = (EditText) getView().findViewById(R.id.feedback);
										edt.setText(null);
						        		
										// Ocultamos el teclado
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										View focus = getSupportActivity().getCurrentFocus();
										if (focus != null) {
											imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
										}
										
										new AlertDialog.Builder(getSupportActivity())
				        		               .setTitle(getResources().getString(R.string.app_name))
				        		               .setMessage(getResources().getString(R.string.feedback_success))
				        		               .setPositiveButton(android.R.string.ok, null)
				        		               .create()
				        		               .show();	
									}
					
									@Override
									public void onFailure(Throwable e, String content) {
										// Reports the failure through the shared error handler,
										// and onFinish still runs afterwards to close the dialog.
										OctopusApiClient.handleErrors(getSupportActivity(), e, content);
									}
					
									@Override
									public void onFinish() {
										// After a rotation the dialog went with the old activity's window.
										if (getActivity() == null) return;
										mProgressDialog.dismiss();
										// Cleared so that each send creates its own dialog.
										mProgressDialog = null;
									}
		        		   });
	            } 	
			}
	    });
        return v;
    }
	
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportActivity().setTitle(getResources().getString(R.string.feedback));
	}
	
}
