package com.priteza.shouyoumao.api;

import java.util.List;

public class ApiPageResponse<T> {
    private List<T> results;
    private boolean isEnd;

    public List<T> getResults() {
        return results;
    }

    /**
     * True when this page is the last one.
     */
    public boolean isEnd() {
        return isEnd;
    }
}
