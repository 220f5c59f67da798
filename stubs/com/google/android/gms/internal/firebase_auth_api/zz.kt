// Stand-in for Firebase Auth's internal phone-verification helpers (obfuscated).
package com.google.android.gms.internal.firebase_auth_api

import android.content.Context
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks

// The app's identity sent with a verification request.
object zzaco {
    @JvmStatic fun zza(context: Context): Any? = context.packageName
}

// The callbacks registered for a phone number.
object zzads {
    @JvmStatic fun zza(phone: String, callbacks: OnVerificationStateChangedCallbacks, x: Any?) = callbacks
}

// The send-verification-code request.
class zzagd(@JvmField val phone: String, timeout: Long, b: Boolean, x: String?, tenantId: String?, token: String?, token2: String?, app: Any?)
