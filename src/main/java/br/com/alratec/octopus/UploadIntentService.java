/*
 * Uploads one file per intent on the IntentService worker thread and reports through local
 * broadcasts. onHandleIntent sends a starting progress event, builds the multipart params and
 * starts the request on an OctopusApiClient. It then blocks on a latch until onFinish. The
 * response callbacks fill mResponse, mError and mContent, which become a completed or an error
 * broadcast. The two nested exceptions are Parcelable so the error can travel in an intent extra.
 */
package br.com.alratec.octopus;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.http.client.HttpResponseException;

/**
 * @description Envia um arquivo num POST multipart autenticado. Extras: "url", "uploadKey" (o
 * campo do arquivo), "uploadFile" (o caminho), "uploadType" (o tipo MIME) e "params" (um Bundle
 * de Strings, opcional). Avisa por broadcast local: UPLOAD_PROGRESS ("length", "position"),
 * depois UPLOAD_COMPLETED ("response") ou UPLOAD_ERROR ("error", "content").
 */
public class UploadIntentService extends IntentService {

    /**
     * Local broadcasts reach only receivers registered with LocalBroadcastManager in this process.
     */
    private static final String UPLOAD_PROGRESS = "br.com.alratec.octopus.UPLOAD_PROGRESS";
    private static final String UPLOAD_COMPLETED = "br.com.alratec.octopus.UPLOAD_COMPLETED";
    private static final String UPLOAD_ERROR = "br.com.alratec.octopus.UPLOAD_ERROR";

    /**
     * Written by the request callbacks and read after the latch; reset for each intent because one
     * service instance handles many intents in turn.
     */
    private String mResponse;
    private Throwable mError;
    private String mContent;

    public UploadIntentService() {
        super("UploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        File file = new File(intent.getStringExtra("uploadFile"));

        Intent progress = new Intent(UPLOAD_PROGRESS);
        // Sent once, before the request, with position 0 and the file length in bytes.
        progress.putExtra("length", (int) file.length());
        progress.putExtra("position", 0);
        manager.sendBroadcast(progress);

        mResponse = null;
        mError = null;
        mContent = null;
        try {
            RequestParams params = new RequestParams();
            // Optional extra params; each value is read with getString, so every value must be a
            // String.
            Bundle extra = intent.getBundleExtra("params");
            if (extra != null) {
                for (String key : extra.keySet()) {
                    params.put(key, extra.getString(key));
                }
            }
            // The file goes in the field named by uploadKey, with its own name and the given MIME
            // type; a missing file throws FileNotFoundException here, before any request is made.
            params.put(intent.getStringExtra("uploadKey"), new FileInputStream(file), file.getName(), intent.getStringExtra("uploadType"));

            // Counted down only in onFinish, which ends successful and failed requests and,
            // through the client's pool, cancelled ones as well.
            final CountDownLatch latch = new CountDownLatch(1);
            OctopusApiClient client = new OctopusApiClient(this, true, "upload");
            client.post(this, intent.getStringExtra("url"), params, new AsyncHttpResponseHandler() {
                @Override
                protected void sendMessage(Message msg) {
                    // The callbacks run on the request thread: this service's own thread is
                    // waiting on the latch and cannot take posted messages.
                    handleMessage(msg);
                }

                @Override
                public void onSuccess(int statusCode, String response) {
                    mResponse = response;
                }

                @Override
                public void onFailure(Throwable e, String content) {
                    // Keeps the HTTP status for server errors; any other failure becomes a
                    // ConnectionException.
                    mError = (e instanceof HttpResponseException)
                            ? new UploadException(((HttpResponseException) e).getStatusCode(), e.getMessage())
                            : new ConnectionException(e.getMessage());
                    mContent = content;
                }

                @Override
                public void onFinish() {
                    latch.countDown();
                }
            });
            // Blocks this worker thread until onFinish; an interruption lands in the
            // InterruptedException branch.
            latch.await();
        } catch (FileNotFoundException e) {
            mError = new ConnectionException(e.getMessage());
        } catch (InterruptedException e) {
            mError = new ConnectionException(e.getMessage());
        }

        // Success is decided only by the absence of an error.
        if (mError == null) {
            Intent completed = new Intent(UPLOAD_COMPLETED);
            completed.putExtra("response", mResponse);
            manager.sendBroadcast(completed);
        } else {
            Intent error = new Intent(UPLOAD_ERROR);
            // The cast puts the error in as a parcel; both exception types implement Parcelable.
            error.putExtra("error", (Parcelable) mError);
            // Null unless onFailure supplied a response body.
            error.putExtra("content", mContent);
            manager.sendBroadcast(error);
        }
    }

    /**
     * @description O erro HTTP do envio, um Throwable que também é Parcelable para ir no extra
     * "error".
     */
    public static class UploadException extends HttpResponseException implements Parcelable {

        private static final long serialVersionUID = 1L;

        public UploadException(int statusCode, String message) {
            super(statusCode, message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order, status then message, must match the read order in createFromParcel.
            dest.writeInt(getStatusCode());
            dest.writeString(getMessage());
        }

        public static final Parcelable.Creator<UploadException> CREATOR = new Parcelable.Creator<UploadException>() {
            @Override
            public UploadException createFromParcel(Parcel in) {
                return new UploadException(in.readInt(), in.readString());
            }

            @Override
            public UploadException[] newArray(int size) {
                return new UploadException[size];
            }
        };
    }

    /**
     * @description Um envio sem resposta do servidor (conexão, arquivo), também Parcelable
     */
    public static class ConnectionException extends IOException implements Parcelable {

        private static final long serialVersionUID = 1L;

        public ConnectionException(String message) {
            super(message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the message is written, so the cause and the stack trace are not carried.
            dest.writeString(getMessage());
        }

        public static final Parcelable.Creator<ConnectionException> CREATOR = new Parcelable.Creator<ConnectionException>() {
            @Override
            public ConnectionException createFromParcel(Parcel in) {
                return new ConnectionException(in.readString());
            }

            @Override
            public ConnectionException[] newArray(int size) {
                return new ConnectionException[size];
            }
        };
    }
}
