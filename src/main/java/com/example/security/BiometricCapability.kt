/*
 * Three-way answer from checkCapability about whether a prompt can run.
 */
package com.example.security

enum class BiometricCapability {
    AVAILABLE,
    NONE_ENROLLED,
    UNAVAILABLE
}
