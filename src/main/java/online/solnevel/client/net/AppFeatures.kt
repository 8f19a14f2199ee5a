package online.solnevel.client.net

/**
 * Серверные feature-флаги.
 */
object AppFeatures {
    /** Разрешено ли видео сервером. */
    @Volatile var serverVideo: Boolean = true

    /** Итоговый флаг видео: совпадает с серверным флагом. */
    val video: Boolean get() = serverVideo
}
