/*
 * Holds the single activity and the Compose shell of the app. AppRoot asks Api.me whether a client
 * session exists and switches between loading, login and the main scaffold. MainScaffold polls the
 * badge counters, sends the user to a section named by the "open" intent extra through
 * pendingOpen, and lists every navigation route. The biometric helpers wrap BiometricPrompt around
 * a Cipher from BioStore: one stores email and password after a confirmed fingerprint, the other
 * decrypts them to log in. All UI runs on the main thread, and the prompt callbacks are sent there
 * too.
 */
package online.solnevel.client

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import javax.crypto.Cipher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.client.auth.AuthState
import online.solnevel.client.auth.BioStore
import online.solnevel.client.auth.Session
import online.solnevel.client.net.Api
import online.solnevel.client.net.AppFeatures
import online.solnevel.client.net.User
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.IntakeScreen
import online.solnevel.client.ui.LoadingScreen
import online.solnevel.client.ui.LockedSection
import online.solnevel.client.ui.LoginScreen
import online.solnevel.client.ui.OnboardingDialog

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
     * An empty string means no section is waiting. MainScaffold sets this back to "" after acting
     * on it, so a later intent with the same value still counts as a change.
     */
    var pendingOpen by mutableStateOf("")

    /** Повторное подтверждение отпечатком (профиль). */
    val authState = AuthState(this)

    /** Снимает блокировку приложения при выходе; в этой версии её держит только Session. */
    fun releaseAppLock() { Session.unlocked = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Api is set up before setContent because AppRoot calls Api.me as soon as it is composed.
        Api.init(this)
        pendingOpen = intent.getStringExtra("open") ?: ""
        setContent { HTTheme { AppRoot(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the "open" value is taken from a new intent; writing it wakes the LaunchedEffect in
        // MainScaffold that is keyed on pendingOpen.
        pendingOpen = intent.getStringExtra("open") ?: ""
    }

    /**
     * Only BIOMETRIC_STRONG counts, because the prompt below is bound to a CryptoObject. Any other
     * status, such as no hardware or no enrolled fingerprint, gives false.
     */
    fun canUseBiometrics(): Boolean =
        BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Биометрия поверх крипто-объекта; по успеху отдаёт Cipher. */
    fun biometricPrompt(title: String, cipher: Cipher, onSuccess: (Cipher) -> Unit, onFail: (String) -> Unit) {
        // Only success and error are handled. A finger that does not match calls neither callback,
        // and the prompt stays open until one of these two ends it.
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // If success returns no cipher, it is reported through onFail with a fixed
                    // message.
                    result.cryptoObject?.cipher?.let(onSuccess) ?: onFail("Ошибка криптообъекта")
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Pressing the "Отмена" button also arrives here as an error, so cancelling
                    // reaches onFail with the system's text.
                    onFail(errString.toString())
                }
            },
        )
        // A negative button is required when device credentials are not among the allowed
        // authenticators.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        // The cipher is unlocked only by this authentication, and the onSuccess callback receives
        // it.
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}

// ─── Корень: проверка сессии → вход или основное приложение ──────────────────

@Composable
fun AppRoot(activity: MainActivity) {
    // Stays Loading until the /me check below finishes.
    var stage by remember { mutableStateOf<Stage>(Stage.Loading) }
    // Защёлка экрана входа: взводится при выходе, сбрасывается при успешном входе.
    var loginLocked by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        stage = try {
            val r = Api.me()   // клиент с активной сессией — в приложение, иначе — на вход
            // Only an authenticated user whose role is "client" goes to Main. For example, an
            // authenticated user with the role "admin", or any network or parse exception, leads
            // to Login.
            if (r.authenticated && r.user?.role == "client") Stage.Main(r.user) else Stage.Login
        } catch (e: Exception) { Stage.Login }
    }

    when (val s = stage) {
        Stage.Loading -> LoadingScreen()
        // LoginScreen receives false right after a logout and true on a cold start. A successful
        // login clears the latch.
        Stage.Login -> LoginScreen(
            activity,
            { user -> loginLocked = false; stage = Stage.Main(user) },
            !loginLocked,
        )
        is Stage.Main -> {
            // серверный флаг видео из ответа /me
            AppFeatures.serverVideo = s.user.features.video
            // The logout order matters: the server logout is best effort and its failures are
            // ignored, the local session is always cleared, then the latch is set before the stage
            // switches to Login.
            MainScaffold(activity, s.user, onLogout = {
                scope.launch {
                    try { Api.logout() } catch (e: Exception) { }
                    Api.clearSession()
                    loginLocked = true
                    stage = Stage.Login
                }
            })
        }
    }
}

// ─── Главный каркас: нижнее меню + навигация по разделам ─────────────

