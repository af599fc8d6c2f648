@file:JvmName("HelperKt")

package com.example.ins_tracer_cell_client.helper

import java.util.UUID

/**
 * The service and characteristic that writeCMD writes commands to.
 */
internal val serviceUUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")

internal val characteristicUUID = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")
