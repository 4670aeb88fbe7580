/*
 * Defines the error raised when a stored secure-store item is unreadable, carrying its key,
 * keychain and cause in the message.
 */
package expo.modules.securestore

import expo.modules.kotlin.exception.CodedException

class CorruptItemException(
  message: String?,
  key: String,
  keychain: String,
  cause: Throwable? = null,
) : CodedException(
  /* code = */ "ERR_SECURESTORE_CORRUPT_ITEM",
  /* message = */ "The stored item for key '$key' under keychain '$keychain' is corrupt. Caused by: ${message ?: "unknown"}",
  /* cause = */ cause,
)
