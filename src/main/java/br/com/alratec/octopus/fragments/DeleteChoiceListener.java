package br.com.alratec.octopus.fragments;

import android.content.DialogInterface;

import br.com.alratec.octopus.OctopusApiClient;

class DeleteChoiceListener implements DialogInterface.OnClickListener {
  final RecommendationsFragment.RecommendationsHandler handler;

  DeleteChoiceListener(RecommendationsFragment.RecommendationsHandler handler) {
    this.handler = handler;
  }

  public void onClick(DialogInterface dialog, int which) {
    if (which == 0) {
      handler.createProgressDialog();
      handler.mProgressDialog.show();

      RecommendationsFragment fragment = handler.mFragment.get();
      OctopusApiClient client = new OctopusApiClient(fragment.getSupportActivity(), true, "recommendations");
      String uri = String.format("recommendation/%d/remove", handler.mAuxId);
      client.delete("http://ws.example/api/" + uri, new DeleteResponseHandler(this));
    }
  }
}
