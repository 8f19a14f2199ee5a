package online.solnevel.client.auth

import online.solnevel.client.MainActivity

/** Локальное состояние входа в этом процессе: разблокирован ли он отпечатком. */
object Session {
    @Volatile var unlocked = false

    fun clear() { unlocked = false }

    /** PIN for biometric unlock is the stored fingerprint login on a device that can read it. */
    fun hasBiometricUnlock(activity: MainActivity): Boolean =
        BioStore.isEnabled(activity) && activity.canUseBiometrics()
}
