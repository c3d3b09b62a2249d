package com.priteza.shouyoumao.api;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.priteza.shouyoumao.R;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class Api {
    /**
     * The one date format of the API, both ways.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static ApiService service;

    /**
     * Builds the RestAdapter on the first call; later calls return the same service.
     */
    public static synchronized ApiService get(Context context) {
        if (service == null) {
            service = new RestAdapter.Builder()
                    .setEndpoint(context.getString(R.string.api_base_url))
                    .setConverter(new GsonConverter(new GsonBuilder().setDateFormat(DATE_FORMAT).create()))
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}
