/*
 * Lifecycle states of the monitor, with FAILED kept apart from IDLE.
 */
package photo.tsuyopon.pontoambient

enum class MonitorState {
    IDLE,
    STARTING,
    MONITORING,
    FAILED
}
