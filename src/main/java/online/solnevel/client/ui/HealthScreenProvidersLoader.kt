/*
 * Loads ServiceProvider entries from ApiCrm; any exception is swallowed and an empty list
 * returned.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ServiceProvider

class HealthScreenProvidersLoader {
    suspend fun load(): List<ServiceProvider> = runCatching { ApiCrm.providers() }.getOrDefault(emptyList())
}
