package online.solnevel.client.ui

import androidx.compose.runtime.MutableState

import online.solnevel.client.net.User

/** Logs in with stored credentials after a successful biometric confirmation. */
internal suspend fun biometricUnlock(
    e: String,
    p: String,
    onLoggedIn: (User) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val (u, msg) = performClientLogin(e, p)
    // Busy is cleared before either callback, so it ends on success and failure alike.
    busy.value = false
    if (u != null) onLoggedIn(u) else error.value = msg
}
