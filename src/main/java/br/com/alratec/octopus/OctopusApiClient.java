/*
 * Wraps AsyncHttpClient for the backend. sendRequest rewrites each request's URL onto the
 * configured base, and an authenticated client sends the session token in an Authorization header.
 * Its thread pool wraps each task, so a request cancelled before it starts still ends with
 * onFinish on the main thread, which waiters such as a latch depend on. The static helpers cover
 * shared concerns: the token kept in memory and in UserData, reacting to failures, and parsing and
 * formatting server dates.
 */
package br.com.alratec.octopus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.holoeverywhere.app.AlertDialog;

/**
 * @description Cliente HTTP do backend. Toda URL, seja qual for o host
 *              escrito, vai para a base configurada (propriedade
 *              octopus.api): o trecho depois de /api/ é anexado a ela.
 */
public class OctopusApiClient extends AsyncHttpClient {

    /**
     * Default base, used when the octopus.api system property is not set.
     */
    private static final String BASE_URL = "https://ws.backend.example/api/";

    /**
     * Token cached in memory; while it is null, getToken falls back to the one saved in UserData.
     */
    private static String sToken;

    /** The handler of the request being submitted, for the pool's newTaskFor. */
    private AsyncHttpResponseHandler mSubmitting;

    public OctopusApiClient(Context context, boolean authenticated, String tag) {
        super();
        if (authenticated) {
            // The token is read once here, so a client built before login keeps sending the value
            // it read then.
            addHeader("Authorization", "Token " + getToken(context));
        }
        // loopj sends onFinish only from a request's own thread, so a request cancelled before its
        // thread starts would end without it. This pool sends it then, on the main looper, so that
        // every request ends in exactly one onFinish.
        setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>()) {
            @Override
            protected <T> RunnableFuture<T> newTaskFor(final Runnable request, T value) {
                // newTaskFor runs inside the submit that super.sendRequest makes right after
                // mSubmitting is set, so this captures that request's handler.
                final AsyncHttpResponseHandler handler = mSubmitting;
                // Whichever of run and cancel flips this first owns the ending: run executes the
                // request, which sends its own onFinish, while cancel sends onFinish itself.
                final AtomicBoolean claimed = new AtomicBoolean();
                return new FutureTask<T>(new Runnable() {
                    @Override
                    public void run() {
                        if (claimed.compareAndSet(false, true)) request.run();
                    }
                }, value) {
                    @Override
                    public boolean cancel(boolean mayInterruptIfRunning) {
                        boolean cancelled = super.cancel(mayInterruptIfRunning);
                        // super.cancel returns true only for a task not yet completed, and the
                        // flag then tells whether run had already started the request; only a
                        // cancel that wins both posts onFinish.
                        if (cancelled && handler != null && claimed.compareAndSet(false, true)) {
                            // Posted to the main looper so onFinish runs on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onFinish();
                                }
                            });
                        }
                        return cancelled;
                    }
                };
            }
        });
    }

    public static void setToken(String token) {
        sToken = token;
    }

    public static String getToken(Context context) {
        if (sToken != null) {
            return sToken;
        }
        return context.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("token", null);
    }

    public static String getAbsoluteUrl(String url) {
        int i = url.indexOf("/api/");
        // Everything after the first /api/ is kept, so a URL whose path is /api/devices becomes
        // the base plus devices; a URL without /api/ only loses a leading slash, so /places/3
        // becomes the base plus places/3.
        String path = i >= 0 ? url.substring(i + 5) : url.replaceFirst("^/", "");
        return System.getProperty("octopus.api", BASE_URL) + path;
    }

    @Override
    protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
            String contentType, AsyncHttpResponseHandler responseHandler, Context context) {
        ((HttpRequestBase) uriRequest).setURI(URI.create(getAbsoluteUrl(uriRequest.getURI().toString())));
        // Must be set before super.sendRequest, because its thread pool submit calls newTaskFor,
        // which reads this field.
        mSubmitting = responseHandler;
        super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
    }

    public static void handleErrors(Context context, Throwable e, String content) {
        SharedPreferences userData = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);

        // A 401 ends the session only when a token is stored; without one the code falls through
        // to the generic error message.
        if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 401
                && userData.contains("token")) {
            // Sessão expirada: volta ao login
            userData.edit().clear().commit();
            // Clears the memory copy too, or getToken would keep returning the expired token.
            setToken(null);
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK lets a non-activity context start the login, and CLEAR_TASK drops the
            // screens behind it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return;
        }

        // An HttpResponseException means the server replied with an error status; any other
        // throwable is treated as a connection failure.
        int message = e instanceof HttpResponseException ? R.string.error_server : R.string.error_connection;
        // A dialog needs an activity context; any other context gets a toast.
        if (context instanceof Activity) {
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static Date dateFromString(String date) {
        try {
            // Parsed in the device's default time zone; text that cannot be parsed gives null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
