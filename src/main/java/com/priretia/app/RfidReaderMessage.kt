/*
 * Closed set of four message variants, so a when that covers all of them needs no else branch.
 */
package com.priretia.app

internal sealed class RfidReaderMessage {
    data class Inventory(
        val epc: String,
        val rssi: Double,
        val antenna: Int,
        val pc: Int
    ) : RfidReaderMessage()

    data class Raw(val command: Int, val dataHex: String) : RfidReaderMessage()
    data class Status(val code: Int, val meaning: String) : RfidReaderMessage()
    /**
     * A single shared instance that carries no data.
     */
    object Invalid : RfidReaderMessage()
}
