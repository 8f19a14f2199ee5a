package online.solnevel.client

import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/** The app under Robolectric (robolectric.properties). On a device androidx.startup initialises
 *  WorkManager before Application.onCreate; Robolectric installs no content providers, so the
 *  test app does it before App's own onCreate runs. */
class TestApp : App() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build(),
        )
        super.onCreate()
    }
}
