/*
 * Loads prescriptions for the user given at construction; a thrown error becomes an empty list,
 * indistinguishable from having none.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.Prescription
import online.solnevel.client.net.User

class HealthScreenPrescriptionsLoader(private val user: User) {
    suspend fun load(): List<Prescription> = runCatching { ApiCrm.prescriptions(user.id) }.getOrDefault(emptyList())
}
