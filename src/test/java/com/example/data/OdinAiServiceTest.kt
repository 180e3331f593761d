/*
 * The Odin chat reply: the service sends the persona prompt, the history and the message to the
 * model, and hands on the streamed text as it grows.
 */
package com.example.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OdinAiServiceTest {

    @Test
    fun aReplyStreamsInGrowingChunks() = runBlocking {
        val chunks = mutableListOf<String>()
        val reply = OdinAiService().streamChatReply(
            history = listOf(OdinMessage(role = "user", text = "hi"), OdinMessage(role = "model", text = "hail")),
            userMessage = "Open the radio [ODIN_PHONE:NAVIGATE_TAB:RADIO]",
            isExecutiveOwner = false,
            entertainmentBotName = "Skald",
            onStreamingChunk = { chunks += it },
        )
        assertEquals("Skald heard \"Open the radio\" after 2 earlier turns. [ODIN_PHONE:NAVIGATE_TAB:RADIO]", reply)
        assertTrue(chunks.size > 1 && chunks.zipWithNext().all { (a, b) -> b.startsWith(a) })
        assertEquals(reply, chunks.last())
    }
}
