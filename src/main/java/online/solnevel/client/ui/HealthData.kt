/*
 * Bundles health-related lists and medical records into one immutable value whose fields default
 * to empty lists or a new MedRecords.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.Conclusion
import online.solnevel.client.net.ControlTask
import online.solnevel.client.net.KbLink
import online.solnevel.client.net.LabPanel
import online.solnevel.client.net.MedRecords
import online.solnevel.client.net.Prescription
import online.solnevel.client.net.ServiceProvider

/**
 * As a data class, it is updated with copy(), which changes one field while the others keep their
 * values.
 */
internal data class HealthData(
    val tasks: List<ControlTask> = emptyList(),
    val conclusions: List<Conclusion> = emptyList(),
    val drugs: List<Prescription> = emptyList(),
    val panels: List<LabPanel> = emptyList(),
    val kb: List<KbLink> = emptyList(),
    val providers: List<ServiceProvider> = emptyList(),
    val records: MedRecords = MedRecords(),
)
