/*
 * Exercises LumiApi's catalogue loading and playlist queries, and the top-level loadContentInfo
 * and fetchSeriesEpisodes, against a ProviderStub started for each test. load runs loadCatalog and
 * records each progress report as a percent and a label. Tests use the first label to tell a
 * network load from a cache read. The Xtream test also checks that a loaded catalogue is written
 * to a single cache file in filesDir and read back equal.
 */
package br.com.drabevan.player.auth

import androidx.test.core.app.ApplicationProvider
import br.com.drabevan.player.stubs.ProviderStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LumiApiCatalogTest {
    private val provider = ProviderStub().start()
    private val api = LumiApi(ApplicationProvider.getApplicationContext())
    /**
     * This URL carries type=m3u_plus; the source helper in the status test leaves it out.
     */
    private val xtream = "${provider.address}/get.php?username=demo&password=demo123&type=m3u_plus"

    @After fun stop() = provider.close()

    /**
     * labels is filled as a side effect, one "percent label" string per report, in order.
     */
    private fun load(source: String, forceRefresh: Boolean = false, labels: MutableList<String> = mutableListOf()) =
        runBlocking { api.loadCatalog(source, forceRefresh) { p, l -> labels += "$p $l" } }

    @Test fun xtreamCatalogIsGroupedCachedAndRefreshed() {
        val labels = mutableListOf<String>()
        val catalog = load(xtream, labels = labels)
        assertEquals("100 Catálogo pronto", labels.last())
        // Variants sharing one name merge into one item, which here holds two entries.
        val jornal = catalog.first { it.canonicalName == "Jornal 24" }
        assertEquals(2, jornal.entries.size)
        assertEquals("Canais • Notícias", jornal.entries[0].group)
        assertEquals("Filmes • Ação", catalog.first { it.canonicalName == "Missão Final" }.entries[0].group)
        val series = catalog.first { it.canonicalName == "Cidade Alta" }.entries[0]
        assertEquals("Séries • Drama", series.group)
        // Series entries carry a lumi-series marker instead of a stream URL, the form that
        // loadContentInfo and fetchSeriesEpisodes take below.
        assertTrue(series.url.startsWith("lumi-series://"))

        val cached = { api.context.filesDir.listFiles()!!.filter { it.name.startsWith("catalog-v11-") && it.name.endsWith(".bin") } }
        // The cache may be written after load returns, so this polls for up to about 5 s (50 × 100
        // ms).
        repeat(50) { if (cached().isEmpty()) Thread.sleep(100) }
        assertEquals(1, cached().size)
        val cachedLabels = mutableListOf<String>()
        assertEquals(catalog, load(xtream, labels = cachedLabels))
        // A cached load starts at 5 with the optimised-catalogue label; forceRefresh skips the
        // cache and starts at 3 with the connecting label.
        assertEquals("5 Lendo catálogo otimizado…", cachedLabels.first())
        val refreshed = mutableListOf<String>()
        load(xtream, forceRefresh = true, labels = refreshed)
        assertEquals("3 Conectando à sua lista…", refreshed.first())
    }

    @Test fun plainM3uLoadsAndAnEmptyListFails() {
        val catalog = load("${provider.address}/lista.m3u")
        // Each group is cut before " •", so all three kinds show up from a plain M3U file too.
        assertEquals(listOf("Canais", "Filmes", "Séries"), catalog.map { it.entries[0].group!!.substringBefore(" •") }.distinct().sorted())
        val error = runCatching { load("${provider.address}/vazia.m3u") }.exceptionOrNull()
        // An empty list fails with this message instead of giving an empty catalogue.
        assertEquals("A lista não retornou nenhum conteúdo compatível", error?.message)
    }

    @Test fun playlistStatusAndExpiration() = runBlocking {
        fun source(user: String) = "${provider.address}/get.php?username=$user&password=demo123"
        assertEquals("online", api.playlistStatus(null, source("demo")))
        assertEquals("blocked", api.playlistStatus(null, source("bloqueado")))
        assertEquals("expired", api.playlistStatus(null, source("vencido")))
        // A past expiry passed as the first argument makes the list expired, even when the
        // provider reports the account active.
        assertEquals("expired", api.playlistStatus("2020-01-01T00:00:00Z", source("demo")))
        assertEquals("2030-01-01T00:00:00Z", api.playlistExpiration(source("demo")))
        // A plain M3U URL has no expiry to report.
        assertNull(api.playlistExpiration("${provider.address}/lista.m3u"))
        // Closing the provider makes the same URL unreachable, which reads as offline.
        val closed = source("demo").also { provider.close() }
        assertEquals("offline", api.playlistStatus(null, closed))
    }

    @Test fun contentInfoOfAMovieAndASeries() = runBlocking {
        val movie = loadContentInfo("${provider.address}/movie/demo/demo123/301.mp4")
        assertEquals("Uma agente aposentada volta para uma última missão.", movie.plot)
        assertEquals(listOf("Carla Dias", "João Reis"), movie.cast)
        assertEquals("https://image.tmdb.org/t/p/w185/carla.jpg", movie.castPhotos["Carla Dias"])
        val marker = "lumi-series://item?root=${provider.address}&user=demo&pass=demo123&id=401"
        val series = loadContentInfo(marker)
        assertEquals("2020", series.year)
        assertEquals(listOf("Marta Souza", "Pedro Alves"), series.cast)
    }

    @Test fun seriesEpisodesAreGroupedBySeason() {
        val marker = "lumi-series://item?root=${provider.address}&user=demo&pass=demo123&id=401"
        val episodes = fetchSeriesEpisodes(marker)
        assertEquals(3, episodes.size)
        // Three episodes over two seasons, each one an item of its own with its season in the
        // group name.
        assertEquals(listOf("Séries • Temporada 1", "Séries • Temporada 1", "Séries • Temporada 2"), episodes.map { it.entries[0].group })
        assertTrue(episodes.last().entries[0].url.endsWith("/series/demo/demo123/4021.mkv"))
    }
}
