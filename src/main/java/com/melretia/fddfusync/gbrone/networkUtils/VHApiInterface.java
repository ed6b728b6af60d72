/*
 * Declares the Retrofit endpoints used by VHApiCallbackImpl, each taking a header map so callers
 * can attach per-request headers such as timeout overrides. Form-encoded methods send their map as
 * form fields, while @Body methods send it through the client's converter. Annotated paths are
 * resolved against the client's base URL.
 */
package com.melretia.fddfusync.gbrone.networkUtils;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface VHApiInterface {

    @FormUrlEncoded
    @POST("api/v1/AdvertiseValidateLog/CCHGetToken")
    Call<ResponseBody> login(@HeaderMap Map<String, String> headers,
                             @FieldMap Map<String, Object> jsondata);

    @FormUrlEncoded
    @POST("api/v1/FaultyBatch/CCHGetConfiguration")
    Call<ResponseBody> getConfiguration(@HeaderMap Map<String, String> headers,
                                        @FieldMap Map<String, String> jsondata);

    @POST("api/v1/AdvertiseValidateLog/UpgradeData")
    Call<ResponseBody> versionCheck(@HeaderMap Map<String, String> headers,
                                    @Body Map<String, String> jsondata);

    @FormUrlEncoded
    @POST("api/v1/FaultyBatch/CCHGetALLDefaultFW")
    Call<ResponseBody> upgradeFiles(@HeaderMap Map<String, String> headers,
                                    @FieldMap Map<String, String> jsondata);

    @Streaming
    @GET
    Call<ResponseBody> downloadFirmware(@HeaderMap Map<String, String> headers,
                                        @Url String url);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@HeaderMap Map<String, String> headers,
                                    @Url String url);

    /**
     * Returns an Observable, so the call runs when it is subscribed rather than being executed in
     * place.
     */
    @POST("api/v1/FaultyBatch/CCHAddFaultyDefaultSerialStatus")
    Observable<Response<ResponseBody>> addFaultyDefaultSerialStatus(@HeaderMap Map<String, String> headers,
                                                                    @Body Map<String, Object> jsondata);

    @POST("api/v1/FaultyBatch/CCHAddFaultyDefaultSerialDeepSleepStatus")
    Observable<Response<ResponseBody>> callAddFaultyDeviceDeepSleepStatus(@HeaderMap Map<String, String> headers, @Body Map<String, Object> jsondata);
}
