package br.com.alratec.octopus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import br.com.alratec.octopus.ListItem;
import br.com.alratec.octopus.MainActivity;

class OpenProfileListener implements View.OnClickListener {
  final RecommendationsFragment.RecommendationsAdapter adapter;

  OpenProfileListener(RecommendationsFragment.RecommendationsAdapter adapter) {
    this.adapter = adapter;
  }

  public void onClick(View view) {
    ListItem item = (ListItem) view.getTag();
    Context context = adapter.mContext.get();
    if (context != null) {
      ProfileFragment fragment = new ProfileFragment();
      Bundle args = new Bundle();
      args.putLong("profileId", (Long) ((Object[])item.getExtra())[2]);
      fragment.setArguments(args);
      ((MainActivity) context).navigateTo(fragment);
    }
  }
}
