/*
 * Sends the registration form to the server and turns the outcome into screen state. Trimmed text
 * fields go to Api.register. A returned client user either waits for email confirmation or is
 * passed to onLoggedIn. Any other result or error fills errorText, and busy is cleared whichever
 * way the call ends.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiException
import online.solnevel.client.net.User

suspend fun registerSubmit(
    onLoggedIn: (User) -> Unit,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
    gender: MutableState<String>,
    healthConsent: MutableState<Boolean>,
    referral: MutableState<String>,
    errorText: MutableState<String?>,
    pendingVerification: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        try {
            val resp = Api.register(
                fullName = name.value.trim(),
                email = email.value.trim(),
                phone = phone.value.trim(),
                password = password.value,
                gender = gender.value,
                healthConsent = healthConsent.value,
                referralCode = referral.value.trim(),
            )
            val user = resp.user
            // A missing user or any role other than "client" counts as a failed registration, so
            // it never reaches onLoggedIn.
            if (user == null || user.role != "client") {
                errorText.value = "Не удалось создать аккаунт клиента."
            } else if (user.email_verified_at.isNullOrBlank()) {
                // Почта ещё не подтверждена — ждём подтверждения.
                pendingVerification.value = true
            } else {
                onLoggedIn(user)
            }
        } catch (e: ApiException) {
            errorText.value = e.message ?: "Ошибка регистрации"
        } catch (e: Exception) {
            // ApiException is caught first so its server message is shown; any other exception is
            // reported as a connection problem.
            errorText.value = "Нет соединения с сервером."
        }
    } finally {
        busy.value = false
    }
}
