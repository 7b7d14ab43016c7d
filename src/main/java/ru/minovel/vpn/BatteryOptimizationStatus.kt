/*
 * Battery-optimization state built by BatteryOptimizationManager.status.
 */
package ru.minovel.vpn

data class BatteryOptimizationStatus(
    val ignoringOptimizations: Boolean,
    val manufacturer: String,
    val huaweiLike: Boolean
)
