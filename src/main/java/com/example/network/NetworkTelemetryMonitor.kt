/*
 * Declares only one private integer constant, visible within this file alone.
 */
package com.example.network

private const val TRANSPORT_SATELLITE_CONST = 10
