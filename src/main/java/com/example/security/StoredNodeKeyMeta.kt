/*
 * Immutable record pairing a node id with a masked preview and a SHA-256 fingerprint string.
 */
package com.example.security

data class StoredNodeKeyMeta(val nodeId: String, val maskedPreview: String, val sha256Fingerprint: String)
