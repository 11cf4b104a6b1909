/*
 * Immutable holder of byte-array frames, a pending array, a flag and a count.
 */
package com.priretia.app

/**
 * Generated equals and hashCode compare the ByteArray fields by reference, not by their contents.
 */
internal data class RfidFrameBatch(
    val frames: List<ByteArray>,
    val pending: ByteArray,
    val closed: Boolean,
    val bytesRead: Int
)
