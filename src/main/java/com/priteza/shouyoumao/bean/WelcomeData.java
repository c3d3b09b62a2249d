/*
 * The welcome call's reply, carrying the app's update config.
 */
package com.priteza.shouyoumao.bean;

public class WelcomeData {
    private AppConfig config;

    public AppConfig getConfig() {
        return config;
    }
}
