// Stand-in for Google Play services' SMS User Consent API (play-services-auth-api-phone). Starting
// consent succeeds when Play services are on the device; the SMS_RETRIEVED broadcast that follows is
// the device's part, sent by a run or a test.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task

object SmsRetriever {
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

    @JvmStatic
    fun getClient(context: Context) = SmsRetrieverClient(context.applicationContext)
}

class SmsRetrieverClient internal constructor(private val context: Context) {
    fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void?> {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        return Task(
            if (status == ConnectionResult.SUCCESS) Result.success(null)
            else Result.failure(IllegalStateException("Google Play services unavailable ($status)"))
        )
    }
}
