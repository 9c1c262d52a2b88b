/*
 * Holds one live session's details as an immutable data class: user and cast identities, session
 * and channel values, timing, and display and permission flags.
 */
package jp.fendano.response

/**
 * Snake_case property names are kept as they stand; every property is non-nullable and has no
 * default value.
 */
data class LiveDetail (
    val id: String,
    val user_id: String,
    val cast_id: String,
    val end_time: String,
    val session_id: String,
    val voice_only: Boolean,
    val user_voice_only: Boolean,
    val user_name: String,
    val user_image: String,
    val cast_name: String,
    val cast_image: String,
    val is_user: Boolean,
    val video_mode: String,
    val channel: String,
    val diff_end_time: Double,
    val diff_start_time: Double,
    val channel_profile: String,
    val accept_network_quality: Int,
    val show_network_unstable: Boolean,
    val ban: Boolean,
    val capacity: Int,
    val is_broadcast: Boolean,
    val is_prohibit_screenshot: Boolean
)
