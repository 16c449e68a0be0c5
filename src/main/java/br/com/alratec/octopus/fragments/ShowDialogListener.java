package br.com.alratec.octopus.fragments;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import br.com.alratec.octopus.ListItem;

class ShowDialogListener implements View.OnClickListener {
  final RecommendationsFragment.RecommendationsAdapter adapter;

  ShowDialogListener(RecommendationsFragment.RecommendationsAdapter adapter) {
    this.adapter = adapter;
  }

  public void onClick(View view) {
    ListItem item = (ListItem) view.getTag();
    Handler handler = adapter.mHandler.get();
    if (handler != null) {
      Message msg = new Message();
      msg.what = RecommendationsFragment.RecommendationsHandler.SHOW_DIALOG;
      msg.obj = item.getId();
      handler.sendMessage(msg);
    }
  }
}
