/*
 * Three sensitivity levels, each mapped to a fixed FastDspProfile.
 */
package photo.tsuyopon.pontoambient

enum class VoiceSensitivity {
    LOW,
    MEDIUM,
    HIGH;

    /**
     * A new profile is built on each read. From LOW to HIGH every argument decreases: the first
     * goes 9, 6, 4 and the last goes 4, 3, 2.
     */
    val profile: FastDspProfile
        get() = when (this) {
            LOW -> FastDspProfile(
                9f,
                0.55f,
                0.34f,
                4
            )
            MEDIUM -> FastDspProfile(
                6f,
                0.48f,
                0.24f,
                3
            )
            HIGH -> FastDspProfile(
                4f,
                0.42f,
                0.18f,
                2
            )
        }
}
