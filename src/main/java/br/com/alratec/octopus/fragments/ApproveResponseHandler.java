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
    RecommendationsFragment fragment = handler.mFragment.get();
    if (fragment == null || fragment.getView() == null) return;
    handler.mProgressDialog.dismiss();
    handler.mProgressDialog = null;

    fragment.mPullToRefresh.setRefreshing(true);
    fragment.onRefreshStarted(fragment.getView());
  }
}
