/*
 * Exposes the app's radio playback to media browsers, such as a car head unit, through a
 * MediaSessionCompat and a one-level browse tree. onCreate builds the session, whose callbacks
 * forward transport commands to the radio controller from ValhallaRuntimeBus. It then publishes
 * the session token and starts a coroutine that mirrors every controller state into session
 * metadata and playback state. onGetRoot decides which callers may browse, onLoadChildren lists
 * every station as a playable item under the single root id, and onDestroy tears down the session
 * and the collecting scope.
 */
package com.example.car

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

import com.example.audio.RadioPlaybackStatus
import com.example.data.CitadelDefaults
import com.example.security.NetworkUrlGuard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ValhallaCarMediaService : MediaBrowserServiceCompat() {
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and Main.immediate
     * applies session updates on the main thread without re-dispatching when already there.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()

        // Obtained before the session is built so the callback object below can capture it.
        val radioController = ValhallaRuntimeBus.ensureRadioController(this)

        mediaSession = MediaSessionCompat(this, "ValhallaRadioCarSession").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    // Falls back to the first known station when nothing is current, and does
                    // nothing if there are no stations or the status is already Playing; Buffering
                    // or Error still restarts the station.
                    val station = radioController.state.value.currentStation
                        ?: ValhallaRuntimeBus.allStations().firstOrNull()
                    if (station != null && radioController.state.value.status !is RadioPlaybackStatus.Playing) {
                        radioController.playStation(station)
                    }
                }

                // Pause and stop both call stop, so a later play goes through onPlay and starts
                // the station again rather than resuming a position.
                override fun onPause() {
                    radioController.stop()
                }

                override fun onStop() {
                    radioController.stop()
                }

                override fun onSkipToNext() {
                    // Skipping is delegated with a signed direction, +1 for next and -1 for
                    // previous.
                    ValhallaRuntimeBus.skipRadioFromCar(this@ValhallaCarMediaService, delta = 1)
                }

                override fun onSkipToPrevious() {
                    ValhallaRuntimeBus.skipRadioFromCar(this@ValhallaCarMediaService, delta = -1)
                }

                override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                    // Null or blank ids return early, and an id matching no station is ignored on
                    // the next line without any error reported.
                    if (mediaId.isNullOrBlank()) return
                    val station = ValhallaRuntimeBus.allStations().firstOrNull { it.id == mediaId } ?: return
                    // Refuse to hand streams with unsafe URLs to the player.
                    if (!NetworkUrlGuard.isSafeWebNavigationUrl(station.streamUrl)) return
                    radioController.playStation(station)
                }
            })
            // The session is activated inside apply, before its token is published below.
            isActive = true
        }

        // Assigning the token in onCreate lets connecting browser clients reach this session.
        sessionToken = mediaSession.sessionToken

        serviceScope.launch {
            // collectLatest would cancel an unfinished block when a newer state arrives, but this
            // block never suspends, so each state is applied in full.
            radioController.state.collectLatest { state ->
                val station = state.currentStation ?: CitadelDefaults.builtInStations.firstOrNull()
                if (station != null) {
                    val metadata = MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.id)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.name)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station.genre.ifBlank { "Radio Valhalla" })
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "ValhallaOS Citadel Audio")
                        .build()
                    mediaSession.setMetadata(metadata)
                }

                val pbState = when (state.status) {
                    is RadioPlaybackStatus.Playing -> PlaybackStateCompat.STATE_PLAYING
                    is RadioPlaybackStatus.Buffering -> PlaybackStateCompat.STATE_BUFFERING
                    is RadioPlaybackStatus.Error -> PlaybackStateCompat.STATE_ERROR
                    // Idle is reported as paused; there is no separate stopped state, which
                    // matches onPause and onStop both calling stop.
                    RadioPlaybackStatus.Idle -> PlaybackStateCompat.STATE_PAUSED
                }

                // The same full action set is advertised in every status, with an unknown position
                // and speed 1.
                mediaSession.setPlaybackState(
                    PlaybackStateCompat.Builder()
                        .setActions(
                            PlaybackStateCompat.ACTION_PLAY or
                                PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_STOP or
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        )
                        .setState(pbState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                        .build()
                )
            }
        }
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Only allow trusted clients to bind to our browser service.
        //
        // Accepted callers are limited to:
        //   • this app's own uid,
        //   • this app's own packageName,
        //   • the platform `system` uid (1000),
        //   • the packages listed in TRUSTED_MEDIA_CLIENTS.
        val isTrusted = clientUid == android.os.Process.myUid()
            || clientUid == android.os.Process.SYSTEM_UID
            || clientPackageName == packageName
            || clientPackageName in TRUSTED_MEDIA_CLIENTS
        // Returning null refuses the connection; accepted callers get the single root with no
        // extras.
        return if (isTrusted) BrowserRoot(ROOT_ID, null) else null
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Only the root has children, so any other parent id yields an empty list and the tree is
        // one level deep.
        if (parentId != ROOT_ID) {
            result.sendResult(mutableListOf())
            return
        }

        val mediaItems = ValhallaRuntimeBus.allStations().map { station ->
            val desc = MediaDescriptionCompat.Builder()
                .setMediaId(station.id)
                .setTitle(station.name)
                .setSubtitle(station.genre.ifBlank { "${station.bitrateKbps} kbps ${station.codec}" })
                .setDescription("ValhallaOS Radio · ${station.country}")
                .build()
            // Items are playable but not browsable, so choosing one arrives at onPlayFromMediaId
            // with the station id.
            MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }.toMutableList()

        result.sendResult(mediaItems)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The session is deactivated and released before the scope is cancelled.
        mediaSession.isActive = false
        mediaSession.release()
        serviceScope.cancel()
    }

    companion object {
        /**
         * The same id must be returned by onGetRoot and checked in onLoadChildren.
         */
        private const val ROOT_ID = "valhalla_radio_root"

        /**
         * Packages allowed to bind to this service. Callers not on this
         * list, not this app and not the system uid get a `null`
         * [BrowserRoot] response.
         */
        private val TRUSTED_MEDIA_CLIENTS = setOf(
            "com.google.android.projection.gearhead",
            "com.google.android.gms",
            "com.google.android.googlequicksearchbox",
            "com.android.bluetooth",
            "com.android.systemui",
            "com.android.car.media",
            "com.google.android.apps.automotive.templates.host",
            "com.android.vending"
        )
    }
}
