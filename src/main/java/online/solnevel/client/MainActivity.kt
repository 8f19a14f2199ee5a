package online.solnevel.client

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import online.solnevel.client.auth.AuthState
import online.solnevel.client.auth.Session
import online.solnevel.client.net.Api
import online.solnevel.client.ui.HTTheme

/**
 * Единственная Activity. Нужна как FragmentActivity — для androidx.biometric,
 * который требует FragmentActivity. Весь интерфейс — Compose.
 *
 * Хранит `pendingOpen` — значение extra "open" из интента. Состояние ложится
 * в Compose через `mutableStateOf`, поэтому подписчики перекомпоновываются
 * при смене значения. Использование:
 *  - `onCreate` — стартовое значение из intent.
 *  - `onNewIntent` — приход следующего интента, когда активити уже жива.
 *
 * Также:
 *  - canUseBiometrics / biometricPrompt — обёртка над BiometricPrompt.
 */
class MainActivity : FragmentActivity() {

    /**
     * An empty string, never null, means there is nothing to open.
     */
    var pendingOpen by mutableStateOf("")

    /** Повторное подтверждение отпечатком (профиль). */
    val authState = AuthState(this)

    /** Снимает блокировку приложения при выходе; в этой версии её держит только Session. */
    fun releaseAppLock() { Session.unlocked = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        pendingOpen = intent.getStringExtra("open") ?: ""
        setContent { HTTheme { AppRoot(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This activity's `intent` still holds the first intent, so the extra is read from the
        // parameter. A missing extra resets the value to "".
        pendingOpen = intent.getStringExtra("open") ?: ""
    }

    /**
     * Only BIOMETRIC_STRONG, because authentication bound to a CryptoObject requires the strong
     * class.
     */
    fun canUseBiometrics(): Boolean =
        BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Биометрия поверх крипто-объекта; по успеху отдаёт Cipher. */
    fun biometricPrompt(title: String, cipher: Cipher, onSuccess: (Cipher) -> Unit, onFail: (String) -> Unit) {
        // Callbacks run on the main thread.
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A result without a cipher is reported as a failure.
                    result.cryptoObject?.cipher?.let(onSuccess) ?: onFail("Ошибка криптообъекта")
                }
                // A single unrecognised attempt does not land here, and the prompt stays open.
                // Cancel and the negative button come as errors.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onFail(errString.toString())
                }
            },
        )
        // Negative button text is required when device credential is not an allowed authenticator.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
