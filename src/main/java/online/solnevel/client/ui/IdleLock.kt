package online.solnevel.client.ui

/** Блокировка по бездействию: в этой версии ничто её не запускает, выход лишь гасит её. */
object IdleLock {
    @Volatile var running = false
    fun stop() { running = false }
}

/** Вопрос «вы ещё здесь?» перед блокировкой по бездействию. */
object IdlePrompt {
    @Volatile var shown = false
    fun clear() { shown = false }
}
