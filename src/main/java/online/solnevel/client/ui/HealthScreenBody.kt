/*
 * Renders the health screen body from state holders and callbacks supplied by its caller,
 * branching on the loading flag. Since loading.value is read during composition, any change to it
 * recomposes this body and swaps the branch. All other state and actions go straight through to
 * HealthScreenContent.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.KbArticle
import online.solnevel.client.net.LabResult
import online.solnevel.client.net.User

// Shows the skeleton list while data is loading, otherwise the faded-in
// screen content with every state and action the screen passes down.
internal class HealthScreenBody(
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val user: User,
    private val refreshing: MutableState<Boolean>,
    private val data: MutableState<HealthData>,
    private val onOpenIntake: () -> Unit,
    private val onOpenCycle: () -> Unit,
    private val onOpenPhotos: () -> Unit,
    private val showBooking: Boolean,
    private val onOpenBooking: () -> Unit,
    private val dynamicsFor: MutableState<LabResult?>,
    private val article: MutableState<KbArticle?>
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Returning early keeps HealthScreenContent out of composition entirely while loading is
        // true.
        if (loading.value) {
            SkeletonList(modifier = Modifier.padding(pad))
            return
        }
        FadeInContent(
            modifier = Modifier.fillMaxSize()
        ) {
            // Arguments are positional, so their order must match HealthScreenContent's
            // parameters; pad is applied inside the content, not on the fade wrapper.
            HealthScreenContent(
                scope, user, pad, refreshing, data,
                onOpenIntake, onOpenCycle, onOpenPhotos,
                showBooking, onOpenBooking, dynamicsFor, article
            )
        }
    }
}
