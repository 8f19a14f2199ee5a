/*
 * Loads LabPanel items for the held user's id, yielding an empty list if the call throws.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.LabPanel
import online.solnevel.client.net.User

class HealthScreenLabPanelsLoader(private val user: User) {
    suspend fun load(): List<LabPanel> = runCatching { ApiCrm.labPanels(user.id) }.getOrDefault(emptyList())
}
