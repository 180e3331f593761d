/*
 * Defines file-private identifiers for the Bluetooth mesh service: a fixed UUID and a service
 * name.
 */
package com.example.network

import java.util.UUID

private val VALHALLA_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
private val VALHALLA_SERVICE_NAME = "ValhallaOS-PQ-Mesh"
