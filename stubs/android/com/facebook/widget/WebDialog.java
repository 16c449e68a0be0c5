// Stand-in for the Facebook Android SDK 3.x, which can't be had here. The web dialog shows
// nothing to pick: once shown it closes itself, posted on the main looper, and completes as
// sent, with the values a sent "apprequests" dialog gives: "request" (a new request id) and
// "to[i]" for each id in the "to" parameter. Never touches the network.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    private static int sRequestCount;

    private Bundle mParameters;
    private OnCompleteListener mListener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private Context mContext;
        private Bundle mParameters;
        private OnCompleteListener mListener;

        public Builder(Context context, Session session, String action, Bundle parameters) {
            mContext = context;
            mParameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mParameters, mListener);
        }
    }

    private WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
        super(context);
        mParameters = parameters;
        mListener = listener;
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
                Bundle values = new Bundle();
                values.putString("request", String.valueOf(++sRequestCount));
                if (mParameters.getString("to") != null) {
                    String[] to = mParameters.getString("to").split(",");
                    for (int i = 0; i < to.length; i++) {
                        values.putString("to[" + i + "]", to[i]);
                    }
                }
                mListener.onComplete(values, null);
            }
        });
    }
}
