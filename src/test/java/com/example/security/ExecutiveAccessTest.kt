/*
 * The owner gate: accounts whose email does not hash to the owner's, and unverified emails, are
 * refused.
 */
package com.example.security

import org.junit.Assert.assertFalse
import org.junit.Test

class ExecutiveAccessTest {

    @Test
    fun refusesNonOwnerBlankAndUnverifiedEmails() {
        assertFalse(ExecutiveAccess.isVerifiedOwner("pilot@example.com"))
        assertFalse(ExecutiveAccess.isVerifiedOwner("  "))
        assertFalse(ExecutiveAccess.isVerifiedOwner(null))
        assertFalse(ExecutiveAccess.isVerifiedOwner("pilot@example.com", isEmailVerified = false))
    }
}
