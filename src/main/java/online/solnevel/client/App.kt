/*
 * Prepares the process before any screen appears. It sets up Api, hands Api.http to Coil so image
 * requests share that client, and registers two notification channels. It then schedules
 * NotifWorker twice: as a named periodic job every 15 minutes and as one immediate run, both
 * waiting for a connected network. Api.init is called from both the image-loader factory and
 * onCreate, so either path may be the first to reach Api.
 */
package online.solnevel.client

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import coil.ImageLoader
import coil.ImageLoaderFactory
import java.util.concurrent.TimeUnit
import online.solnevel.client.net.Api
import online.solnevel.client.work.NotifWorker

/** Точка входа процесса. Тут: каналы уведомлений и фоновый опрос уведомлений
 *  (WorkManager). Сетевой слой (Api) — singleton.
 *  Также даёт Coil общий OkHttp-клиент из Api, чтобы запросы картинок
 *  шли через тот же клиент. */
open class App : Application(), ImageLoaderFactory {

    /**
     * Coil calls this to build its loader. Api.init runs first here too, so Api.http is set up no
     * matter which entry point touches Api first.
     */
    override fun newImageLoader(): ImageLoader {
        Api.init(this)
        return ImageLoader.Builder(this)
            .okHttpClient(Api.http)
            .crossfade(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        Api.init(this)
        // Both channels are created on every start. Notifications must be posted with the same IDs
        // to land in these channels.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Уведомления кабинета", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Сообщения чата и уведомления сервиса" },
        )
        // Тихий канал для постоянного счётчика шагов в шторке.
        nm.createNotificationChannel(
            NotificationChannel(STEPS_CHANNEL_ID, "Подсчёт шагов", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Постоянное уведомление, пока включён фоновый подсчёт шагов" },
        )
        // This one network constraint is shared by the periodic request and the one-off request.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // The unique name and the UPDATE policy mean repeated launches change the existing
        // periodic job instead of adding a second one. Fifteen minutes is the shortest period
        // WorkManager allows.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "ht-notif-poll", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<NotifWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build(),
        )
        // Runs a poll right away instead of waiting for the first periodic slot. This request has
        // no unique name, so each process start enqueues a new one.
        WorkManager.getInstance(this).enqueue(
            OneTimeWorkRequestBuilder<NotifWorker>().setConstraints(constraints).build(),
        )
    }

    companion object {
        const val CHANNEL_ID = "ht_main"
        const val STEPS_CHANNEL_ID = "ht_steps"
    }
}
