package br.com.alratec.octopus.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.OctopusApiClient;
import br.com.alratec.octopus.R;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class RecommendationsResponseHandler extends AsyncHttpResponseHandler {
  final RecommendationsFragment.RecommendationsLoader loader;

  RecommendationsResponseHandler(RecommendationsFragment.RecommendationsLoader loader) {
    super();
    this.loader = loader;
  }

  public void onSuccess(int statusCode, String content) {
    List<ListItem> pending = new ArrayList<ListItem>();

    try {
      JSONArray recommendations = new JSONArray(content);

      for (int i = 0; i < recommendations.length(); i++) {
        JSONObject recommendation = recommendations.getJSONObject(i);
        ListItem entry = new ListItem(
          recommendation.getLong("id"),
          R.drawable.thumb_placeholder,
          recommendation.getJSONObject("recommendator").getString("thumb_url"),
          recommendation.getJSONObject("recommendator").getString("full_name"),
          recommendation.getString("recommendation"),
          0,
          new Object[] {
            OctopusApiClient.formatDate(loader.getContext(),
              OctopusApiClient.dateFromString(recommendation.getString("created_at"))),
            recommendation.getBoolean("approved"),
            recommendation.getJSONObject("recommendator").getLong("id")
          }
        );
        if (recommendation.getBoolean("approved")) {
          loader.mData.add(entry);
        } else if (loader.mShowPendings) {
          pending.add(entry);
        }
      }
      // pending recommendations are listed before the approved ones
      loader.mData.addAll(0, pending);
    } catch (Exception e) { }
  }

  @Override
  public void onFailure(Throwable e, String content) {
    Handler handler = loader.mHandler.get();
    if (handler != null) {
      Bundle data = new Bundle();
      data.putString("content", content);
      Message msg = new Message();
      msg.setData(data);
      msg.what = RecommendationsFragment.RecommendationsHandler.SHOW_ERROR;
      msg.obj = e;
      handler.sendMessage(msg);
    }
  }

  @Override
  public void onFinish() {
    // A request that a stop cancelled leaves no cache, so the next start fetches again.
    if (loader.isStarted()) loader.forceLoad(); else loader.mData = null;
  }
}
