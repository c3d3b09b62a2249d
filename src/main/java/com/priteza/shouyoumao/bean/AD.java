/*
 * One ad from the ad list: picture, title, link and app id.
 */
package com.priteza.shouyoumao.bean;

public class AD {
    public int appId;
    public String url;
    public String title;
    public String picUrl;
}
