/*
 * Pushes one enabled flag to every given edge endpoint through the repository, resending each
 * endpoint's other fields unchanged, then posts one summary action message.
 */
package com.example.ui

import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.data.EdgeEndpoint

internal suspend fun ValhallaViewModel.applyFleetEnabled(endpoints: List<EdgeEndpoint>, enabled: Boolean) {
    endpoints.forEach { endpoint ->
        repository.updateEdgeEndpoint(
            currentUserId,
            endpoint.id,
            endpoint.label,
            endpoint.url,
            DepinNodeRole.fromRaw(endpoint.nodeRole),
            endpoint.region,
            DepinAuthHeader.fromRaw(endpoint.authHeader),
            enabled
        )
    }
    // The count is the list size, so three endpoints with enabled false read "Fleet paused: 3
    // DePIN nodes halted."
    _actionMessage.value = if (enabled) "Fleet resumed: ${endpoints.size} DePIN nodes enabled." else "Fleet paused: ${endpoints.size} DePIN nodes halted."
}
