package ru.minovel.vpn

/**
 * State for the public recovery policy. It remembers enough to avoid
 * immediate repeated escalations or same-candidate loops.
 */
data class PublicAutoRecoveryState(
    /** Keys of the candidates already attempted. */
    val attemptedKeys: Set<String>,

    /** Most recent public failure label that recovery tried to honor. */
    val lastFailureKey: String?,

    /** Last concrete failure used as the target for candidate recovery. */
    val lastRecoveryTargetKey: String?,

    /** DPI level before the most recent escalation, or null if no escalation has happened. */
    val lastProfileEscalationFrom: String?,

    /** DPI level selected by the most recent escalation, or null if no escalation has happened. */
    val lastProfileEscalationTo: String?,

    /** When the last recovery attempt was made. */
    val lastAttemptAt: Long,
)
