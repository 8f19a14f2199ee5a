/*
 * Wraps the open-photo state as a callback, so calling it with a photo stores that photo there.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState

internal class ChatThreadPhotoOpener(private val openPhoto: MutableState<String?>) :
    (String) -> Unit {
    override fun invoke(photo: String) { openPhoto.value = photo }
}
