// Stand-in for the Rust SDK's base-crate bindings (uniffi.matrix_sdk_base): a room's encryption state.
package uniffi.matrix_sdk_base

enum class EncryptionState { ENCRYPTED, NOT_ENCRYPTED, UNKNOWN }
