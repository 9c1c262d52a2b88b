/*
 * Immutable record of one live entry; the data class gives value-based equality, hashing and copy.
 */
package jp.fendano.response

/**
 * Only group may be null; times, duration and price stay as unparsed strings.
 */
data class Live(
    val auction_id: String,
    val talk_id: String,
    val start_time: String,
    val end_time: String,
    val published_at: String,
    val voice_only: Boolean,
    val user_voice_only: Boolean,
    val duration: String,
    val current_price: String,
    val type: String,
    val remaining_time: Int,
    val bid_num: Int,
    val cast_name: String,
    val image: String,
    val user_name: String,
    val user_image: String,
    val group: String?
)
