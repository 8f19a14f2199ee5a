package online.solnevel.client.auth

import android.util.Base64
import online.solnevel.client.MainActivity

/** Повторное подтверждение отпечатком из профиля. */
class AuthState(private val activity: MainActivity) {
    /** Confirms the fingerprint again; gives a token of the confirmation, or null. */
    fun beginReconnect(done: (String?) -> Unit) {
        if (!BioStore.isEnabled(activity) || !activity.canUseBiometrics()) { done(null); return }
        val cipher = try { BioStore.decryptCipher(activity) } catch (e: Exception) { done(null); return }
        activity.biometricPrompt("Подтвердите отпечаток", cipher, { c ->
            done(if (BioStore.read(activity, c) != null) Base64.encodeToString(c.iv, Base64.NO_WRAP) else null)
        }, { done(null) })
    }

    /** Confirms the fingerprint again and reports whether biometric unlock stands. */
    fun openReauth(done: (Boolean) -> Unit) {
        beginReconnect { tok ->
            if (tok != null) { BioStore.saveToken(activity, tok); Session.unlocked = true }
            done(Session.hasBiometricUnlock(activity))
        }
    }
}
