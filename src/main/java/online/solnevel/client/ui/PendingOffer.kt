package online.solnevel.client.ui

import online.solnevel.client.net.CheckoutInfo

/** A chosen tariff and term together with its checkout info. */
internal data class PendingOffer(val tariffId: Int, val months: Int, val info: CheckoutInfo)