@Composable
fun MainScaffold(activity: MainActivity, user: User, onLogout: () -> Unit) {
    val nav = rememberNavController()

    var unreadChat by remember { mutableStateOf(0) }
    // Kept as a MutableState object rather than a delegated var, so DashboardScreen and
    // NotificationsRoute get the same holder.
    val unreadNotifs = remember { mutableStateOf(0) }
    var showOnboarding by remember { mutableStateOf(false) }

    // Разрешение на уведомления (Android 13+); результат не используется.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted -> }

    // Запрос разрешения на уведомления и проверка, нужен ли онбординг. Ошибка — просто не показываем.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS exists only from API 33. It is asked for each time MainScaffold
        // enters composition.
        if (Build.VERSION.SDK_INT >= 33)
            notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        // If the check fails, showOnboarding stays false and the dialog is not shown.
        try { showOnboarding = Api.onboardingNeeded() } catch (e: Throwable) { }
    }

    // Счётчики бейджей: раз в 20с опрашиваем непрочитанные диалоги (чат) и уведомления (колокольчик).
    LaunchedEffect(Unit) {
        // This loop lives as long as MainScaffold is composed and is cancelled when it leaves, for
        // example on logout. If a request fails, both badges keep their last values until the next
        // round.
        while (true) {
            try {
                unreadChat = Api.unreadCount().toInt()
                // The notification badge counts the items in the list whose is_read is false.
                unreadNotifs.value = Api.notifications().count { !it.is_read }
            } catch (e: Throwable) { }
            delay(20_000)
        }
    }

    val hasAccess = user.has_access

    if (showOnboarding) OnboardingDialog { showOnboarding = false }

    // Цель перехода из MainActivity.pendingOpen: открываем нужный раздел и сбрасываем,
    // чтобы не сработало повторно.
    LaunchedEffect(activity.pendingOpen) {
        // Reads the current value instead of relying on the effect key, then ignores blank values.
        val open = activity.pendingOpen; if (open.isBlank()) return@LaunchedEffect
        // Cleared before navigating, so the effect runs again with "" and returns early, and the
        // same target cannot fire twice.
        activity.pendingOpen = ""
        // The format is "thread:<id>:<title>". Without access, the user is sent to the chat list
        // instead of a thread.
        if (!hasAccess && open.startsWith("thread:")) {
            nav.navigate("chat") { popUpTo("dashboard"); launchSingleTop = true }   // без доступа тред не открываем
        } else if (open.startsWith("thread:")) {
            // The limit of 3 keeps colons inside the title. For example, "thread:42:Support:
            // billing" gives tid 42 and the route "thread/42?name=Support%3A%20billing".
            // "thread:abc" has no numeric id and falls back to chat.
            val parts = open.split(":", limit = 3)
            val tid = parts.getOrNull(1)?.toIntOrNull()
            val title = parts.getOrNull(2) ?: ""
            if (tid != null) nav.navigate("thread/$tid?name=${Uri.encode(title)}") else nav.navigate("chat") {
                popUpTo("dashboard"); launchSingleTop = true
            }
        } else if (open == "chat") {
            // popUpTo("dashboard") removes everything above the dashboard, and launchSingleTop
            // stops a second copy of the section from being pushed.
            nav.navigate("chat") { popUpTo("dashboard"); launchSingleTop = true }
        } else if (open == "appointments") {
            nav.navigate("appointments") { popUpTo("dashboard"); launchSingleTop = true }
        } else if (open == "subscription") {
            nav.navigate("subscription") { popUpTo("dashboard"); launchSingleTop = true }
        } else if (open == "health") {
            nav.navigate("health") { popUpTo("dashboard"); launchSingleTop = true }
        } else if (open == "booking") {
            nav.navigate("booking") { popUpTo("dashboard"); launchSingleTop = true }
        } else {
            // всё остальное — на уведомления
            nav.navigate("notifications")
        }
    }

    // 4 раздела нижнего меню.
    val tabs = listOf(
        Tab("dashboard","Главная",   @Composable { Icon(Icons.Default.Home, null) }),
        Tab("plans",    "Назначения",@Composable { Icon(Icons.AutoMirrored.Filled.ListAlt, null) }),
        Tab("appointments","Записи", @Composable { Icon(Icons.Default.CalendarMonth, null) }),
        Tab("chat",     "Чат",       @Composable { BadgedBox(badge = { if (unreadChat > 0) Badge { Text("$unreadChat") } }) { Icon(Icons.Default.Chat, null) } }),
    )
    val backStack by nav.currentBackStackEntryAsState()
    // Used for both the tab highlight and hiding the bar. For parameterized destinations this is
    // the pattern, such as "thread/{id}?name={name}", which still starts with "thread/".
    val current = backStack?.destination?.route
    // Users without self_booking are sent to the chat list instead of the booking screen.
    val goBooking = { if (user.self_booking) nav.navigate("booking") else nav.navigate("chat"){ popUpTo("dashboard"); launchSingleTop = true } }
    val goSub = { nav.navigate("subscription") }
    val back: () -> Unit = { nav.popBackStack() }

    Scaffold(
        bottomBar = {
            // в открытом диалоге нижнее меню скрыто
            if (current?.startsWith("thread/") != true) NavigationBar {
                tabs.forEach { t ->
                    NavigationBarItem(
                        selected = current == t.route,
                        onClick = { nav.navigate(t.route) { popUpTo("dashboard"); launchSingleTop = true } },
                        icon = t.icon,
                        label = { Text(t.label) },
                    )
                }
            }
        }
    ) { padding ->
        NavHost(nav, startDestination = "dashboard", modifier = Modifier.padding(padding)) {
            // The dashboard and the notifications route share unreadNotifs, so changes made there
            // appear in the badge state without waiting for the 20-second poll.
            composable("dashboard")     { DashboardScreen(nav, user, goBooking, unreadNotifs) }
            composable("plans")         { PlansGate(hasAccess, goSub, nav, goBooking) }
            composable("gym-dates")     { GymDatesGate(hasAccess, back, goSub) }
            composable("food-diary")    { FoodDiaryGate(hasAccess, back, goSub) }
            composable("steps")         { StepsGate(hasAccess, back, goSub) }
            composable("health")        { HealthShellScreen(hasAccess, back, goSub, user, nav, goBooking) }
            composable("intake")        { IntakeScreen(back) }
            composable("workouts")      { WorkoutsScreen(hasAccess, back, goSub) }
            composable("cycle")         { CycleScreen(hasAccess, back, goSub) }
            composable("photos")        { ProgressPhotosScreen(hasAccess, back, goSub) }
            composable("booking")       { BookingRoute(hasAccess, back, goSub, nav) }
            // Routes with `{id}` or query arguments receive the back stack entry and read their
            // arguments from it.
            composable("workout/{id}")  { e -> WorkoutSessionRoute(e, nav) }
            composable("appointments")  { AppointmentsRoute(hasAccess, goSub, goBooking) }
            composable("chat")          { ChatRoute(hasAccess, goSub, nav) }
            composable("group/{id}?title={title}") { e -> GroupChatRoute(e, nav) }
            composable("thread/{id}?name={name}") { e -> ChatThreadRoute(e, nav) }
            composable("notifications") { NotificationsRoute(unreadNotifs) }
            composable("profile")       { ProfileRoute(activity, user, onLogout, nav) }
            composable("legal")         { LegalRoute(nav) }
            composable("subscription")  { SubscriptionRoute(nav) }
        }
    }
}

