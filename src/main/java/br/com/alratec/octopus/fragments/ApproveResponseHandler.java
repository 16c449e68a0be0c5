package br.com.alratec.octopus.fragments;

import com.loopj.android.http.AsyncHttpResponseHandler;

class ApproveResponseHandler extends AsyncHttpResponseHandler {
  final RecommendationsFragment.RecommendationsHandler handler;

  ApproveResponseHandler(RecommendationsFragment.RecommendationsHandler handler) {
    super();
    this.handler = handler;
  }

  @Override
  public void onFinish() {
    handler.mProgressDialog.dismiss();
    handler.mProgressDialog = null;

    RecommendationsFragment fragment = handler.mFragment.get();
    fragment.mPullToRefresh.setRefreshing(true);
    fragment.onRefreshStarted(fragment.getView());
  }
}
