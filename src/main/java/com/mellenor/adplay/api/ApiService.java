/*
 * Declares the HTTP endpoints as a Retrofit interface. Each method returns a Call<JSONObject> that
 * the caller must execute or enqueue, with the body parsed into a JSONObject. Paths are relative
 * and resolved against the Retrofit base URL. The GET methods send their arguments as query
 * parameters, and Retrofit leaves out any parameter whose value is null.
 */
package com.mellenor.adplay.api;

import com.alibaba.fastjson.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    @GET("syncplay/getMasterHost")
    Call<JSONObject> getSyncplayHost(@Query("authToken") String token);

    /**
     * Both the token and the new host value travel in the query string of a GET.
     */
    @GET("syncplay/updateHost")
    Call<JSONObject> updateSyncplayHost(@Query("authToken") String token, @Query("host") String host);

    @GET("client/checkQrCodeBindState")
    Call<JSONObject> checkQrCodeBindState(@Query("deviceCode") String deviceCode, @Query("deviceId") String deviceId);

    /**
     * All four values are plain query parameters, so the token appears in the request URL.
     */
    @GET("client/login")
    Call<JSONObject> loginByToken(@Query("authToken") String token, @Query("loginMode") String loginMode, @Query("channelName") String channelName, @Query("clientVersion") String clientVersion);

    /**
     * Sent as a form-encoded body; the screen sizes are sent as decimal text.
     */
    @FormUrlEncoded
    @POST("client/initV2")
    Call<JSONObject> initV2(
            @Field("appName") String appName,
            @Field("deviceId") String deviceId,
            @Field("appstore") String appstore,
            @Field("channelCode") String channelCode,
            @Field("channelName") String channelName,
            @Field("clientType") String clientType,
            @Field("clientVersion") String clientVersion,
            @Field("osBrand") String brand,
            @Field("osModel") String model,
            @Field("osVersion") String androidVersion,
            @Field("osApiVersion") String sdkVersion,
            @Field("screenWidth") int width,
            @Field("screenHeight") int height
    );
}
