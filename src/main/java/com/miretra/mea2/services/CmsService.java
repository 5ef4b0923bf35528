/*
 * Retrofit interface for the CMS HTTP endpoints. Each `{...}` placeholder is filled from the
 * matching `@Path` argument, and `@Query` arguments are appended to the URL. Most methods are
 * asynchronous and deliver their result to the trailing `Callback`. `postQuizresult` also has a
 * blocking form that returns the raw `Response`. `DelegateMessagesService` builds an instance with
 * a `StringConverter`, so its `String` callbacks receive the converted response body.
 */
package com.miretra.mea2.services;

import com.miretra.mea2.models.GsonUser;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface CmsService {

    /**
     * Overload without a `since` filter; its path has no `user-` segment before the delegate id.
     */
    @GET("/mea-na-{appId}/~{delegateId}.json")
    public void getDelegateMessages(
            @Path("appId") long appId,
            @Path("delegateId") long delegateId,
            @Query("user") String userName,
            @Query("key") int key,
            Callback<String> callback
    );

    /**
     * Overload that adds a `since` timestamp; `DelegateMessagesService` passes its container's
     * largest timestamp here.
     */
    @GET("/mea-na-{appId}/~user-{delegateId}.json")
    public void getDelegateMessages(
            @Path("appId") long appId,
            @Path("delegateId") long delegateId,
            @Query("user") String userName,
            @Query("key") int key,
            @Query("since") long since,
            Callback<String> callback
    );

    @GET("/festival/{appId}/api/v40/confirm/{code}")
    void checkEmailConfirmationStatus(@Path("appId") long appId, @Path("code") String code, @Query("email") String email, Callback<String> cb);

    @POST("/festival/{appId}/api/v40/confirm")
    void requestEmailConfirmation(@Path("appId") long appId, @Body TypedInput email, Callback<String> cb);

    /**
     * `apiVersion` follows a literal `v`, so a value of 40 yields `/api/v40`.
     */
    @GET("/festival/{appId}/api/v{apiVersion}")
    public void getAppData(@Path("appId") long appId, @Path("apiVersion") int apiVersion, Callback<String> callback);

    /**
     * The `Authorization` header value is sent exactly as the caller passes it.
     */
    @GET("/festival/{appId}/api/v{apiVersion}/user")
    void getUser(@Path("appId") long appId, @Path("apiVersion") int apiVersion, @Header("Authorization") String auth, Callback<GsonUser> cb);

    @POST("/festival/{appId}/api/v{apiVersion}/forms/internal-quiz-responses")
    void postQuizresult(@Path("appId") long appId, @Path("apiVersion") int apiVersion, @Body TypedInput json, Callback<String> callback);

    /**
     * Blocking twin of the callback overload above; it runs on the caller's thread and returns the
     * `Response` directly.
     */
    @POST("/festival/{appId}/api/v{apiVersion}/forms/internal-quiz-responses")
    Response postQuizresult(@Path("appId") long appId, @Path("apiVersion") int apiVersion, @Body TypedInput json);

    @PUT("/festival/{appId}/api/v{apiVersion}/pages/{pageId}")
    void updatePage(@Path("appId") long appId, @Path("apiVersion") int apiVersion, @Path("pageId") long pageId, @Body TypedInput json, Callback<String> callback);
}
