/*
 * Camera cleanup for a DisposableEffect: it unbinds all use cases from the shared provider, then
 * shuts down the executor.
 */
package online.solnevel.client.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference

/** Внутренний тип для безопасного unbind в onDispose. */
internal class CameraPreviewDisposable(
    private val executor: ExecutorService,
    private val provider: AtomicReference<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        // The provider may still be null. runCatching swallows unbind errors, so the executor
        // shutdown below still runs.
        runCatching { provider.get()?.unbindAll() }
        executor.shutdown()
    }
}
