package online.meldafen.call

/** The error's class and message, for logs and rejections. */
internal fun MatrixRustNative.errDetail(t: Throwable): String =
  t.message?.takeIf { it.isNotBlank() }?.let { "${t.javaClass.simpleName}: $it" } ?: t.javaClass.simpleName
