package br.com.alratec.octopus.fragments;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import br.com.alratec.octopus.ListItem;

class RefuseListener implements View.OnClickListener {
  final RecommendationsFragment.RecommendationsAdapter adapter;

  RefuseListener(RecommendationsFragment.RecommendationsAdapter adapter) {
    this.adapter = adapter;
  }

  public void onClick(View view) {
    ListItem item = (ListItem) view.getTag();
    Handler handler = adapter.mHandler.get();
    if (handler != null) {
      Message msg = new Message();
      msg.what = RecommendationsFragment.RecommendationsHandler.REFUSE;
      msg.obj = item.getId();
      handler.sendMessage(msg);
    }
  }
}
