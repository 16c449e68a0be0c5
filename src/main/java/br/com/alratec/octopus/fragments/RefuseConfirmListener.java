package br.com.alratec.octopus.fragments;

import android.content.DialogInterface;

import br.com.alratec.octopus.OctopusApiClient;

class RefuseConfirmListener implements DialogInterface.OnClickListener {
  final RecommendationsFragment.RecommendationsHandler handler;

  RefuseConfirmListener(RecommendationsFragment.RecommendationsHandler handler) {
    this.handler = handler;
  }

  public void onClick(DialogInterface dialog, int which) {
    handler.createProgressDialog();
    handler.mProgressDialog.show();

    RecommendationsFragment fragment = handler.mFragment.get();
    OctopusApiClient client = new OctopusApiClient(fragment.getSupportActivity(), true, "recommendations");
    client.delete("https://ws.example/api/" + String.format("recommendation/%d/remove", handler.mAuxId),
        new RefuseResponseHandler(this));
  }
}
