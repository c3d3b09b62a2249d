/*
 * One app catalog as the catalog list returns it: id, title, picture and game flag.
 */
package com.priteza.shouyoumao.bean;

public class AppCatalog {
    private int id;
    private String title;
    private String picUrl;
    private boolean isGame;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public boolean isGame() {
        return isGame;
    }
}
