// Stand-in for the device's fingerprint sensor under Robolectric: a shadow of the platform's
// BiometricPrompt that keeps the crypto object of the pending prompt and, when the test touches
// the sensor, hands it back as the device does after a recognised finger.
package online.solnevel.client.stub

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = 28, isInAndroidSdk = false)
class FingerprintSensor {
    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
                               callback: BiometricPrompt.AuthenticationCallback) {
        pending = { executor.execute { callback.onAuthenticationSucceeded(result(crypto)) } }
    }

    companion object {
        @Volatile var pending: (() -> Unit)? = null

        /** The device has a strong fingerprint enrolled. */
        fun enrol(bm: BiometricManager) = Shadow.extract<ShadowBiometricManager>(bm).run {
            pending = null
            setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }

        /** A recognised finger on the pending prompt. */
        fun touch() { pending!!.also { pending = null }.invoke() }

        private fun result(crypto: BiometricPrompt.CryptoObject): BiometricPrompt.AuthenticationResult =
            ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricManager.Authenticators.BIOMETRIC_STRONG))
    }
}
