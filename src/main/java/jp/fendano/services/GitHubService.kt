/*
 * Retrofit interface for the app's HTTP endpoints; Retrofit generates the implementation, and each
 * method only builds a Call that the caller must execute or enqueue. Many calls take the caller's
 * Authorization header value exactly as given. Form posts send a field map as URL-encoded fields,
 * and multipart uploads send a file part beside a separate part named file. Bodies are decoded by
 * whatever converter the Retrofit instance was built with.
 */
package jp.fendano.services

import jp.fendano.response.CastInfo
import jp.fendano.response.CheckEmailExistObj
import jp.fendano.response.CreateLiveResult
import jp.fendano.response.ErrorResponse
import jp.fendano.response.GenreList
import jp.fendano.response.LiveDetailApiResponse
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.response.OrganizationObj
import jp.fendano.response.RegisterResult
import jp.fendano.response.Repos
import jp.fendano.response.StudentData
import jp.fendano.response.StudentInfo
import jp.fendano.response.UserInfo

import kotlin.jvm.JvmSuppressWildcards

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface GitHubService {

    @GET("v1/user/info")
    fun fetchUserInfo(
        @Header("Authorization") authorization: String
    ):Call<UserInfo>

    @GET("v1/user/checkemailexist")
    fun checkEmailExist(
        @Query("email") email: String
    ):Call<CheckEmailExistObj>

    @GET("v1/cast/info")
    fun fetchCastInfo(
        @Header("Authorization") authorization: String
    ):Call<CastInfo>

    /**
     * The map values are already String, a final type, so Kotlin adds no wildcard and this needs
     * no JvmSuppressWildcards, unlike the Map<String, Any> posts below.
     */
    @FormUrlEncoded
    @POST("v1/cast/update")
    fun updateCastInfo(
        @Header("Authorization") authorization: String,
        @FieldMap params: Map<String, String>
    ):Call<ErrorResponse>

    /**
     * A null appType makes Retrofit leave the app_type parameter out of the URL entirely.
     */
    @GET("v1/genre")
    fun fetchGenreList(
        @Query("app_type") appType: String?
    ):Call<GenreList>

    @GET("v1/organization/check")
    fun fetchOrganization(
        @Query("id") id: String
    ):Call<OrganizationObj>

    /**
     * The unnamed MultipartBody.Part carries its own form name in its headers; the RequestBody
     * goes as a second part named file.
     */
    @Multipart
    @POST("v1/user/upload")
    fun uploadImage(
        @Header("Authorization") authorization: String,
        @Part file: MultipartBody.Part,
        @Part("file") name: RequestBody
    ):Call<Void>

    /**
     * JvmSuppressWildcards stops Kotlin from compiling Map<String, Any> as Map<String, ? extends
     * Object>, a wildcard type Retrofit rejects when it validates the method; each value is then
     * sent as its string form.
     */
    @FormUrlEncoded
    @POST("v1/user/register")
    @JvmSuppressWildcards
    fun postRegister(
        @Header("Authorization") authorization: String,
        @FieldMap params: Map<String, Any>
    ):Call<RegisterResult>

    @FormUrlEncoded
    @POST("v1/cast/register")
    @JvmSuppressWildcards
    fun postCastRegister(
        @Header("Authorization") authorization: String,
        @FieldMap params: Map<String, Any>
    ):Call<RegisterResult>

    @FormUrlEncoded
    @POST("v1/talk/cast")
    @JvmSuppressWildcards
    fun createLive(
        @Header("Authorization") authorization: String,
        @FieldMap params: Map<String, Any>
    ):Call<CreateLiveResult>

    @GET("v1/talk/mine")
    fun fetchUserLiveList(
        @Header("Authorization") authorization: String
    ):Call<LiveMineApiResponse>

    @GET("v1/talk/castown")
    fun fetchCastLiveList(
        @Header("Authorization") authorization: String,
        @Query("status") status: String
    ):Call<LiveMineApiResponse>

    @GET("v1/talk/cast/{castId}")
    fun fetchCastLive(
        @Header("Authorization") authorization: String,
        @Path("castId") castId: String,
        @Query("status") status: String
    ):Call<LiveMineApiResponse>

    /**
     * The H264 support flag is an Int query value, so callers pass a number, not a boolean.
     */
    @GET("v1/talk/video/{liveId}")
    fun fetchLiveDetail(
        @Header("Authorization") authorization: String,
        @Path("liveId") liveId: String,
        @Query("status") status: String,
        @Query("is_user_H264_support") is_user_H264_support: Int
    ):Call<LiveDetailApiResponse>

    /**
     * The Int uid is written into the path as its decimal string.
     */
    @GET("v1/student/{uid}")
    fun fetchStudentInfo(
        @Path("uid") uid: Int
    ):Call<StudentInfo>

    @GET("v1/student/id/{userId}")
    fun fetchStudentIndex(
        @Path("userId") userId: String,
        @Query("live_id") liveId: String
    ):Call<StudentData>

    /**
     * Call<Void> here and on the uploads discards any response body; callers see only success or
     * failure.
     */
    @DELETE("v1/talk/{liveId}")
    fun deleteLive(
        @Header("Authorization") authorization: String,
        @Path("liveId") liveId: String
    ):Call<Void>

    /**
     * Neither log post sends an Authorization header; the map is sent as plain form fields.
     */
    @FormUrlEncoded
    @POST("v1/livelog/network")
    @JvmSuppressWildcards
    fun postNetworkLog(
        @FieldMap params: Map<String, Any>
    ):Call<Void>

    @FormUrlEncoded
    @POST("v1/livelog/android")
    @JvmSuppressWildcards
    fun postVideoLog(
        @FieldMap params: Map<String, Any>
    ):Call<Void>

    @Multipart
    @POST("v1/livelog/agoraios")
    fun uploadFile(
        @Header("Channel-Name") channelName: String,
        @Part file: MultipartBody.Part,
        @Part("file") name: RequestBody
    ):Call<Void>

    /**
     * Same endpoint as uploadFile, plus an Error-Type header carrying the caller's error label.
     */
    @Multipart
    @POST("v1/livelog/agoraios")
    fun uploadFileWithError(
        @Header("Channel-Name") channelName: String,
        @Header("Error-Type") errorType: String,
        @Part file: MultipartBody.Part,
        @Part("file") name: RequestBody
    ):Call<Void>

    /**
     * Unlike the v1 paths, this resolves users/{user}/repos against the Retrofit base URL, with
     * user URL-encoded into its segment.
     */
    @GET("users/{user}/repos")
    fun fetchReposList(
        @Path("user") user: String,
        @Query("sort") sort: String
    ):Call<List<Repos>>
}
