/*
 * Base for the app's screens: onCreate fills the shared context and API service before the
 * superclass runs, and the toast helpers show short messages, including the fixed network-error
 * text.
 */
package com.priteza.shouyoumao;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.priteza.shouyoumao.api.Api;
import com.priteza.shouyoumao.api.ApiService;

public class BaseActivity extends AppCompatActivity {
    public static final String NETWORK_ERROR = "网络不给力，请稍后再试";

    protected Context context;
    protected ApiService api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // Api.get builds the service once, so every activity shares the same instance.
        api = Api.get(this);
        super.onCreate(savedInstanceState);
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void toastNetworkError() {
        toast(NETWORK_ERROR);
    }
}
