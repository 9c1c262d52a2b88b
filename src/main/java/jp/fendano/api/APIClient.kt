/*
 * Wraps the backend's HTTP endpoints as blocking calls that each return a Retrofit Response. Every
 * public method builds a fresh Retrofit instance through restClient, which reads BASE_URL at that
 * moment and attaches the OkHttp client from builderHttpClient. It then creates the GitHubService
 * proxy and runs the request synchronously with execute. The client's
 * BearerAuthenticationInterceptor stamps each outgoing request with a version header, the bundle
 * id and, when a Firebase user is signed in, that user's uid. Because execute blocks until a
 * response or a timeout, these methods belong off the Android main thread.
 */
package jp.fendano.api

import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.TimeUnit
import jp.fendano.response.CastInfo
import jp.fendano.response.CheckEmailExistObj
import jp.fendano.response.CreateLiveResult
import jp.fendano.response.ErrorResponse
import jp.fendano.response.GenreList
import jp.fendano.response.LiveDetailApiResponse
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.response.OrganizationObj
import jp.fendano.response.RegisterResult
import jp.fendano.response.StudentData
import jp.fendano.response.StudentInfo
import jp.fendano.response.UserInfo
import jp.fendano.services.GitHubService
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object APIClient{
    /**
     * This is mutable and is read each time restClient runs, so assigning a new value redirects
     * every later call without rebuilding anything.
     */
    var BASE_URL = "https://backend.app.example"

    /**
     * Nothing is cached here, so every API call gets its own Retrofit instance and its own
     * OkHttpClient. Gson converts the JSON bodies into the declared response types.
     */
    private fun restClient(): Retrofit {
        val client: OkHttpClient = builderHttpClient()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client).build()
        return retrofit
    }

    /**
     * Connect, write and read each time out after 10 seconds. A timeout surfaces as an IOException
     * thrown from execute in the calling method.
     */
    private fun builderHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(BearerAuthenticationInterceptor())
            .build()
    }

    /**
     * HTTP error statuses do not throw. In that case execute returns a Response whose isSuccessful
     * is false and whose errorBody holds the payload. Only transport failures, such as a timeout
     * or a lost connection, raise the declared IOException.
     */
    @Throws(IOException::class)
    fun fetchUserLiveList(authorization: String) : Response<LiveMineApiResponse> {
        return restClient().create(GitHubService::class.java).fetchUserLiveList(authorization).execute()
    }

    @Throws(IOException::class)
    fun fetchCastLiveList(authorization: String, status: String) : Response<LiveMineApiResponse> {
        return restClient().create(GitHubService::class.java).fetchCastLiveList(authorization, status).execute()
    }

    @Throws(IOException::class)
    fun fetchCastLive(authorization: String,castId: String, status: String) : Response<LiveMineApiResponse> {
        return restClient().create(GitHubService::class.java).fetchCastLive(authorization, castId, status).execute()
    }

    @Throws(IOException::class)
    fun deleteLive(authorization: String,liveId: String) : Response<Void?> {
        return restClient().create(GitHubService::class.java).deleteLive(authorization, liveId).execute()
    }

    @Throws(IOException::class)
    fun fetchCastInfoList(authorization: String) : Response<CastInfo> {
        return restClient().create(GitHubService::class.java).fetchCastInfo(authorization).execute()
    }

    @Throws(IOException::class)
    fun fetchUserInfoList(authorization: String) : Response<UserInfo> {
        return restClient().create(GitHubService::class.java).fetchUserInfo(authorization).execute()
    }

    @Throws(IOException::class)
    fun fetchLiveDetail(authorization: String,liveId: String,status: String) : Response<LiveDetailApiResponse> {
        // The fourth argument is always the literal 1, so callers cannot vary it.
        return restClient().create(GitHubService::class.java).fetchLiveDetail(authorization, liveId, status, 1).execute()
    }

    @Throws(IOException::class)
    fun fetchOrganization(id: String)  : Response<OrganizationObj> {
        // No authorization argument is passed, but the interceptor still adds its version, bundle
        // and uid headers.
        return restClient().create(GitHubService::class.java).fetchOrganization(id).execute()
    }

    @Throws(IOException::class)
    fun fetchGenreList(app_type: String?) : Response<GenreList> {
        // A null app_type is handed through to fetchGenreList unchanged.
        return restClient().create(GitHubService::class.java).fetchGenreList(app_type).execute()
    }

    @Throws(IOException::class)
    fun updateCastInfo(authorization: String, params: Map<String, String>) : Response<ErrorResponse> {
        return restClient().create(GitHubService::class.java).updateCastInfo(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun checkEmailExist(email: String) : Response<CheckEmailExistObj> {
        return restClient().create(GitHubService::class.java).checkEmailExist(email).execute()
    }

    @Throws(IOException::class)
    fun createLive(authorization: String, params: Map<String, Any>) : Response<CreateLiveResult> {
        return restClient().create(GitHubService::class.java).createLive(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun postLiveLog(params: Map<String, Any>) : Response<Void?> {
        return restClient().create(GitHubService::class.java).postVideoLog(params).execute()
    }

    @Throws(IOException::class)
    fun studentIndex(userId: String, liveId: String) : Response<StudentData> {
        return restClient().create(GitHubService::class.java).fetchStudentIndex(userId, liveId).execute()
    }

    @Throws(IOException::class)
    fun studentInfo(uid: Int) : Response<StudentInfo>{
        return restClient().create(GitHubService::class.java).fetchStudentInfo(uid).execute()
    }

    @Throws(IOException::class)
    fun postNetworkLog(params: Map<String, Any>): Response<Void?>{
        return restClient().create(GitHubService::class.java).postNetworkLog(params).execute()
    }

    @Throws(IOException::class)
    fun postRegister(authorization: String, params: Map<String, Any>): Response<RegisterResult>{
        return restClient().create(GitHubService::class.java).postRegister(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun postCastRegister(authorization: String, params: Map<String, Any>): Response<RegisterResult>{
        return restClient().create(GitHubService::class.java).postCastRegister(authorization, params).execute()
    }

    @Throws(IOException::class)
    fun postSDKLog(channelName: String,errorType: String?,file: MultipartBody.Part, name: RequestBody): Response<Void?>{
        val restClient = restClient().create(GitHubService::class.java)
        // A non-null errorType selects uploadFileWithError, which also carries that value. A null
        // errorType sends the same channel, file and name to uploadFile instead. Both paths return
        // the same Void response type.
        if(errorType != null){
            return restClient.uploadFileWithError(channelName,errorType, file, name).execute()
        }
        return restClient.uploadFile(channelName,file, name).execute()
    }

    @Throws(IOException::class)
    fun postImage(authorization: String, file: MultipartBody.Part, name: RequestBody): Response<Void?>{
        return restClient().create(GitHubService::class.java).uploadImage(authorization,file, name).execute()
    }

    /**
     * Every client built by builderHttpClient gets this interceptor, so all requests made through
     * this object pass through it.
     */
    class BearerAuthenticationInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain?): okhttp3.Response? {
            // A null chain skips all header work, and the method returns a null response instead
            // of proceeding.
            chain?.let {
                // The version header name depends on the app flavor
                var apiHeader = "App-Version-Android"
                if ("mens" == "girls") {
                    apiHeader = "Girls-App-Version-Android"
                } else if ("mens" == "vtuber") {
                    apiHeader = "Vtuber-App-Version-Android"
                }
                // newBuilder starts from a copy of the original request, so its existing headers
                // stay. addHeader appends rather than replaces, so a request that already carried
                // one of these names would send both values. The number 35 goes out as its decimal
                // string.
                val builder = chain.request().newBuilder()
                    .addHeader(apiHeader, 35.toString())
                    .addHeader("Bundle-Id", "jp.fendano")

                // The uid header is only added when a Firebase user is signed in. Requests made
                // before sign-in, such as checkEmailExist, carry just the version and bundle
                // headers.
                if (FirebaseAuth.getInstance().currentUser != null) {
                    builder.addHeader("Uid", FirebaseAuth.getInstance().currentUser!!.uid)
                }

                // proceed passes the rebuilt request down the chain and returns the server's
                // response to Retrofit.
                return chain.proceed(builder.build())
            }

            return null
        }
    }
}
