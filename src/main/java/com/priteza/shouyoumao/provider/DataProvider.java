package com.priteza.shouyoumao.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.priteza.shouyoumao.bean.AppConfig;
import com.priteza.shouyoumao.bean.AppSearchKeyword;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Data shared by the screens while the app runs: the hot keywords, the app config from the
 * welcome call and the user id, which is made once and kept in the preferences.
 */
public class DataProvider {
    private static DataProvider instance;

    private final SharedPreferences preferences;
    private List<AppSearchKeyword> keywords = new ArrayList<>();
    private AppConfig config;

    private DataProvider(Context context) {
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new DataProvider(context.getApplicationContext());
    }

    public static DataProvider getInstance() {
        return instance;
    }

    public List<AppSearchKeyword> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<AppSearchKeyword> keywords) {
        this.keywords = new ArrayList<>(keywords);
    }

    public AppConfig getConfig() {
        return config;
    }

    public void setConfig(AppConfig config) {
        this.config = config;
    }

    public String getUserId() {
        String userId = preferences.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("user_id", userId).apply();
        }
        return userId;
    }
}
