/*
 * Wraps one Organization together with a non-null error string.
 */
package jp.fendano.response

data class OrganizationObj(
        val result: Organization,
        val error: String
)
