package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import online.solnevel.client.MainActivity
import online.solnevel.client.OfferBiometricDialog
import online.solnevel.client.auth.BioStore
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiException
import online.solnevel.client.net.User
import online.solnevel.client.tryBiometricLogin

/** Пока /me решает, куда идти. */
@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Coral) }
}

/** Вход по паролю: пользователь, если это клиент, иначе сообщение. */
internal suspend fun performClientLogin(email: String, password: String): Pair<User?, String> {
    if (email.isBlank() || password.isBlank()) return null to "Введите почту и пароль"
    return try {
        val u = Api.login(email.trim(), password).user
        if (u != null && u.role == "client") u to "" else null to "Вход в кабинет только для клиентов"
    } catch (e: ApiException) {
        null to (e.message ?: "Ошибка входа")
    } catch (e: Exception) {
        null to "Нет соединения с сервером."
    }
}

@Composable
private fun Field(state: MutableState<String>, label: String, password: Boolean = false) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        shape = fieldShape, visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None)
}

@Composable
fun LoginScreen(activity: MainActivity, onLoggedIn: (User) -> Unit, allowBiometric: Boolean) {
    var mode by remember { mutableStateOf("login") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var offerFor by remember { mutableStateOf<User?>(null) }
    val scope = rememberCoroutineScope()
    val bioLogin = {
        tryBiometricLogin(activity, { e, p ->
            busy.value = true
            scope.launch { biometricUnlock(e, p, onLoggedIn, busy, error) }
        }, { msg -> if (msg.isNotEmpty()) error.value = msg })
    }
    // After an explicit logout the fingerprint is not asked for by itself.
    LaunchedEffect(Unit) { if (allowBiometric && BioStore.isEnabled(activity)) bioLogin() }

    offerFor?.let { u ->
        OfferBiometricDialog(activity, email.value.trim(), password.value, u.full_name) { offerFor = null; onLoggedIn(u) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when (mode) {
            "register" -> RegisterForm(onLoggedIn) { mode = "login" }
            "forgot" -> ForgotForm(email) { mode = "login" }
            else -> {
                Text("Вход в кабинет", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Field(email, "Почта")
                Field(password, "Пароль", password = true)
                error.value?.let { ErrorText(it) }
                PrimaryButton("Войти", true, busy.value) {
                    busy.value = true; error.value = null
                    scope.launch {
                        val (u, msg) = performClientLogin(email.value, password.value)
                        busy.value = false
                        when {
                            u == null -> error.value = msg
                            !BioStore.isEnabled(activity) && activity.canUseBiometrics() -> offerFor = u
                            else -> onLoggedIn(u)
                        }
                    }
                }
                if (BioStore.isEnabled(activity)) TextButton(onClick = { bioLogin() }) { Text("Войти по отпечатку") }
                TextButton(onClick = { error.value = null; mode = "register" }) { Text("Регистрация") }
                TextButton(onClick = { error.value = null; mode = "forgot" }) { Text("Забыли пароль?") }
            }
        }
    }
}

@Composable
private fun RegisterForm(onLoggedIn: (User) -> Unit, onBack: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("female") }
    val healthConsent = remember { mutableStateOf(false) }
    val referral = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Text("Регистрация", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    if (pending.value) {
        Text("Мы отправили письмо на ${email.value.trim()}. Подтвердите почту и войдите.")
        TextButton(onClick = onBack) { Text("Ко входу") }
        return
    }
    Field(name, "Имя и фамилия")
    Field(email, "Почта")
    Field(phone, "Телефон")
    Field(password, "Пароль", password = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("female" to "Женский", "male" to "Мужской").forEach { (code, label) ->
            FilterChip(gender.value == code, { gender.value = code }, label = { Text(label) })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(healthConsent.value, { healthConsent.value = it })
        Text("Согласен на обработку данных о здоровье", fontSize = 13.sp)
    }
    Field(referral, "Код приглашения (если есть)")
    error.value?.let { ErrorText(it) }
    PrimaryButton("Зарегистрироваться", true, busy.value) {
        busy.value = true; error.value = null
        scope.launch { registerSubmit(onLoggedIn, name, email, phone, password, gender, healthConsent, referral, error, pending, busy) }
    }
    TextButton(onClick = onBack) { Text("У меня есть аккаунт") }
}

@Composable
private fun ForgotForm(email: MutableState<String>, onBack: () -> Unit) {
    val busy = remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Text("Восстановление пароля", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    if (sent) Text("Если такая почта есть в кабинете, на неё придёт ссылка для нового пароля.")
    else {
        Field(email, "Почта")
        PrimaryButton("Отправить ссылку", email.value.isNotBlank(), busy.value) {
            busy.value = true
            scope.launch { forgotPasswordSend({ sent = true }, email, busy) }
        }
    }
    TextButton(onClick = onBack) { Text("Ко входу") }
}
