/*
 * Forwards a bot broadcast for one channel to the bridge service and returns its dispatch log.
 */
package com.example.ui

import com.example.network.SocialBotDispatchLog
import com.example.network.SocialChannel
import com.example.security.LoginMicroNodeIdentity

suspend fun ValhallaViewModel.dispatchSocialBotLog(ch: SocialChannel, cleanMsg: String, identity: LoginMicroNodeIdentity, pqSig: String): SocialBotDispatchLog {
    // Only the channel's URL and label are sent.
    return socialBridgeService.dispatchBotBroadcast(ch.url, ch.label, cleanMsg, identity.nodeId, pqSig)
}
