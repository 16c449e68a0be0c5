package br.com.alratec.octopus.fragments;

import com.loopj.android.http.AsyncHttpResponseHandler;

class RefuseResponseHandler extends AsyncHttpResponseHandler {
  final RefuseConfirmListener listener;

  RefuseResponseHandler(RefuseConfirmListener listener) {
    super();
    this.listener = listener;
  }

  @Override
  public void onFinish() {
    RecommendationsFragment fragment = listener.handler.mFragment.get();
    if (fragment == null || fragment.getView() == null) return;
    listener.handler.mProgressDialog.dismiss();
    listener.handler.mProgressDialog = null;

    fragment.mPullToRefresh.setRefreshing(true);
    fragment.onRefreshStarted(fragment.getView());
  }
}
