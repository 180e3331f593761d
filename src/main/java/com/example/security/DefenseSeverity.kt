/*
 * Four ordered levels, from CLEAN through INFO and WARNING to CRITICAL.
 */
package com.example.security

enum class DefenseSeverity {
    CLEAN, INFO, WARNING, CRITICAL
}
