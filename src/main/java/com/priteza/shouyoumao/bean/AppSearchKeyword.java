/*
 * One hot search keyword, as the keywords call returns it.
 */
package com.priteza.shouyoumao.bean;

public class AppSearchKeyword {
    private String keyword;

    public String getKeyword() {
        return keyword;
    }
}
