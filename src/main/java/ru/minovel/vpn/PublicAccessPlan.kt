/*
 * One launched public route: node, mode, URI, optional config/endpoint, start time.
 */
package ru.minovel.vpn

data class PublicAccessPlan(
    val node: PublicNode,
    val mode: PublicRouteMode,
    val uri: String,
    val configJson: String?,
    val endpoint: PublicEndpoint?,
    val launchedAtMillis: Long,
)
