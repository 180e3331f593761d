/*
 * The error paths the data jobs rest on: another user's id, a signed-out account, text outside the
 * limits, an update of a missing document and a stored document the model cannot read. Each one
 * fails (a Result.failure, or a failed flow) and leaves handleFirestoreError's JSON report.
 */
package com.example.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ValhallaRepositoryErrorsTest {
    private val auth = FirebaseAuth.getInstance()
    private val repository = ValhallaRepository()
    private lateinit var uid: String

    /**
     * Each test starts from an empty store with a fresh sign-in. The email is set before signIn so
     * the account carries it.
     */
    @Before
    fun signIn() {
        FirebaseFirestore.getInstance().reset()
        auth.accountEmail = "pilot@example.com"
        uid = auth.signIn().uid
    }

    @After
    fun signOut() = auth.signOut()

    @Test
    fun anotherUsersIdIsRefused() = runBlocking {
        // The uid passed is not the signed-in one, so the call must fail before writing.
        val result = repository.createVaultNote("someone-else", "Title", "", NoteTag.RUNBOOK)
        assertTrue(result.exceptionOrNull() is IllegalStateException)
        assertReport("create", "users/someone-else/vaultNotes", "Signed-in user changed; refusing cross-user operation.")
        // The report's authInfo names the signed-in uid, not the id the call asked for.
        assertEquals(uid, lastReport().getJSONObject("authInfo").getString("userId"))
        // The observe flow is refused too, with the failure surfacing when the flow is first
        // collected.
        assertTrue(runCatching { repository.observeVaultNotes("someone-else").first() }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun aSignedOutUserIsRefused() = runBlocking {
        auth.signOut()
        // The uid is still the one from set-up, so only the signed-out state causes the failure.
        assertTrue(repository.addOdinMessage(uid, "user", "hello").isFailure)
        assertReport("create", "users/$uid/odinMessages", "User must be signed in with Google before accessing Firestore.")
        // With nobody signed in, the report's authInfo has no userId key at all.
        assertFalse(lastReport().getJSONObject("authInfo").has("userId"))
    }

    @Test
    fun titlesAndUrlsOutsideTheLimitsAreRefused() = runBlocking {
        // A title of only spaces fails the 1-to-120 rule, so blank text counts as empty.
        assertTrue(repository.createVaultNote(uid, "   ", "body", NoteTag.RUNBOOK).isFailure)
        assertReport("create", "users/$uid/vaultNotes", "Title must be between 1 and 120 characters.")
        // 121 characters, one over the limit.
        assertTrue(repository.createVaultNote(uid, "x".repeat(121), "body", NoteTag.RUNBOOK).isFailure)
        assertTrue(repository.addRadioStation(uid, "Plain", "Lo-fi", "http://stream.example.com/").isFailure)
        assertReport("create", "users/$uid/radioStations", "Stream URL must start with https:// and be under 300 characters.")
        // 61 characters, one over the label limit of 60.
        assertTrue(repository.addEdgeEndpoint(uid, "x".repeat(61), "https://relay.example.com/").isFailure)
        assertReport("create", "users/$uid/edgeEndpoints", "Endpoint label must be 1 to 60 characters.")
        // None of the refused calls left a note behind.
        assertEquals(emptyList<VaultNote>(), repository.observeVaultNotes(uid).first())
    }

    @Test
    fun updatingAMissingDocumentFails() = runBlocking {
        val result = repository.updateVaultNote(uid, "gone", "Title", "", NoteTag.RUNBOOK, isPinned = false, isLocked = false)
        assertTrue(result.exceptionOrNull() is FirebaseFirestoreException)
        // The report path names the missing document itself, not only its collection.
        assertReport("update", "users/$uid/vaultNotes/gone", "NOT_FOUND: No document to update: users/$uid/vaultNotes/gone")
    }

    @Test
    fun anUnreadableDocumentFailsTheStreamWithAListReport() = runBlocking {
        // dagNodeCount is stored as a string, so mapping the document into the model fails.
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("zkTraces").document("bad")
            .set(mapOf("dagNodeCount" to "many"))
        val error = runCatching { repository.observeZkTraces(uid).first() }.exceptionOrNull()
        assertTrue(error!!.message!!.startsWith("Could not deserialize"))
        // A read failure is reported as a "list" operation on the collection path.
        assertEquals("list", lastReport().getString("operationType"))
        assertEquals("users/$uid/zkTraces", lastReport().getString("path"))
    }

    private fun assertReport(operationType: String, path: String, error: String) {
        val report = lastReport()
        // Compares the three fields as one list, so a failure shows all of them together.
        assertEquals(listOf(operationType, path, error), listOf(report.getString("operationType"), report.getString("path"), report.getString("error")))
    }

    /**
     * Parses the newest FirestoreError log entry after its prefix. last() throws if nothing was
     * logged.
     */
    private fun lastReport(): JSONObject =
        JSONObject(ShadowLog.getLogsForTag("FirestoreError").last().msg.substringAfter("Firestore Error: "))
}
