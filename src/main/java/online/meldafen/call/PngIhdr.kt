/*
 * Holds a PNG image header's dimensions, bit depth and color type.
 */
package online.meldafen.call

internal class PngIhdr(
    val width: Long,
    val height: Long,
    val bitDepth: Int,
    val colorType: Int,
)
