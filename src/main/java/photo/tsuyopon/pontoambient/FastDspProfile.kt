/*
 * Thresholds and a vote count that FastVoiceActivityDetector reads through sensitivity.profile.
 */
package photo.tsuyopon.pontoambient

data class FastDspProfile(
    val minimumSnr: Float,
    val minimumBandRatio: Float,
    val minimumPeriodicity: Float,
    val requiredVotes: Int
)
