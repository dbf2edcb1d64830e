/*
 * Robolectric tests that go from a title's details to the player and back. They open titles by tab
 * and name, and they wait for the player's "Vídeo: …" description to know that playback started.
 * They press back through the activity's dispatcher so that the player's back handler runs, then
 * read the saved history keys from the backend.
 */
package br.com.drabevan.player

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.drabevan.player.auth.LumiApi
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The player's effects run on the main thread, as on a device: the test's own effect dispatcher
 * resumes them on the thread of the network call, where ExoPlayer refuses to be read.
 */
@RunWith(RobolectricTestRunner::class)
class DetailsAndPlayerTest : AppTest(tv = false, effectContext = Handler(Looper.getMainLooper()).asCoroutineDispatcher()) {
    private fun open(tab: String, title: String) {
        see(tab)
        compose.onNodeWithText(tab).performClick()
        see(title)
        compose.onAllNodesWithText(title).onFirst().performClick()
    }

    private fun playing(title: String) = until {
        compose.onAllNodesWithContentDescription("Vídeo: $title").fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The back dispatcher reaches the screen's BackHandler, the same path a back press takes.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Returns the content keys of the first profile's history, in the order the backend returns
     * them.
     */
    private fun history() = runBlocking { LumiApi(context).run { historyFor(token, profiles(token).first().id) } }.map { it.contentKey }

    @Test fun movieDetailsComeFromTheProvider() {
        openCatalog("movie@x.com")
        open("Filmes", "Missão Final")
        waitFor("Uma agente aposentada volta para uma última missão.")
        see("Carla Dias")
    }

    @Test fun aBlankPlotFallsBackToTheMetadataLookUp() {
        openCatalog("plot@x.com")
        open("Filmes", "Risos em Família")
        waitFor("Uma família tenta sobreviver a um feriado inteiro sob o mesmo teto.")
    }

    @Test fun aFavouriteAppearsInTheCatalogue() {
        openCatalog("fav@x.com")
        open("Filmes", "Risos em Família")
        // The favourite button may appear only after the details load, so the test waits up to 10
        // seconds for it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Favoritar").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Favoritar").performClick()
        pressBack()
        see("Meus favoritos")
    }

    @Test fun aSeriesListsItsSeasonsAndEpisodesAndSavesAnEpisodeUnderIt() {
        openCatalog("series@x.com")
        open("Séries", "Cidade Alta")
        see("Temporada 2")
        see("T1 • Chegada")
        compose.onNodeWithText("Temporada 2").performClick()
        see("T2 • Retorno")
        compose.onNodeWithContentDescription("Assistir").performClick()
        playing("T2 • Retorno")
        pressBack()
        // Playing episode 4021 and leaving must save both the episode and its series key, 401.
        until { history().containsAll(listOf("4021", "401")) }
    }

    @Test fun liveRefusingHlsSwitchesToTsOnceAndRemembersTheHost() {
        openCatalog("live@x.com", prepare = { profilePrefs().edit().putString("format", "HLS").commit() })
        see("Jornal 24")
        compose.onAllNodesWithText("Jornal 24").onFirst().performClick()
        until { profilePrefs().getBoolean("force_ts_127.0.0.1", false) }
        assertTrue(profilePrefs().getLong("recent_101", 0L) > 0L)
    }

    @Test fun aMovieErrorMovesToItsNextEntryAndLeavingSavesItsProgress() {
        openCatalog("error@x.com")
        open("Filmes", "Missão Final")
        see("Assistir")
        compose.onNodeWithText("Assistir").performClick()
        playing("Missão Final")
        // The first entry fails, so the player must move on to the entry titled "Missão Final HD".
        // Leaving must then save only 303.
        until { compose.onAllNodesWithText("Missão Final HD").fetchSemanticsNodes().isNotEmpty() }
        pressBack()
        until { "303" in history() }
        assertEquals(listOf("303"), history())
    }
}
