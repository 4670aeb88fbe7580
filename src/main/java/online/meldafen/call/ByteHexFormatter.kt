/*
 * Formats one byte as two lowercase hex digits, e.g. 10 as 0a.
 */
package online.meldafen.call

internal object ByteHexFormatter : ((Byte) -> CharSequence) {
  override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
