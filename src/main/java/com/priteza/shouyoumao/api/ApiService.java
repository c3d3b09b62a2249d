/*
 * Declares the store's REST endpoints for Retrofit, which Api turns into one shared
 * implementation. Paged calls take page and page_size. Methods with a Callback return nothing and
 * report through it, while the others return an Observable that sends its request when subscribed.
 */
package com.priteza.shouyoumao.api;

import com.priteza.shouyoumao.bean.AD;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.bean.AppCatalog;
import com.priteza.shouyoumao.bean.AppSearchKeyword;
import com.priteza.shouyoumao.bean.AppSpecial;
import com.priteza.shouyoumao.bean.GameOpenTime;
import com.priteza.shouyoumao.bean.WelcomeData;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import rx.Observable;

/**
 * The app store's API. Callback methods answer on the main thread; Observables answer on
 * retrofit's background threads.
 */
public interface ApiService {
    /**
     * Each entry of params becomes one more query parameter, as with the catalog and is_game
     * filters of ActCatApps.
     */
    @GET("/apps")
    void getApps(@Query("page") int page, @Query("page_size") int pageSize, @QueryMap Map<String, String> params,
                 Callback<ApiPageResponse<App>> callback);

    /**
     * The same query as getApps, returned as an Observable of the page instead.
     */
    @GET("/apps")
    Observable<ApiPageResponse<App>> getAppsAsync(@Query("page") int page, @Query("page_size") int pageSize,
                                                  @QueryMap Map<String, String> params);

    @GET("/apps/{id}")
    void getApp(@Path("id") int id, Callback<App> callback);

    @GET("/ads")
    Observable<List<AD>> getADList(@Query("position") int position);

    @GET("/specials")
    void getSpecialCollections(@Query("page") int page, @Query("page_size") int pageSize,
                               Callback<List<AppSpecial>> callback);

    @GET("/specials/{id}/apps")
    void getSpecialV2Apps(@Path("id") int id, Callback<List<App>> callback);

    /**
     * Paged like the app list but answered as a bare list with no end flag, so the reply does not
     * say whether it is the last page.
     */
    @GET("/opentimes/today")
    void getTodayOpenApps(@Query("page") int page, @Query("page_size") int pageSize,
                          Callback<List<GameOpenTime>> callback);

    /**
     * Same paging and reply shape as getTodayOpenApps.
     */
    @GET("/opentimes/future")
    void getFutureOpenApps(@Query("page") int page, @Query("page_size") int pageSize,
                           Callback<List<GameOpenTime>> callback);

    /**
     * is_game is an int here, while the app-list filter sends it as the string "1" or "0".
     */
    @GET("/rank")
    Observable<List<App>> getRank(@Query("rank_type") String rankType, @Query("is_game") int isGame);

    @GET("/catalogs")
    void getAppCatalogs(@Query("is_game") int isGame, Callback<List<AppCatalog>> callback);

    @GET("/search/ranks")
    Observable<List<App>> getSearchRanks();

    @GET("/search/suggest")
    Observable<List<App>> getSearchSuggest(@Query("text") String text);

    @GET("/search")
    Observable<List<App>> getSearch(@Query("keyword") String keyword);

    /**
     * The raw Response is the result; no body type is converted.
     */
    @FormUrlEncoded
    @POST("/search/count")
    Observable<Response> addSearchCount(@Field("app_id") int appId);

    @GET("/search/keywords")
    Observable<List<AppSearchKeyword>> getSearchKeywords();

    /**
     * Form-encoded, so both fields travel in the POST body, not the URL.
     */
    @FormUrlEncoded
    @POST("/feedback")
    Observable<Response> feedback(@Field("content") String content, @Field("user_id") String userId);

    /**
     * The reply's config holds the version code and download URL that UpdateService starts
     * downloading.
     */
    @GET("/welcome")
    Observable<WelcomeData> getWelcomeData(@Query("package_name") String packageName);
}
