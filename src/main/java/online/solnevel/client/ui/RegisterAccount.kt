/*
 * Registers a client account from the trimmed form fields, with the password sent as typed. It
 * then logs the user in, marks verification as pending, or sets an error.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState

import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiException
import online.solnevel.client.net.User

private suspend fun registerAccount(
    onLoggedIn: (User) -> Unit,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
    gender: MutableState<String>,
    healthConsent: MutableState<Boolean>,
    referral: MutableState<String>,
    error: MutableState<String?>,
    pendingVerification: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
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
        when {
            // Only a client with a non-blank email_verified_at logs in at once. A client whose
            // value is null or blank falls through to the pending branch.
            user != null && user.role == "client" && !user.email_verified_at.isNullOrBlank() ->
                onLoggedIn(user)
            user != null && user.role == "client" -> pendingVerification.value = true
            else -> error.value = "Не удалось создать аккаунт клиента."
        }
    } catch (e: ApiException) {
        // Shows the ApiException's own message, or a fixed fallback when it has none.
        error.value = e.message ?: "Ошибка регистрации"
    } catch (e: Exception) {
        // Every other exception, not just network ones, is reported as having no connection.
        error.value = "Нет соединения с сервером."
    } finally {
        // Runs after success and failure alike, so busy never stays set.
        busy.value = false
    }
}
