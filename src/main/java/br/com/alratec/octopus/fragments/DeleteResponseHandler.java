package br.com.alratec.octopus.fragments;

import com.loopj.android.http.AsyncHttpResponseHandler;

class DeleteResponseHandler extends AsyncHttpResponseHandler {
  final DeleteChoiceListener listener;

  DeleteResponseHandler(DeleteChoiceListener listener) {
    super();
    this.listener = listener;
  }

  @Override
  public void onFinish() {
    listener.handler.mProgressDialog.dismiss();
    listener.handler.mProgressDialog = null;
    RecommendationsFragment fragment = listener.handler.mFragment.get();
    fragment.mPullToRefresh.setRefreshing(true);
    fragment.onRefreshStarted(fragment.getView());
  }
}
