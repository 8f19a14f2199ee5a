/*
 * Fetches control tasks from ApiCrm, returning an empty list if the call throws.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ControlTask

internal suspend fun healthScreenControlTasks(): List<ControlTask> =
    runCatching { ApiCrm.controlTasks() }.getOrElse { emptyList() }
