/*
 * Robolectric tests of the catalog on a phone layout. They open a list and check tabs, categories
 * and rows by their visible texts, including the adult filter and a failed load followed by a
 * retry.
 */
package br.com.drabevan.player

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.stubs.ProviderStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest : AppTest(tv = false) {
    @Test fun xtreamListGivesThreeTabsWithTheirCategories() {
        openCatalog("tabs@x.com", source("demo"))
        see("Notícias")
        see("Esportes")
        // see must fail here, because the adult category stays hidden while the switch is off.
        assertTrue(runCatching { see("Adultos") }.isFailure)
        see("Filmes")
        compose.onNodeWithText("Filmes").performClick()
        see("Comédia")
        see("Séries")
        compose.onNodeWithText("Séries").performClick()
        see("Drama")
        see("Cidade Alta")
    }

    @Test fun plainM3uListLoads() {
        openCatalog("m3u@x.com", "${provider.address}/lista.m3u")
        see("Jornal 24")
    }

    @Test fun rowsComeFromPrefsAndHistory() {
        openCatalog("rows@x.com", source("demo")) {
            // A favourite movie, a recent channel and a progress entry must fill the recent,
            // continue-watching and favourites rows.
            profilePrefs().edit().putBoolean("favorite_303", true).putLong("recent_101", 1L).commit()
            runBlocking { LumiApi(context).saveProgress(token, LumiApi(context).profiles(token).first().id, "302", "Risos em Família", 1_000, 10_000, null) }
        }
        see("Canais vistos recentemente")
        see("Continuar assistindo")
        see("Filmes")
        compose.onNodeWithText("Filmes").performClick()
        see("Meus favoritos")
        see("Continuar assistindo")
    }

    @Test fun adultContentShowsOnlyWithTheSwitchOn() {
        openCatalog("adult@x.com", source("demo")) { profilePrefs().edit().putBoolean("adult", true).commit() }
        see("Adultos")
    }

    @Test fun aFailedLoadShowsItsMessageAndLoadsOnRetry() {
        // The socket is closed right away, so the port is free but nothing listens on it until
        // ProviderStub starts. This makes the first load fail.
        val port = java.net.ServerSocket(0).use { it.localPort }
        useList("retry@x.com", "http://127.0.0.1:$port/lista.m3u")
        waitFor("Não foi possível carregar a lista. Verifique a URL e se o fornecedor está disponível.")
        ProviderStub(port).start().use {
            compose.onNodeWithText("Tentar novamente").performClick()
            waitFor("Conta")
        }
    }
}
