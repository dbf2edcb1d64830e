/*
 * Plays one logical content full screen with ExoPlayer and lets the viewer switch between its
 * entries. The selected entry index, the per-host TS flag and the buffering flags are Compose
 * state that is shared with the player listener. Changing the index or the TS flag reruns the
 * effect that builds a media source through [playableUrl] and prepares the player. A new player is
 * built whenever the content changes. Entering the screen hides the system bars, and a non-live
 * entry also locks the screen to landscape.
 */
package br.com.drabevan.player.ui

import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.m3u.LogicalContent
import kotlinx.coroutines.launch

/**
 * The URL that plays an entry: a live stream follows the "format" setting (HLS .m3u8 or MPEG-TS
 * .ts), and TS once its host refused HLS.
 */
internal fun playableUrl(url: String, isLive: Boolean, format: String, forceTs: Boolean): String = when {
    // Only live streams are rewritten; movies and episodes play their URL as given.
    !isLive -> url
    forceTs || format == "MPEG-TS" -> url.replace(Regex("\\.m3u8$"), ".ts")
    format == "HLS" -> url.replace(Regex("\\.ts$"), ".m3u8")
    else -> url
}

/**
 * The player: ExoPlayer on the content's entries (best quality first), with its quality and audio
 * variants; leaving saves the progress under [parentKey] too, when an episode plays.
 */
@Composable
internal fun PlayerScreen(
    api: LumiApi,
    session: LumiSession,
    profile: RemoteProfile,
    content: LogicalContent,
    prefs: SharedPreferences,
    parentKey: String?,
    back: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Live is decided by the prefix of the catalog group's name, and it drives both the URL
    // rewrite and the landscape lock.
    val isLive = safeCatalogGroup(content).startsWith("Canais")
    val index = remember(content) { mutableIntStateOf(0) }
    // The index is clamped, so -1 from an indexOfFirst with no match plays the first entry.
    // Entries must not be empty, because coerceIn(0, -1) throws.
    val entry = content.entries[index.intValue.coerceIn(0, content.entries.lastIndex)]
    val streamHost = Uri.parse(entry.url).host.orEmpty()
    // The flag is keyed by the host of the current entry but remembered per content, so it is read
    // once when the content opens.
    val forceTs = remember(content) { mutableStateOf(prefs.getBoolean("force_ts_$streamHost", false)) }
    val buffering = remember { mutableStateOf(true) }
    val firstFrame = remember { mutableStateOf(false) }
    val key = contentKey(content)
    val poster = entry.logoUrl.orEmpty()
    val player = remember(content) {
        // The setting is in seconds and defaults to 30. A value of 30 gives a 15_000 ms minimum
        // and a 30_000 ms maximum, and 50 gives 15_000 and 50_000. Capping only the minimum keeps
        // it from ever exceeding the maximum.
        val bufferMs = prefs.getInt("buffer", 30) * 1_000
        ExoPlayer.Builder(context)
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(bufferMs.coerceAtMost(15_000), bufferMs, 2_500, 5_000).build())
            .build()
    }
    // The listener is remembered per player, so the instance added below is the same one handed to
    // the cleanup object.
    val listener = remember(player) { PlayerListener(buffering, firstFrame, isLive, streamHost, prefs, player, content, forceTs, index) }
    DisposableEffect(player) {
        player.addListener(listener)
        // DisposableEffect needs an onDispose result as the block's last value; this object
        // receives the listener and everything needed to save progress.
        PlaybackDisposable(isLive, player, listener, api, session, profile, key, content, poster, parentKey)
    }
    // The effect is keyed on the index and the TS flag, so a quality or audio chip, or a switch to
    // TS, reloads the source. The format setting is read only when the effect runs.
    LaunchedEffect(player, index.intValue, forceTs.value) {
        val url = playableUrl(entry.url, isLive, prefs.getString("format", "AUTO") ?: "AUTO", forceTs.value)
        // Every URL goes through the progressive source: the HLS module is not part of this build.
        val source = ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory().setUserAgent("LUMI/1.0 Android"))
            .createMediaSource(MediaItem.fromUri(url))
        player.setMediaSource(source)
        player.prepare()
        player.playWhenReady = true
    }
    val view = LocalView.current
    DisposableEffect(Unit) {
        val activity = context as? Activity
        // The previous flags and orientation are captured before they are changed, then handed to
        // the cleanup object that the effect returns.
        val previousUi = view.rootView.systemUiVisibility
        val previous = activity?.requestedOrientation
        @Suppress("DEPRECATION")
        view.rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        if (!isLive) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        FullscreenRestoreEffect(view.rootView, previousUi, activity, previous)
    }
    // Progress is saved in a coroutine because the API calls suspend.
    BackHandler { scope.launch { saveProgressOnBack(back, api, session, profile, key, content, player, poster, parentKey) } }
    Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black)) {
        // The SurfaceView is attached to the player once, when the view is created.
        AndroidView({ SurfaceView(it).also(player::setVideoSurfaceView) },
            Modifier.fillMaxSize().semantics { contentDescription = "Vídeo: ${content.canonicalName}" })
        // The spinner shows only until the first frame arrives, so later rebuffering shows no
        // spinner unless firstFrame becomes false again.
        if (buffering.value && !firstFrame.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = LumiSage)
        Column(Modifier.padding(16.dp)) {
            Text(entry.originalName, color = LumiText, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Chips appear only when there is a choice. A quality chip jumps to the first
                // entry with that quality, whatever its audio variant.
                if (content.qualities.size > 1) content.qualities.forEach { quality ->
                    FilterChip(selected = entry.quality == quality, label = { Text(quality.name) }, onClick = {
                        index.intValue = content.entries.indexOfFirst { it.quality == quality }
                    })
                }
                if (content.audioVariants.size > 1) content.audioVariants.forEach { audio ->
                    FilterChip(selected = entry.audioVariant == audio, label = { Text(audio.name) }, onClick = {
                        index.intValue = content.entries.indexOfFirst { it.audioVariant == audio }
                    })
                }
            }
        }
    }
}
