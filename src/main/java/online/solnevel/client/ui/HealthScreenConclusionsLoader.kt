/*
 * Fetches conclusions from ApiCrm, turning any thrown failure into an empty list.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.Conclusion

class HealthScreenConclusionsLoader {
    suspend fun load(): List<Conclusion> = runCatching { ApiCrm.conclusions() }.getOrDefault(emptyList())
}
