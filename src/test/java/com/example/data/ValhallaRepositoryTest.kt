/*
 * Each data job of the repository, run on the in-memory Firestore as the signed-in test pilot:
 * notes, Odin chat, radio stations, edge endpoints, ZK traces, the XONK ledger, telemetry, the
 * node profile and Solana backups, written and then read back through the observe flows.
 */
package com.example.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValhallaRepositoryTest {
    private val auth = FirebaseAuth.getInstance()
    private val repository = ValhallaRepository()
    private lateinit var uid: String

    @Before
    fun signIn() {
        FirebaseFirestore.getInstance().reset()
        auth.accountEmail = "pilot@example.com"
        uid = auth.signIn().uid
    }

    @After
    fun signOut() = auth.signOut()

    @Test
    fun vaultNotesAreEditedAndListedPinnedThenNewest() = test {
        repository.createVaultNote(uid, "Relay runbook", "restart relay", NoteTag.RUNBOOK, pinned = true).getOrThrow()
        repository.createVaultNote(uid, "Older", "a", NoteTag.JOURNAL).getOrThrow()
        // The wait ensures the newer note gets a later whole-second timestamp than the older one.
        delay(1_100) // the order compares whole seconds
        // The title is stored trimmed, as the list below shows "Newer".
        repository.createVaultNote(uid, "  Newer  ", "b", NoteTag.COMMAND).getOrThrow()
        val notes = repository.observeVaultNotes(uid).first()
        // Pinned notes come first, then the rest newest first.
        assertEquals(listOf("Relay runbook", "Newer", "Older"), notes.map { it.title })

        // The last note in the list is "Older", the one that gets edited.
        val older = notes.last().id
        repository.updateVaultNote(uid, older, "Older, edited", "a2", NoteTag.ARCHITECTURE, isPinned = false, isLocked = false).getOrThrow()
        repository.togglePinVaultNote(uid, older, true).getOrThrow()
        repository.toggleLockVaultNote(uid, older, true).getOrThrow()
        // Deletes "Relay runbook", the first entry and the only note pinned at that point.
        repository.deleteVaultNote(uid, notes.first().id).getOrThrow()
        val after = repository.observeVaultNotes(uid).first()
        // "Older, edited" now leads because it was pinned after the update.
        assertEquals(listOf("Older, edited", "Newer"), after.map { it.title })
        with(after.first()) { assertTrue(pinned && locked && tag == "ARCHITECTURE" && userId == uid) }
    }

    @Test
    fun odinMessagesListOldestFirstAndClear() = test {
        // The message text is stored trimmed to "Status?".
        repository.addOdinMessage(uid, "user", " Status? ").getOrThrow()
        // The short delay gives the two messages distinct timestamps, so the oldest-first order is
        // fixed.
        delay(5)
        repository.addOdinMessage(uid, "model", "All nodes green.").getOrThrow()
        val messages = repository.observeOdinMessages(uid).first()
        assertEquals(listOf("user" to "Status?", "model" to "All nodes green."), messages.map { it.role to it.text })
        repository.clearOdinMessages(uid, messages.map { it.id }).getOrThrow()
        assertEquals(emptyList<OdinMessage>(), repository.observeOdinMessages(uid).first())
    }

    @Test
    fun radioStationsAreAddedAndDeleted() = test {
        // A blank genre is stored as "Custom Stream".
        repository.addRadioStation(uid, "Night Drive", " ", "https://stream.example.com/nd.mp3").getOrThrow()
        val station = repository.observeRadioStations(uid).first().single()
        assertEquals(listOf("Night Drive", "Custom Stream", "https://stream.example.com/nd.mp3"), listOf(station.name, station.genre, station.streamUrl))
        repository.deleteRadioStation(uid, station.id).getOrThrow()
        assertEquals(emptyList<RadioStation>(), repository.observeRadioStations(uid).first())
    }

    @Test
    fun edgeEndpointsAreAddedUpdatedAndDeleted() = test {
        // addEdgeEndpoint returns the new document id, which the update and delete below address.
        val id = repository.addEdgeEndpoint(uid, "Relay", "https://relay.example.com/", DepinNodeRole.RELAY, " ").getOrThrow()
        repository.updateEdgeEndpoint(
            uid, id, "Relay EU", "https://eu.relay.example.com/", DepinNodeRole.COMPUTE_AI, "eu", DepinAuthHeader.BEARER, false,
        ).getOrThrow()
        val endpoint = repository.observeEdgeEndpoints(uid).first().single()
        // createdAt is copied from the read value because it is set at write time, not by the
        // test.
        assertEquals(
            EdgeEndpoint(id, uid, "Relay EU", "https://eu.relay.example.com/", "COMPUTE_AI", "eu", "BEARER", false, endpoint.createdAt),
            endpoint,
        )
        repository.deleteEdgeEndpoint(uid, id).getOrThrow()
        assertEquals(emptyList<EdgeEndpoint>(), repository.observeEdgeEndpoints(uid).first())
    }

    @Test
    fun zkTracesAreStoredClampedAndDeleted() = test {
        // The node count of 300 is stored as 256, so counts above that are clamped.
        repository.addZkTrace(uid, "DAG run", ZkProofKind.DAG_RUN, ZkTraceStatus.PENDING, "ab12", "12 nodes", 300).getOrThrow()
        val trace = repository.observeZkTraces(uid).first().single()
        assertEquals(listOf("DAG_RUN", "PENDING", "ab12", "256"), listOf(trace.proofKind, trace.status, trace.rootHash, "${trace.dagNodeCount}"))
        repository.deleteZkTrace(uid, trace.id).getOrThrow()
        assertEquals(emptyList<ZkTrace>(), repository.observeZkTraces(uid).first())
    }

    @Test
    fun xonkLedgerIsCreatedThenUpdatedWhileObserved() = test {
        // UNDISPATCHED starts collecting at once, so the first emission, null before any ledger
        // exists, is captured before the first save. take(3) then ends the flow.
        val seen = async(start = CoroutineStart.UNDISPATCHED) { repository.observeXonkLedger(uid).take(3).toList() }
        repository.saveXonkLedger(uid, true, 50_000, 1_200, 99, 500_000, 3, 1).getOrThrow()
        // yield lets the collector receive each emission before the next save replaces it.
        yield()
        repository.saveXonkLedger(uid, false, 200_000_000, 2_500, 199, 1_500_000, 7, 2).getOrThrow()
        yield()
        val (missing, first, later) = seen.await()
        assertNull(missing)
        assertEquals(listOf(1_200, 1), listOf(first!!.spentMicrosToday, first.purchaseCount))
        // The daily cap reads 100_000_000 although none of the second save's arguments has that
        // value, so the repository derives or limits it.
        assertEquals(listOf(100_000_000, 2_500, 2), listOf(later!!.dailyCapMicros, later.spentMicrosToday, later.purchaseCount))
        // The update keeps the creation time of the first save.
        assertEquals(first.createdAt, later.createdAt)
        assertEquals(false, later.sessionActive)
    }

    @Test
    fun telemetryShowsUsersTheirOwnEventsAndTheOwnerFlagAll() = test {
        // An empty programId is stored as "citadel", as the check at the end of this test shows.
        repository.logTelemetryEvent(uid, "swap", "", "sig-1", 35, 0, 5, true).getOrThrow()
        auth.accountEmail = "crew@example.com"
        // Signs in a second account, so its event is logged under a different uid.
        val crew = auth.signIn().uid
        repository.logTelemetryEvent(crew, "quote", "dex", "sig-2", -4, 2_000_000, 0, false).getOrThrow()

        val own = repository.observeTelemetryEvents(crew, isExecutiveOwner = false).first().single()
        // The -4 delta reads back as 0 and the 2_000_000 cents as 1_000_000.
        assertEquals(listOf<Any>("quote", "dex", 0, 1_000_000, false), listOf(own.eventKind, own.programId, own.xonkMicrosDelta, own.usdCents, own.success))
        // With the owner flag, events of both users are returned.
        val all = repository.observeTelemetryEvents(crew, isExecutiveOwner = true).first()
        assertEquals(setOf("citadel" to uid, "dex" to crew), all.map { it.programId to it.userId }.toSet())
    }

    @Test
    fun nodeProfileIsSavedAndObservedBack() = test {
        val profile = DepinProfileRecord(
            userId = uid, onboardingComplete = true, phoneOnlyMode = false, optedInIdleRelay = true,
            acceptedTermsVersion = " v2 ", currentEpoch = 3, epochPoints = 250, pointsSpent = 400,
            depinCredits = 12, shardsCompleted = 4, powerMultiplierPct = 50, entertainmentBotName = "Skald",
        )
        repository.saveDepinProfile(profile.copy(entertainmentBotName = "First")).getOrThrow()
        // The second save replaces the first, so the bot name "First" does not survive.
        repository.saveDepinProfile(profile).getOrThrow()
        val observed = repository.observeDepinProfile(uid).first()
        // Expected cleanup: id "current", trimmed terms version, pointsSpent lowered from 400 to
        // 250 (the epochPoints value) and the multiplier raised from 50 to 100.
        val cleaned = profile.copy(id = "current", acceptedTermsVersion = "v2", pointsSpent = 250, powerMultiplierPct = 100)
        assertEquals(cleaned, observed.copy(createdAt = null, updatedAt = null))
        assertTrue(observed.createdAt!! <= observed.updatedAt!!)
    }

    @Test
    fun solanaBackupsAreSavedUpdatedAndDeleted() = test {
        // The address also serves as the backup's document id, so saving twice under it updates
        // one document.
        val address = "So11111111111111111111111111111111111111112"
        repository.saveSolanaBackup(uid, address, "", "c2VlZC1jaXBoZXJ0ZXh0", "c2FsdC1zYWx0LXNhbHQ=", "aXYtaXYtaXYt", 50_000).getOrThrow()
        repository.saveSolanaBackup(uid, address, "Cold", "c2VlZC1jaXBoZXJ0ZXh0Mg", "c2FsdC1zYWx0LXNhbHQ=", "aXYtaXYtaXYt", 1_000_000).getOrThrow()
        val backup = repository.observeSolanaBackups(uid).first().single()
        // kdfIterations reads 600_000 after a save that passed 1_000_000.
        assertEquals(
            listOf<Any>(address, address, "Cold", "c2VlZC1jaXBoZXJ0ZXh0Mg", 600_000),
            listOf(backup.id, backup.address, backup.label, backup.encryptedSeedB64, backup.kdfIterations),
        )
        repository.deleteSolanaBackup(uid, address).getOrThrow()
        assertEquals(emptyList<SolanaWalletBackup>(), repository.observeSolanaBackups(uid).first())
    }

    /**
     * Runs each test body blocking, with a 10 s timeout, so a flow that never emits fails the test
     * instead of hanging it.
     */
    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(10_000) { block() } }
}
