/*
 * Single Retrofit endpoint that fetches one user by username as a User.
 */
package jp.fendano.services

import jp.fendano.response.User

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface GitHubUserService {
    @GET("users/{username}")
    fun fetchUser(
        @Path("username") user: String
    ):Call<User>
}