// Гейт раздела: есть доступ — рисуем содержимое, иначе — заглушка LockedSection.
@Composable
internal fun Gate(
    title: String,
    hasAccess: Boolean,
    back: (() -> Unit)?,
    openSub: () -> Unit,
    content: @Composable () -> Unit
) {
    // Access is checked on every recomposition, using the has_access value from the User passed
    // in.
    if (hasAccess) content() else LockedSection(title, back, openSub)
}

// ═══════════════════════════════════════════════════════════════════════════
// helpers
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun OfferBiometricDialog(
    activity: MainActivity, email: String, password: String, hintName: String = "", onDone: () -> Unit
) {
    // Every path ends in onDone: dismissing, "Не сейчас", a prompt error, an exception while
    // building the cipher, or a successful save.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                try {
                    // A new encrypting cipher is created on each press. The email, password and
                    // hintName are saved only with the cipher that the fingerprint unlocked.
                    activity.biometricPrompt("Подтвердите отпечаток", BioStore.encryptCipher(), { c ->
                        BioStore.save(activity, c, email, password, hintName); onDone()
                    }, { onDone() })
                } catch (e: Exception) { onDone() }
            }) { Text("Подключить") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Не сейчас") } },
        title = { Text("Использовать отпечаток?") },
        text = { Text("Подключить вход по отпечатку? Сохранённый вход можно удалить или изменить в Настройках.") },
    )
}

/**
 * Returns no value. The result arrives through exactly one of onCreds or onFail, often after the
 * prompt is closed.
 */
fun tryBiometricLogin(
    activity: MainActivity,
    onCreds: (String, String) -> Unit, onFail: (String) -> Unit
) {
    // If biometric login is off or strong biometrics are unavailable, failure is reported with an
    // empty message, unlike the paths below, which give text.
    if (!BioStore.isEnabled(activity) || !activity.canUseBiometrics()) { onFail(""); return }
    val cipher = try { BioStore.decryptCipher(activity) }
                 catch (e: KeyPermanentlyInvalidatedException) {
                     // This exception means the key can no longer be used, for example after
                     // fingerprint enrollment changes. The stored data is cleared, so the user
                     // must log in with a password and turn fingerprint login on again.
                     BioStore.clear(activity)
                     onFail("Отпечатки на устройстве изменились — войдите по паролю и включите вход по отпечатку заново."); return
                 }
                 catch (e: Exception) { onFail(""); return }
    // Prompt errors and cancellation go straight to onFail. A successful prompt decrypts the
    // stored credentials with the unlocked cipher, and a null result becomes a message.
    activity.biometricPrompt("Вход по отпечатку", cipher, { c ->
        val creds = BioStore.read(activity, c)
        if (creds != null) onCreds(creds.first, creds.second) else onFail("Не удалось расшифровать данные входа.")
    }, onFail)
}
