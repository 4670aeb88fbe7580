// Stand-in for the Rust SDK's UI-crate bindings (uniffi.matrix_sdk_ui): the timeline enums the app
// names.
package uniffi.matrix_sdk_ui

enum class TimelineEventShieldStateCode {
    AUTHENTICITY_NOT_GUARANTEED, UNKNOWN_DEVICE, UNSIGNED_DEVICE, UNVERIFIED_IDENTITY, VERIFICATION_VIOLATION, MISMATCHED_SENDER, SENT_IN_CLEAR,
}

enum class TimelineReadReceiptTracking { DISABLED }
