/*
 * Response model that fetchUserInfo decodes into: a required user plus four nullable extras.
 */
package jp.fendano.response

data class UserInfo(
    val result: User,
    val force_update: Boolean?,
    val title: String?,
    val message: String?,
    val url: String?
)
