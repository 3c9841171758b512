/*
 * Declares the Retrofit endpoints the app calls on its backend: package listing, chat invites and
 * push data, member login, registration and profiles, and syncing of calls, chats, wallet coins,
 * settings and package choices. Each method only builds a Call, and no request is sent until the
 * caller runs execute() or enqueue() on it. Most methods send their arguments as form-encoded body
 * fields, and a Retrofit @Field whose value is null is left out of the body. Most replies are
 * parsed into ApiResponse; the package and member lists come back as lists.
 */
package com.velnezo.android.api;

import com.velnezo.android.item.ApiResponse;
import com.velnezo.android.item.BPackage;
import com.velnezo.android.model.ChatMember;
import com.sinch.android.rtc.PushPair;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface apiApp {

    /**
     * The only GET here and the only method without form fields; the reply body is parsed straight
     * into a list of packages.
     */
    @GET("packages/list")
    Call<List<BPackage>> getPackages();

    @FormUrlEncoded
    @POST("velnezo/sendChatInvite")
    Call<ApiResponse> sendChatInvite(@Field("idReceiver") String idReceiver, @Field("senderId") String senderId, @Field("message") String message);

    @FormUrlEncoded
    @POST("velnezo/sendNotification")
    Call<ApiResponse> sendNotification(@Field("pushPair") List<PushPair> data);

    @FormUrlEncoded
    @POST("members/get_profile")
    Call<ApiResponse> getProfile(@Field("username") String username);

    /**
     * The currentUserId argument is sent under the field name "token", so the server reads it as a
     * token value.
     */
    @FormUrlEncoded
    @POST("members/memberlist")
    Call<ArrayList<ChatMember>> getMembers(@Field("token") String currentUserId, @Field("gender") String gender);

    /**
     * All five values go as form fields; device_token and device_id are sent with the credentials
     * on every login.
     */
    @FormUrlEncoded
    @POST("members/login")
    Call<ApiResponse> login(@Field("device_token") String device_token, @Field("device_id") String device_id, @Field("username") String username, @Field("password") String password, @Field("gender") String gender);

    @FormUrlEncoded
    @POST("members/register")
    Call<ApiResponse> doRegister(@Field("name") String name,
                                 @Field("mobile") String mobile,
                                 @Field("email") String email,
                                 @Field("username") String username,
                                 @Field("age") String age,
                                 @Field("gender") String gender,
                                 @Field("password") String password,
                                 @Field("device_token") String deviceToken,
                                 @Field("device_id") String deviceId
    );

    /**
     * Every value travels as a string, including duration and datetime, so callers must format
     * them before calling.
     */
    @FormUrlEncoded
    @POST("velnezo/sync_calls")
    Call<ApiResponse> syncCalls(
            @Field("call_from") String call_from,
            @Field("call_to") String call_to,
            @Field("call_type") String voice_call_type,
            @Field("call_duration") String call_duration,
            @Field("call_datetime") String datetime
    );

    /**
     * Posts the same five field names as syncCalls, call_* included, to a different path.
     */
    @FormUrlEncoded
    @POST("velnezo/sync_chats")
    Call<ApiResponse> syncChats(
            @Field("call_from") String call_from,
            @Field("call_to") String call_to,
            @Field("call_type") String voice_call_type,
            @Field("call_duration") String call_duration,
            @Field("call_datetime") String datetime
    );

    /**
     * The int coin counts and the long stamp are written into the form body as decimal text.
     */
    @FormUrlEncoded
    @POST("wallet/sync")
    Call<ApiResponse> syncWallet(
            @Field("mid") String mid,
            @Field("call_coins") int call_coins,
            @Field("chat_coins") int chat_coins,
            @Field("txnType") String txnType,
            @Field("description") String description,
            @Field("txnDatetime") long stamp
    );

    @FormUrlEncoded
    @POST("velnezo/load_settings")
    Call<ApiResponse> loadSettings(
            @Field("username") String username
    );

    @FormUrlEncoded
    @POST("members/update_details")
    Call<ApiResponse> updateDetails(
            @Field("username") String username,
            @Field("mobile") String mobile,
            @Field("email") String email,
            @Field("address") String address
    );

    /**
     * The package is picked by package_id and package_type for the given username.
     */
    @FormUrlEncoded
    @POST("members/update_package")
    Call<ApiResponse> updatePackage(
            @Field("username") String username,
            @Field("package_id") String id,
            @Field("package_type") String type
    );

    @FormUrlEncoded
    @POST("members/getMemberProfile")
    Call<ApiResponse> getMemberProfile(
            @Field("member_id") String member_id
    );
}
