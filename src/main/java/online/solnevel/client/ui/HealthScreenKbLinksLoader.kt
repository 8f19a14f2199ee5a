/*
 * Loads KbLink items via ApiCrm.kbMine, returning an empty list on any failure.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.KbLink

class HealthScreenKbLinksLoader {
    suspend fun load(): List<KbLink> = runCatching { ApiCrm.kbMine() }.getOrDefault(emptyList())
}
