package photo.tsuyopon.pontoambient

/**
 * Declaration order fixes each constant's ordinal.
 */
enum class InputSourceMode {
    VOICE_PERFORMANCE,
    UNPROCESSED,
    VOICE_RECOGNITION
}
