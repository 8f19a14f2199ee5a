/*
 * Pairs a title string with a what string as a data value.
 */
package online.solnevel.client.ui

data class LockInfo(val title: String, val what: String)
