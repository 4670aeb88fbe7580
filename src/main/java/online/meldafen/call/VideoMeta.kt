/*
 * Holds a video's width, height and duration in milliseconds.
 */
package online.meldafen.call

internal data class VideoMeta(val width: Int, val height: Int, val durationMs: Long)
