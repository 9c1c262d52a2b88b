/*
 * Immutable response holding a list of Live results, network-quality thresholds and recommendation
 * and network-test flags; only next_index, force_update, title, message and url are nullable.
 */
package jp.fendano.response

data class LiveMineApiResponse(
        val result: List<Live>,
        val accept_network_quality: Int,
        val min_accept_network_quality: Int,
        val next_index: Int?,
        val force_update: Boolean?,
        val title: String?,
        val message: String?,
        val url: String?,
        val recommend_4g_message: String,
        val is_recommend_4g: Boolean,
        val is_recommend_4g_each_live: Boolean,
        val enable_network_test: Boolean,
        val enable_network_test_before_enter_live: Boolean
)
