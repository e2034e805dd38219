package com.obnezo.poppers.sdk.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnezo.poppers.sdk.data.PoppersMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit definition of the poppers server endpoints.
 */
public interface PoppersApi {

    /**
     * Gets the list of app descriptions.
     */
    @GET("poppers/applications")
    Call<JsonArray> getAppDescriptions(@Header("Authorization") String token);

    /**
     * Gets the description of a single app.
     */
    @GET("poppers/applications/{application_id}")
    Call<JsonObject> getAppDescription(@Header("Authorization") String token, @Path("application_id") String app_id);

    /**
     * Creates an instance of an app in a conversation.
     */
    @POST("poppers/applications/{application_id}/conversations/{conversation_id}")
    Call<JsonObject> createInstance(@Header("Authorization") String token,
                                    @Path("application_id") String app_id,
                                    @Path("conversation_id") String conv_id,
                                    @Body JsonObject obj);

    /**
     * Gets the details of an instance.
     */
    @GET("poppers/{instance_id}")
    Call<JsonObject> getInstanceInfo(@Header("Authorization") String token, @Path("instance_id") String instance_id);

    /**
     * Sets user variables of an instance.
     */
    @PUT("poppers/{instance_id}/data/user")
    Call<JsonObject> setUserData(@Header("Authorization") String token, @Path("instance_id") String instance_id, @Body JsonObject obj);

    /**
     * Gets user variables of an instance.
     */
    @GET("poppers/{instance_id}/data/user/{key_list}")
    Call<JsonObject> getUserData(@Header("Authorization") String token,
                                 @Path("instance_id") String instance_id,
                                 @Path("key_list") String key_list);

    /**
     * Sends an event to an instance.
     */
    @POST("poppers/{instance_id}/event")
    Call<JsonObject> sendEvent(@Header("Authorization") String token, @Path("instance_id") String instance_id, @Body JsonObject obj);

    /**
     * Sets app variables of an instance.
     */
    @PUT("poppers/{instance_id}/data/app")
    Call<JsonObject> setAppData(@Header("Authorization") String token, @Path("instance_id") String instance_id, @Body JsonObject obj);

    /**
     * Gets app variables of an instance.
     */
    @GET("poppers/{instance_id}/data/app/{key_list}")
    Call<JsonObject> getAppData(@Header("Authorization") String token,
                                @Path("instance_id") String instance_id,
                                @Path("key_list") String key_list);

    /**
     * Sets common variables of an instance.
     */
    @PUT("poppers/{instance_id}/data/common")
    Call<JsonObject> setCommonData(@Header("Authorization") String token, @Path("instance_id") String instance_id, @Body JsonObject obj);

    /**
     * Gets common variables of an instance.
     */
    @GET("poppers/{instance_id}/data/common/{key_list}")
    Call<JsonObject> getCommonData(@Header("Authorization") String token,
                                     @Path("instance_id") String instance_id,
                                     @Path("key_list") String key_list);

    /**
     * Sets the running state of an instance.
     */
    @PUT("poppers/{instance_id}/state/{state}")
    Call<JsonObject> setRunState(@Header("Authorization") String token,
                                 @Path("instance_id") String instance_id,
                                 @Path("state") String state);

    /**
     * Sends a text message to an instance.
     */
    @POST("poppers/{instance_id}/message")
    Call<JsonObject> postTextMessage(@Header("Authorization") String token, @Path("instance_id") String instance_id, @Body PoppersMessage msg);

    /**
     * Sends an attachment message to an instance.
     */
    @POST("poppers/{instance_id}/attachment")
    Call<JsonObject> postAttachmentMessage(@Header("Authorization") String token, @Path("instance_id") String instance_id, @Body PoppersMessage msg);

    /**
     * Publishes an instance to its conversation.
     */
    @POST("poppers/{instance_id}/conversation")
    Call<JsonObject> publish(@Header("Authorization") String token, @Path("instance_id") String instance_id, @Body JsonObject obj);
}
