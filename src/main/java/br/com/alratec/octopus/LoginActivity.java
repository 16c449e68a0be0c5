/*
 * Signs a user in and hands over to MainActivity, or goes straight there when the "UserData"
 * preferences already hold a "token". There are four entry points: the email/password dialog (with
 * password reset and PIN confirmation of unactivated accounts), Facebook, Google through
 * PlusClient and the account picker, and a two-step signup form. Every successful authentication
 * stores the response body with OctopusApiClient.setToken and calls doLogin, which saves the
 * profile and starts MainActivity. When the server answers 204 to a social login, or the form is
 * completed, the path fills mSignupData, opens TermsActivity, and onActivityResult runs doSignup
 * only after the terms are accepted.
 */
package br.com.alratec.octopus;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is passed three times to PlusClient.Builder, as context and as both listeners, so
 * Play services calls onConnected and onConnectionFailed here to drive the Google path.
 */
public class LoginActivity extends Activity
    implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Request codes for startActivityForResult. They are distinct so that onActivityResult can
     * tell which launched activity returned. REQUEST_ACCEPT_TERMS is shared by the form, Facebook
     * and Google signups, and mSignupData tells them apart.
     */
    private static final int REQUEST_AUTHORIZATION = 1;
    private static final int REQUEST_CODE_RESOLVE_ERR = 2;
    private static final int REQUEST_ACCEPT_TERMS = 3;
    private static final int GOOGLE_PLAY = 4;
    private static final int GOOGLE_USER_PICKER = 5;

    /**
     * Values stored in SignupData.type. doSignup reads them after a successful signup to pick the
     * follow-up: a message for the form, or a repeated click on the matching social login button.
     */
    private static final int SIGNUP_VIA_FORM_TYPE = 1;
    private static final int SIGNUP_VIA_FACEBOOK_TYPE = 2;
    private static final int SIGNUP_VIA_GOOGLE_TYPE = 3;

    /**
     * Built only in the branch of onCreate that shows the login screen. The Google button,
     * onActivityResult and googleAuthenticateAsync all use it.
     */
    private PlusClient mPlusClient;
    /**
     * Kept so that the nested picture-request callback can use the Facebook user id as the
     * Basic-auth user name.
     */
    private GraphUser mGraphUser;

    /**
     * Shared by every dialog in this class. Each new dialog overwrites both fields, so handlers
     * that call mDialogView.findViewById, or show and dismiss mDialog, act on whichever dialog was
     * created most recently.
     */
    private AlertDialog mDialog;
    private View mDialogView;
    /**
     * Created once in onCreate, shown when a network step starts and dismissed by onFinish,
     * failure handlers, doLogin or onActivityResult.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Last email typed in the login or reset dialog. It pre-fills the next login dialog and is
     * URL-encoded into the PIN confirmation and reset URLs.
     */
    private String mEmail;
    /**
     * Account name returned by the account picker. googleAuthenticate reads it on the AsyncTask
     * worker thread.
     */
    private String mGoogleAccount;

    /**
     * Filled by whichever path is running: the form, the Facebook callback or the Google people
     * load. doSignup reads it after TermsActivity returns RESULT_OK, so it must be set before the
     * terms screen is opened.
     */
    private SignupData mSignupData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preference file that doLogin writes. The presence of the "token" key alone
        // decides whether the login screen is skipped.
        SharedPreferences userData = getSharedPreferences("UserData", MODE_PRIVATE);
        
        if (userData != null && userData.contains("token")) {
            //Obtém o token salvo nas preferências e inicia a home
            OctopusApiClient.setToken(userData.getString("token", null));
            // finish removes this activity from the back stack, so pressing back in MainActivity
            // does not return to login.
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();

        } else {        
            setContentView(R.layout.login);
            // The login layout is shown without the action bar.
            getSupportActionBar().hide();

            // The scopes here are the same two that googleAuthenticate puts after "oauth2:" when
            // it asks GoogleAuthUtil for a token.
            mPlusClient = new PlusClient.Builder(this, this, this)
                .setScopes("https://www.googleapis.com/auth/plus.login", "https://www.googleapis.com/auth/userinfo.email")
                .build();

            // The dialog is built on the action bar context, and the text comes from
            // R.string.wait.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getSupportActionBarContext());
                mProgressDialog.setMessage(getResources().getString(R.string.wait));
                // Touching outside does not close it, so it stays up until a callback dismisses
                // it.
                mProgressDialog.setCanceledOnTouchOutside(false);
            }

            // Each click builds and inflates a new login dialog, so the fields start fresh except
            // for the remembered email.
            Button login = (Button) findViewById(R.id.login);
            login.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getResources().getString(R.string.login));
                    
                    LayoutInflater inflater = getLayoutInflater();
                    // mDialogView points at this layout until another dialog is inflated. The 401
                    // handler relies on that when it clears the password field.
                    mDialogView = inflater.inflate(R.layout.dialog_login, null);

                    /*
                     * Retoma o e-mail de login anterior, caso
                     * tenha se logado anteriormente na
                     * mesma instância da tela de login
                     */
                    ((EditText) mDialogView.findViewById(R.id.email)).setText(mEmail);
                    ((EditText) mDialogView.findViewById(R.id.password)).setText("");
                    
                    builder.setView(mDialogView);
                
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // The AlertDialog closes itself when OK is pressed; the progress
                            // dialog covers the wait, and onFinish dismisses it whatever the
                            // outcome.
                            mProgressDialog.show();

                            mEmail = ((EditText) mDialogView.findViewById(R.id.email)).getText().toString();
                            String password = ((EditText) mDialogView.findViewById(R.id.password)).getText().toString();
                            
                            // The typed password is placed in the token slot before the request.
                            // The PIN confirmation path later passes OctopusApiClient.getToken as
                            // the Basic-auth password, and the last setToken call before that
                            // point is this one.
                            OctopusApiClient.setToken(password);
                            OctopusApiClient client = new OctopusApiClient(LoginActivity.this, false, "login");
                            // The user name is the email and the password is the typed password,
                            // sent as HTTP Basic auth.
                            client.setBasicAuth(mEmail, password);
                            
                            RequestParams params = new RequestParams();
                            // The same two device parameters, identifier and model, go with every
                            // authentication request in this class: password, PIN, Facebook and
                            // Google.
                            params.put("device_identifier", DeviceIdentifier.getIdentifier(LoginActivity.this));
                            params.put("device_name", android.os.Build.MODEL);

                            // On success the response body is the session token. Failures are told
                            // apart by HTTP status in onFailure.
                            client.get("https://ws.backend.example/api/authentication", params,
                                new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onFailure(Throwable e, String content) {
                                        // Only HttpResponseException carries a status code. Any
                                        // other throwable, such as a connection error, goes
                                        // straight to handleErrors.
                                        if (e instanceof HttpResponseException) {
                                            int statusCode = ((HttpResponseException) e).getStatusCode();

                                            switch (statusCode) {
                                                case 401:
                                                    // Não autenticou. Limpa o campo do password e mostra o dialog novamente.
                                                    ((EditText) mDialogView.findViewById(R.id.password)).setText("");
                                                    // mDialog still holds the login dialog created at
                                                    // the end of the click handler, so showing it again
                                                    // restores the form with the email kept and the
                                                    // password blank. The invalid-credentials message
                                                    // opens on top of it.
                                                    mDialog.show();
                                                    // Mostra mensagem de credenciais inválidas
                                                    new AlertDialog.Builder(LoginActivity.this)
                                                            .setMessage(getResources().getString(R.string.invalid_credentials))
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .create()
                                                            .show();
                                                    break;

                                                // 403 only shows a message; the login dialog is not
                                                // reopened.
                                                case 403:
                                                    // Mostra mensagem de acesso negado
                                                    new AlertDialog.Builder(LoginActivity.this)
                                                            .setMessage(getResources().getString(R.string.access_denied))
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .create()
                                                            .show();
                                                    break;

                                                case 412:
                                                    // Não ativou a conta
                                                    LayoutInflater inflater = getLayoutInflater();
                                                    // The PIN dialog replaces mDialogView and mDialog,
                                                    // so from here on both refer to it, not to the login
                                                    // dialog.
                                                    mDialogView = inflater.inflate(R.layout.dialog_signup_pin, null);

                                                    // The positive button gets a null listener here and
                                                    // its own View listener after show. Once that
                                                    // listener replaces the default, a click no longer
                                                    // closes the dialog, which keeps it open when the
                                                    // PIN is wrong.
                                                    mDialog = new AlertDialog.Builder(LoginActivity.this)
                                                            .setTitle(getResources().getString(R.string.confirm_account_title))
                                                            .setMessage(getResources().getString(R.string.confirm_account_message))
                                                            .setView(mDialogView)
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .setNegativeButton(android.R.string.cancel, null)
                                                            .create();
                                                    
                                                    mDialog.show();

                                                    // getButton is called after show because the
                                                    // AlertDialog's buttons are set up when it is first
                                                    // shown.
                                                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                                        .setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                try {
                                                                    mProgressDialog.show();

                                                                    OctopusApiClient client = new OctopusApiClient(LoginActivity.this, false, "login");
                                                                
                                                                    String url = "https://ws.backend.example/api/"
                                                                        + String.format("user/%s/confirm/%s", URLEncoder.encode(mEmail, "UTF-8"), ((EditText) mDialogView.findViewById(R.id.pin)).getText().toString());

                                                                    // Confirmation runs as a chain: confirm the PIN,
                                                                    // authenticate again with the stored credentials,
                                                                    // store the returned token, then call doLogin.
                                                                    client.get(url, new AsyncHttpResponseHandler() {

                                                                        @Override
                                                                        public void onSuccess(int statusCode, String response) {
                                                                            
                                                                            OctopusApiClient client = new OctopusApiClient(LoginActivity.this, false, "login");
                                                                            
                                                                            // Authenticates as mEmail with getToken as the
                                                                            // password. At this point the last setToken call was
                                                                            // the one that stored the typed password.
                                                                            client.setBasicAuth(mEmail, OctopusApiClient.getToken(LoginActivity.this));
                                                                            
                                                                            RequestParams params = new RequestParams();
                                                                            params.put("device_identifier", DeviceIdentifier.getIdentifier(LoginActivity.this));
                                                                            params.put("device_name", android.os.Build.MODEL);

                                                                            client.get("https://ws.backend.example/api/authentication", params,
                                                                                new AsyncHttpResponseHandler() {
                                                                                    @Override
                                                                                    public void onSuccess(int statusCode, String response) {
                                                                                        // The PIN dialog is dismissed only after
                                                                                        // authentication succeeds. A failure goes to
                                                                                        // handleErrors and leaves the dialog open.
                                                                                        mDialog.dismiss();
                                                                                        OctopusApiClient.setToken(response);
                                                                                        doLogin();
                                                                                    }

                                                                                    @Override
                                                                                    public void onFailure(Throwable e, String content) {
                                                                                        OctopusApiClient.handleErrors(LoginActivity.this, e, content);
                                                                                    }
                                                                                });
                                                                        }

                                                                        @Override
                                                                        public void onFailure(Throwable e, String content) {
                                                                            // A rejected PIN clears the field and sets the
                                                                            // error. The dialog stays open because its button
                                                                            // listener does not dismiss it.
                                                                            EditText et = (EditText) mDialogView.findViewById(R.id.pin);
                                                                            et.setText("");
                                                                            et.setError(getResources().getString(R.string.invalid_pin));
                                                                        }

                                                                        @Override
                                                                        public void onFinish() {
                                                                            // Ends the progress display for the confirmation
                                                                            // request. The nested authentication request has no
                                                                            // onFinish of its own.
                                                                            mProgressDialog.dismiss();                                                        
                                                                        }
                                                                    });

                                                                } catch (Exception e) { }
                                                            }
                                                        });
                                                    break;

                                                default:
                                                    // Erro desconhecido
                                                    OctopusApiClient.handleErrors(LoginActivity.this, e, content);
                                                    break;
                                            }

                                        } else {
                                            OctopusApiClient.handleErrors(LoginActivity.this, e, content);
                                        }
                                    } 

                                    @Override
                                    public void onSuccess(int statusCode, String response) {
                                        // Sucesso
                                        OctopusApiClient.setToken(response);
                                        doLogin();
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Runs after success or failure. On success, doLogin's own
                                        // handlers dismiss the dialog again later, and dismissing
                                        // twice does no harm.
                                        mProgressDialog.dismiss();
                                    }
                            });

                        }
                    });

                    // Lembrar Senha
                    builder.setNeutralButton(getResources().getString(R.string.remember_password), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                               
                                // The reset dialog uses the same pattern: null button listeners,
                                // then a View listener set after show, so validation errors keep
                                // it open.
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setTitle(getResources().getString(R.string.remember_password));
                                
                                LayoutInflater inflater = getLayoutInflater();
                                mDialogView = inflater.inflate(R.layout.dialog_login_remember_password, null);
                                
                                builder.setView(mDialogView);

                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setNegativeButton(android.R.string.cancel, null);
                                
                                // Replacing mDialog means a later 401 would re-show this dialog
                                // rather than the login dialog.
                                mDialog = builder.create();
                                mDialog.show();

                                mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EditText et = (EditText) mDialogView.findViewById(R.id.email);
                                            mEmail = et.getText().toString();

                                            // Input is rejected in place when it is empty or fails
                                            // Android's Patterns.EMAIL_ADDRESS. Only a valid
                                            // address closes the dialog and sends the request.
                                            if (mEmail == null || mEmail.equals("")) {
                                                et.setError(getResources().getString(R.string.required));
                                                et.requestFocus();

                                            } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
                                                et.setError(getResources().getString(R.string.invalid));
                                                et.requestFocus();                                                
                                    
                                            } else {
                                                // The dialog closes before the request, so a server
                                                // rejection is reported in a new message dialog
                                                // rather than on the field.
                                                mDialog.dismiss();
                                                
                                                mProgressDialog.show();

                                                OctopusApiClient client = new OctopusApiClient(LoginActivity.this, false, "login");
                                                String url = null;
                                                try {
                                                    url = "https://ws.backend.example/api/"
                                                            + String.format("user/%s/reset_password", URLEncoder.encode(mEmail, "UTF-8"));
                                                } catch (Exception e) {}
                                                
                                                // POST with no body parameters; the email travels
                                                // only in the path. A 422 answer means the address
                                                // was refused and shows the invalid-email message.
                                                // Every other failure goes to handleErrors.
                                                client.post(url, new AsyncHttpResponseHandler() {
                                                    
                                                	@Override
                                                    public void onSuccess(int statusCode, String response) {
                                                        new AlertDialog.Builder(LoginActivity.this)
                                                            .setTitle(getResources().getString(R.string.remember_password))
                                                            .setMessage(getResources().getString(R.string.new_password_sent))
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .create()
                                                            .show();
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable e, String content) {
                                                        if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 422) {
                                                            new AlertDialog.Builder(LoginActivity.this)
                                                                    .setTitle(getResources().getString(R.string.remember_password))
                                                                    .setMessage(getResources().getString(R.string.invalid_email))
                                                                    .setPositiveButton(android.R.string.ok, null).create().show();
                                                        
                                                        } else {
                                                            OctopusApiClient.handleErrors(LoginActivity.this, e, content);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        mProgressDialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                        }
                    });

                    // Cancel keeps the default behaviour and only closes the dialog.
                    builder.setNegativeButton(android.R.string.cancel, null);
                    
                    // Kept in mDialog so the 401 branch can show this same dialog again.
                    mDialog = builder.create();
                    mDialog.show();
                }
            });

            Button loginFacebook = (Button) findViewById(R.id.loginFacebook);
            loginFacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                    // Shown before the Facebook dialog opens. It is dismissed by a failed
                    // authentication, by doLogin, or by onActivityResult when the Facebook
                    // activity returns without RESULT_OK.
                    mProgressDialog.show();

                    Session.OpenRequest op = new Session.OpenRequest(LoginActivity.this);
                    // SSO_WITH_FALLBACK uses the installed Facebook app when it can and falls back
                    // to a web login dialog otherwise.
                    op.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                    List<String> permissions = new ArrayList<String>();
                    // The email permission is needed because the me-request result is read for its
                    // "email" entry below.
                    permissions.add("email");
                    permissions.add("user_friends");
                    op.setPermissions(permissions);
                    // The callback acts only when the session is opened. Other states do nothing
                    // here, which leaves the progress dialog to onActivityResult.
                    op.setCallback(new Session.StatusCallback() {

                        @Override
                        // Método de callback disparado quando o dialog de login
                        // do Facebook é fechado
                        public void call(Session session, SessionState state, Exception exception) {

                            // Testa se a sessão do usuário foi aberta
                            if (session.isOpened()) {

                                // Se o usuário autorizou o acesso, faz uma
                                // requisição para o ME
                                // Esta requisição deve ser feita logo que o
                                // usuário loga pois assim é 
                                // possível pegar seu email de autenticação. 
                                // Depois disso, 
                                // deve-se apenas verificar se seu email já está
                                // presente no banco,
                                // logando-o ou realizando seu cadastro
                                Request.newMeRequest(session, new Request.GraphUserCallback() {

                                    @Override
                                    // Método de callback chamado ao
                                    // pegar os dados do usuário
                                    // através do ME
                                    public void onCompleted(GraphUser user, Response response) {

                                        // Guarda os dados do perfil do
                                        // usuário recebidos através do ME
                                        mGraphUser = user;
                                        
                                        // Signup data is prepared before the server says whether
                                        // the account exists, so the 204 branch can go to the
                                        // terms screen without asking for anything. The Facebook
                                        // access token is used as the account password.
                                        mSignupData = new SignupData();
                                        mSignupData.type = SIGNUP_VIA_FACEBOOK_TYPE;
                                        mSignupData.firstName = user.getFirstName();
                                        mSignupData.lastName = user.getLastName();
                                        mSignupData.email = user.asMap().get("email").toString();
                                        mSignupData.password = Session.getActiveSession().getAccessToken();

                                        Bundle params = new Bundle();
                                        // An FQL query for the current user's 150x150 profile
                                        // picture. It runs as a second request once the profile is
                                        // known.
                                        params.putString("q", "SELECT url FROM profile_pic WHERE id=me() and width=150 and height=150");

                                        Request request = new Request(
                                            Session.getActiveSession(), 
                                            "/fql",
                                            params, 
                                            HttpMethod.GET, 
                                            new Request.Callback() {
                                        
                                                @Override
                                                public void onCompleted(Response response) {
                                                    try {
                                                        // Reads the "data" property as a JSON array and
                                                        // takes the "url" of its first element. Any failure
                                                        // leaves pictureUrl null, and doSignup then leaves
                                                        // out photo_url.
                                                        mSignupData.pictureUrl = (new JSONArray(response.getGraphObject().getProperty("data")
                                                                .toString()).getJSONObject(0).getString("url"));
                                                    } catch (Exception e) {
                                                        // Sem foto legível o login segue sem ela
                                                    }

                                                        OctopusApiClient client = new OctopusApiClient(LoginActivity.this, false, "login");
                                                        // The From header marks this as a Facebook sign-in.
                                                        // Basic auth carries the Facebook user id and the
                                                        // current access token instead of an email and
                                                        // password.
                                                        client.addHeader("From", "facebook@signin.example");
                                                        
                                                        client.setBasicAuth(mGraphUser.getId(), Session.getActiveSession().getAccessToken());

                                                        RequestParams params = new RequestParams();
                                                        params.put("device_identifier", DeviceIdentifier.getIdentifier(LoginActivity.this));
                                                        params.put("device_name", android.os.Build.MODEL);
                                                        
                                                        client.get("https://ws.backend.example/api/authentication", params ,
                                                            new AsyncHttpResponseHandler() {
                                                                
                                                                @Override
                                                                public void onFailure(Throwable e, String content) {
                                                                    // Facebook failures are not split by status; all of
                                                                    // them go to handleErrors, and the progress dialog
                                                                    // is closed here because this handler has no
                                                                    // onFinish.
                                                                    OctopusApiClient.handleErrors(LoginActivity.this, e, content);
                                                                    mProgressDialog.dismiss();
                                    
                                                                }

                                                                @Override
                                                                public void onSuccess(int statusCode, String response) {
                                                                    // The Facebook session is closed once the server has
                                                                    // answered. The access token was already copied into
                                                                    // mSignupData.password for a possible signup, and a
                                                                    // later login click builds a new session.
                                                                    Session.getActiveSession().closeAndClearTokenInformation();
                                                                    
                                                                    // A 204 with no body means no account exists for
                                                                    // this Facebook user yet. Any other success code is
                                                                    // treated as carrying the token.
                                                                    if (statusCode == 204) {
                                                                        // Usuário nunca logou no app, 
                                                                        // exibe os termos e faz a concordância
                                                                        startActivityForResult(new Intent(LoginActivity.this, TermsActivity.class), REQUEST_ACCEPT_TERMS);
                                                                    
                                                                    } else {
                                                                        OctopusApiClient.setToken(response);
                                                                        doLogin();
                                                                    }
                                                                }
                                                            });
                                                }
                                            });
                                        
                                        // The picture request runs asynchronously as a one-item
                                        // batch, and the authentication call is made from its
                                        // callback.
                                        Request.executeBatchAsync(request);
                                    }
                                }).executeAsync();
                            }
                        }
                    });

                    // A new session is built and made active on every click. onActivityResult
                    // forwards results to the active session, so this must happen before
                    // openForPublish starts the Facebook UI.
                    Session session = new Session.Builder(LoginActivity.this).build();
                    Session.setActiveSession(session);
                    session.openForPublish(op);
                }
            });

            Button loginGoogle = (Button) findViewById(R.id.loginGoogle);
            loginGoogle.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mProgressDialog.show();
                    // connect is asynchronous. onConnected then opens the account picker, and
                    // onConnectionFailed may start a resolution whose OK result reconnects through
                    // onActivityResult.
                    mPlusClient.connect();
                }
            });

            Button signup = (Button) findViewById(R.id.signup);
            signup.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = getLayoutInflater();
                    mDialogView = inflater.inflate(R.layout.dialog_signup, null);

                    // Only the form signup sets sendPin, so only it adds send_pin=1 when doSignup
                    // posts the account.
                    mSignupData = new SignupData();
                    mSignupData.type = SIGNUP_VIA_FORM_TYPE;
                    mSignupData.sendPin = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getResources().getString(R.string.signup_title));
                    builder.setView(mDialogView);

                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setNegativeButton(android.R.string.cancel, null);

                    mDialog = builder.create();
                    mDialog.show();

                    // Replacing the button listener after show keeps the dialog open while any
                    // field fails validation.
                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Fields are checked in order: name, surname, email. The first invalid
                            // one gets the error and focus, and later fields are not read in that
                            // click. A field that passes has its error cleared.
                            EditText et = (EditText) mDialogView.findViewById(R.id.name);
                            mSignupData.firstName = et.getText().toString();
                            
                            if (mSignupData.firstName == null || mSignupData.firstName.equals("")) {
                                et.setError(getResources().getString(R.string.required));
                                et.requestFocus();
                            
                            } else {
                                et.setError(null);

                                et = (EditText) mDialogView.findViewById(R.id.surname);
                                mSignupData.lastName = et.getText().toString();
                                
                                if (mSignupData.lastName == null || mSignupData.lastName.equals("")) {
                                    et.setError(getResources().getString(R.string.required));
                                    et.requestFocus();
                                
                                } else {
                                    et.setError(null);

                                    et = (EditText) mDialogView.findViewById(R.id.email);
                                    mSignupData.email = et.getText().toString();

                                    if (mSignupData.email == null || mSignupData.email.equals("")) {
                                        et.setError(getResources().getString(R.string.required));
                                        et.requestFocus();                                            
                                    
                                    } else if (!Patterns.EMAIL_ADDRESS.matcher(mSignupData.email).matches()) {
                                        et.setError(getResources().getString(R.string.invalid));
                                        et.requestFocus();                                                
                                    
                                    } else {
                                        et.setError(null);
                                        // The first dialog closes and a second one asks for the
                                        // password. mSignupData keeps the name and email across
                                        // the switch.
                                        mDialog.dismiss();

                                        LayoutInflater inflater = getLayoutInflater();
                                        mDialogView = inflater.inflate(R.layout.dialog_signup_password, null);
                                        
                                        // The second dialog is built like the first: null button
                                        // listeners, then a View listener attached after show.
                                        mDialog = new AlertDialog.Builder(LoginActivity.this)
                                            .setTitle(getResources().getString(R.string.signup_title))
                                            .setView(mDialogView)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .create();
                                        
                                        mDialog.show();
                                        
                                        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(View v) {
                                                EditText et = (EditText) mDialogView.findViewById(R.id.password);
                                                mSignupData.password = et.getText().toString();

                                                if (mSignupData.password == null || mSignupData.password.equals("")) {
                                                    et.setError(getResources().getString(R.string.required));
                                                    et.requestFocus();                                                

                                                } else {
                                                    et.setError(null);

                                                    et = (EditText) mDialogView.findViewById(R.id.confirm_password);
                                                    // The confirmation must match the password exactly.
                                                    // For example "abc" against "abc " fails because the
                                                    // trailing space counts.
                                                    if (!mSignupData.password.equals(et.getText().toString())) {
                                                        et.setError(getResources().getString(R.string.invalid));
                                                        et.requestFocus();                                                
                                                
                                                    } else {
                                                        et.setError(null);
                                                        mDialog.dismiss();
                                                        
                                                        // The account is not created here. onActivityResult
                                                        // calls doSignup with this mSignupData only if
                                                        // TermsActivity returns RESULT_OK.
                                                        startActivityForResult(new Intent(LoginActivity.this, TermsActivity.class), REQUEST_ACCEPT_TERMS);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the error dialog can reappear each time the user comes back.
        // Its result arrives as GOOGLE_PLAY, which onActivityResult deliberately ignores.
        int googlePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LoginActivity.this);
        
        if (googlePlay != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(googlePlay, LoginActivity.this, GOOGLE_PLAY).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_PLAY) {
            // Instalar Google Play ou reiniciá-lo (se já estiver instalado)
            // não requer retorno de chamada

        } else if (requestCode == GOOGLE_USER_PICKER && resultCode == RESULT_OK) {
            // The picker returns the chosen account name, which googleAuthenticate then uses to
            // request the token.
            mGoogleAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            googleAuthenticateAsync();

        } else {
            // Every result other than Play services and a successful account pick is forwarded to
            // the active Facebook session so it can finish its login. A cancelled picker also
            // lands here, then matches no branch and reaches the dismissal below.
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            }
            
            if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
                // Usuário logou via Google Plus
                mPlusClient.connect();
            
            } else if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK) {
                // Autenticação via Google
                googleAuthenticateAsync();
            
            } else if (requestCode == REQUEST_ACCEPT_TERMS && resultCode == RESULT_OK) {
                // Concordou com os termos
                doSignup();
            }

            // Any non-OK result closes the progress dialog: a declined terms screen, a cancelled
            // consent screen, an abandoned Facebook login or a cancelled picker.
            if (resultCode != RESULT_OK) {
                // Se resultCode é diferente de RESULT_OK
                // aborta o login e esconde a barra de progresso.
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Only errors that have a resolution are acted on. The resolution activity reports back as
     * REQUEST_CODE_RESOLVE_ERR, and an OK result reconnects.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Tratar as falhas de conexão ajuda a garantir que app seja
        // executado mesmo quando o dispositivo não tem o Google Play Service;
        // verificar os possíveis erros de retorno.
        
        if (result.hasResolution()) {
            try {
                // startResolutionForResult opens the fix-up screen, such as sign-in or consent,
                // for the failed connection.
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            
            } catch (IntentSender.SendIntentException e) {
                // Um problema ocorreu, tentar conectar novamente.
                mPlusClient.connect();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The picker lists only accounts of type "com.google" and does not force the chooser. The
        // result comes back as GOOGLE_USER_PICKER.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google"},
            false, null, null, null, null);
        startActivityForResult(intent, GOOGLE_USER_PICKER);
    }

    @Override
    public void onDisconnected() {
        
    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs in doInBackground. onPostExecute runs on the main
     * thread, where the UI and PlusClient are used.
     */
    private void googleAuthenticateAsync() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return googleAuthenticate(mGoogleAccount);
            }

            @Override
            protected void onPostExecute(final String result) {
                
                // A null result means no token was obtained. If the cause was recoverable,
                // googleAuthenticate has already started the consent screen, and its OK result
                // calls this method again.
                if (result != null) {
                    OctopusApiClient.setToken(result);
                    // The token is copied into the client first and then removed from
                    // GoogleAuthUtil's cache. The next getToken call, for example the retry after
                    // a 401, fetches a fresh token instead of the cached one.
                    GoogleAuthUtil.invalidateToken(LoginActivity.this, result);
                    
                    // Carrega o perfil do usuário conectado
                    mPlusClient.loadPeople(
                        new PlusClient.OnPeopleLoadedListener() {
                            
                            @Override
                            public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer,
                                    String nextPageToken) {
                            
                                if (status.getErrorCode() == ConnectionResult.SUCCESS) {
                                    // Only the first entry of the buffer is used, as the signed-in
                                    // user's profile.
                                    Person person = personBuffer.get(0);
                                
                                    mSignupData = new SignupData();
                                    mSignupData.type = SIGNUP_VIA_GOOGLE_TYPE;
                                    mSignupData.firstName = person.getName().getGivenName();
                                    mSignupData.lastName = person.getName().getFamilyName();
                                    mSignupData.email = mGoogleAccount;
                                    // Example: "...photo.jpg?sz=50" becomes "...photo.jpg?sz=150".
                                    // A URL without that exact text is kept as it is.
                                    mSignupData.pictureUrl = person.getImage().getUrl().replace("?sz=50", "?sz=150"); // Tamanho da imagem 150x150
                                    // The password read here is the Google access token stored by
                                    // setToken in onPostExecute.
                                    mSignupData.password = OctopusApiClient.getToken(LoginActivity.this);

                                    OctopusApiClient client = new OctopusApiClient(LoginActivity.this, false, "login");
                                    client.addHeader("From", "googleplus@signin.example");

                                    // Basic auth uses the Google person id as the user name and
                                    // the access token as the password. The From header marks a
                                    // Google sign-in.
                                    client.setBasicAuth(person.getId(), OctopusApiClient.getToken(LoginActivity.this));
                                    
                                    RequestParams params = new RequestParams();
                                    params.put("device_identifier", DeviceIdentifier.getIdentifier(LoginActivity.this));
                                    params.put("device_name", android.os.Build.MODEL);

                                    client.get("https://ws.backend.example/api/authentication", params,
                                        new AsyncHttpResponseHandler() {
                                            
                                            @Override
                                            public void onFailure(Throwable e, String content) {
                                                // A 401 starts the whole Google step again: a new
                                                // token (the old one was invalidated), the profile,
                                                // then authentication. Other failures end the
                                                // attempt.
                                                if (e instanceof HttpResponseException
                                                    && ((HttpResponseException) e).getStatusCode() == 401) {
                                                    googleAuthenticateAsync();
                                                
                                                } else {
                                                    OctopusApiClient.handleErrors(LoginActivity.this, e, content);
                                                    mProgressDialog.dismiss();
                                                }
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, String response) {
                                                // Clearing the default account and disconnecting
                                                // means the next Google click reconnects and shows
                                                // the account picker again. A signup follow-up
                                                // depends on that, since it clicks the Google
                                                // button.
                                                mPlusClient.clearDefaultAccount();
                                                mPlusClient.disconnect();
                                                
                                                // 200 carries the token, and 204 means no account
                                                // exists yet. Any other 2xx code stops here, with
                                                // the progress dialog still showing.
                                                if (statusCode == 200) {
                                                    OctopusApiClient.setToken(response);
                                                    doLogin();
                                                 
                                                } else if (statusCode == 204) {
                                                    // Usuário nunca logou no app,
                                                    // exibe os termos e faz a concordância
                                                    startActivityForResult(new Intent(LoginActivity.this, TermsActivity.class), REQUEST_ACCEPT_TERMS);
                                                }
                                            }
                                    });
                                }
                            }

                        }, "me");
                }
            }

        }.execute();
    }

    /**
     * Runs on the AsyncTask worker thread and returns null on any failure. A
     * UserRecoverableAuthException, such as missing consent, launches its intent as
     * REQUEST_AUTHORIZATION instead of returning a token.
     */
    private String googleAuthenticate(String email) {

        String token = null;

        try {
            // Com o suppressProgressScreen, queremos suprimir o fundo da tela. No entanto, a tela
            // de permissão do usuário ainda aparecerá, solicitando aos usuários para aceitar o acesso ao aplicativo.
            Bundle extra = new Bundle();
            extra.putBoolean("suppressProgressScreen", true);

            // GoogleAuthUtil takes "oauth2:" followed by space-separated scopes; these match the
            // ones given to PlusClient in onCreate.
            String scopes = "oauth2:https://www.googleapis.com/auth/plus.login " +
                            "https://www.googleapis.com/auth/userinfo.email";

            token = GoogleAuthUtil.getToken(
                LoginActivity.this , email, scopes, extra);

        } catch (UserRecoverableAuthException e) {
            startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);

        } catch (Exception e) {
        }

        return token;
    }

    private void doLogin() {
        // Called only after a token has been stored; the "login" client then fetches the current
        // user's profile.
        OctopusApiClient client = new OctopusApiClient(LoginActivity.this, true, "login");
        
        client.get("https://ws.backend.example/api/user",
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    mProgressDialog.dismiss();

                    try {
                        JSONObject data = new JSONObject(response);

                        SharedPreferences userData = getSharedPreferences("UserData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = userData.edit();

                        // This saved token is what onCreate checks on the next launch to skip the
                        // login screen.
                        editor.putString("token", OctopusApiClient.getToken(LoginActivity.this));
                        // Each get call throws JSONException if its key is missing. The catch then
                        // skips commit, so no field is saved, yet MainActivity is still started
                        // below.
                        editor.putLong("id", data.getLong("id"));
                        editor.putString("name", data.getString("first_name"));
                        editor.putString("surname", data.getString("last_name"));
                        editor.putString("oab", data.getString("oab"));
                        editor.putString("expertise_cities", data.getString("expertise_cities"));
                        editor.putString("about", data.getString("about"));
                        editor.putString("email", data.getString("email"));
                        editor.putString("picture", data.getString("image_url"));
                        // Example: first_name "Ana" and last_name "Silva" are stored as full_name
                        // "Ana Silva".
                        editor.putString("full_name", String.format("%s %s", data.getString("first_name"), data.getString("last_name")));
                        // The server's hide_tutorial value is stored under the key "tutorial".
                        editor.putBoolean("tutorial", data.getBoolean("hide_tutorial"));

                        // commit writes the preferences before the activity switch below.
                        editor.commit();
                    
                    } catch (JSONException e) {}

                    // Inicia a tela principal e fecha a atividade de login.
                    Intent login = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(login);
                    finish();
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    OctopusApiClient.handleErrors(LoginActivity.this, e, content);
                }

                @Override
                public void onFinish() {
                    mProgressDialog.dismiss();
                }
        });
    }

    private void doSignup() {
        mProgressDialog.show();

        // Posts the collected fields to create the account. It is reached only from
        // onActivityResult after the terms are accepted.
        OctopusApiClient client = new OctopusApiClient(LoginActivity.this, false, "signup");

        RequestParams params = new RequestParams();
        params.put("first_name", mSignupData.firstName);
        params.put("last_name", mSignupData.lastName);
        params.put("email", mSignupData.email);
        // For a form signup this is the typed password. For Facebook and Google it is the access
        // token.
        params.put("password", mSignupData.password);
        
        // The photo is sent only when a picture URL was found: from the Facebook FQL query or the
        // Google profile image.
        if (mSignupData.pictureUrl != null) {
            params.put("photo_url", mSignupData.pictureUrl);
        }

        if (mSignupData.sendPin) {
            params.put("send_pin", "1");
        }

        client.post("https://ws.backend.example/api/users", params,
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    mProgressDialog.dismiss();

                    // The form only shows a success message. Facebook and Google click their login
                    // button again, which repeats the whole social login now that the account has
                    // been created.
                    switch (mSignupData.type) {
                        case SIGNUP_VIA_FORM_TYPE:
                            new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getResources().getString(R.string.success_signup))
                                .setMessage(getResources().getString(R.string.success_signup_message))
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                            break;

                        case SIGNUP_VIA_FACEBOOK_TYPE:
                            findViewById(R.id.loginFacebook).performClick();
                            break;

                        case SIGNUP_VIA_GOOGLE_TYPE:
                            findViewById(R.id.loginGoogle).performClick();
                            break;
                    }

                }


                @Override
                public void onFailure(Throwable e, String content) {
                    mProgressDialog.dismiss();

                    // A 422 shows the failed-signup message; every other failure goes to
                    // handleErrors.
                    if (e instanceof HttpResponseException && (((HttpResponseException) e).getStatusCode() == 422)) {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getResources().getString(R.string.signup_title))
                                .setMessage(getResources().getString(R.string.failed_signup))
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();

                    } else {
                        OctopusApiClient.handleErrors(LoginActivity.this, e, content);
                    }
                }
        });

    }

    /**
     * Holder for one signup attempt. type is one of the three SIGNUP_VIA constants, and sendPin
     * defaults to false. pictureUrl stays null unless a social login found a picture.
     */
    private static class SignupData {
        public int type;
        public boolean sendPin;
        public String firstName;
        public String lastName;
        public String email;
        public String password;
        public String pictureUrl;
    }
    
}
