/*
 * One server opening: the game, the server's name and its opening time.
 */
package com.priteza.shouyoumao.bean;

import java.util.Date;

public class GameOpenTime {
    public App app;
    public String name;
    public Date openTime;
}
