/*
 * A special collection as the specials list returns it: title, description, picture and its apps.
 * It is Serializable, as App is, so it can be written out together with its apps.
 */
package com.priteza.shouyoumao.bean;

import java.io.Serializable;
import java.util.List;

public class AppSpecial implements Serializable {
    private int id;
    private String title;
    private String desc;
    private String picUrl;
    private List<App> apps;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public List<App> getApps() {
        return apps;
    }
}
