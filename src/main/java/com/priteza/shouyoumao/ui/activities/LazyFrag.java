/*
 * Defers a fragment's data load until it has a view and is marked visible to the user.
 * onCreateView binds the views, calls onInitView and clears the load flag. Both onViewCreated and
 * setUserVisibleHint then try the load, and the first call that finds both conditions true runs
 * onLazyLoad.
 */
package com.priteza.shouyoumao.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.api.Api;
import com.priteza.shouyoumao.api.ApiService;

/**
 * A fragment that loads its data only once it is visible: onLazyLoad runs once for each view it
 * creates, when that view exists and the fragment is shown to the user.
 */
public abstract class LazyFrag extends Fragment {
    protected Context context;
    protected ApiService api;
    /**
     * True from onCreateView until onDestroyView.
     */
    private boolean viewCreated;
    /**
     * Cleared with each new view, so a view created again after onDestroyView loads again.
     */
    private boolean loaded;

    public abstract int getLayoutResId();

    public abstract void onInitView(Bundle savedInstanceState);

    public abstract void onLazyLoad();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        api = Api.get(context);
        View view = inflater.inflate(getLayoutResId(), container, false);
        ButterKnife.bind(this, view);
        onInitView(savedInstanceState);
        viewCreated = true;
        loaded = false;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lazyLoadIfReady();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lazyLoadIfReady();
    }

    private void lazyLoadIfReady() {
        // setUserVisibleHint can come before any view exists, so the viewCreated check keeps
        // onLazyLoad away from unbound views.
        if (viewCreated && !loaded && getUserVisibleHint()) {
            // Set before onLazyLoad, so a visibility change during the load cannot start it twice.
            loaded = true;
            onLazyLoad();
        }
    }

    public void toastNetworkError() {
        Toast.makeText(context, BaseActivity.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
        ButterKnife.unbind(this);
    }
}
