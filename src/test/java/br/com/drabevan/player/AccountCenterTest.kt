/*
 * Robolectric tests of the account centre on a phone layout. Each test signs in with its own
 * email, opens the catalog and then the "Conta" screen, and acts through the Compose test rule.
 * Each checks the result on screen and again against the backend through [LumiApi] or in the
 * profile's preferences. Setup that must exist before the screen loads goes in the prepare block.
 */
package br.com.drabevan.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import br.com.drabevan.player.auth.LumiApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountCenterTest : AppTest(tv = false) {
    /**
     * The getter builds a new client on each access; its suspend calls are run with runBlocking on
     * the test thread.
     */
    private val api get() = LumiApi(context)

    private fun openAccountCentre(email: String, prepare: () -> Unit = {}) {
        openCatalog(email, prepare = prepare)
        compose.onNodeWithText("Conta").performClick()
        // Waiting for this title ensures the account screen has loaded before a test acts on it.
        waitFor("Perfil e configurações")
    }

    @Test fun planAndDevicesComeFromTheBackendAndADeviceIsRemoved() {
        openAccountCentre("devices@x.com")
        see("Plano gratuito com anúncios")
        see("2 de 2 aparelhos conectados")
        // Removing one of the two devices must drop the count to 1.
        compose.onAllNodesWithText("Remover").onFirst().performClick()
        see("1 de 2 aparelhos conectados")
        // The first device is the one that signed up for this test: its session ends with it.
        assertEquals("Sua sessão expirou. Entre novamente.", runCatching { runBlocking { api.account(token) } }.exceptionOrNull()?.message)
    }

    @Test fun aTvIsPairedWithTheCodeThatItAskedFor() {
        openAccountCentre("pair@x.com")
        // The code is requested from the backend as a TV would. It is then typed into the pairing
        // dialog, after which pairedSession must return a session for it.
        val code = runBlocking { api.pairCode() }
        see("Parear TV")
        compose.onNodeWithText("Parear TV").performClick()
        // Limiting the match to a text field inside a dialog avoids matching other fields on the
        // screen.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(code)
        compose.onNodeWithText("Parear").performClick()
        waitFor("TV conectada à sua conta.")
        assertNotNull(runBlocking { api.pairedSession(code) })
    }

    @Test fun billingIsUnavailableAndThePlanStaysFree() {
        openAccountCentre("billing@x.com")
        see("Virar Pro no Google Play")
        compose.onNodeWithText("Virar Pro no Google Play").performClick()
        waitFor("Google Play indisponível neste aparelho.")
        // The failed purchase must not change the plan stored on the backend.
        assertEquals("free", runBlocking { api.account(token) }.plan)
    }

    @Test fun theAdultSwitchIsSavedAndItsPinFollowsTheRules() {
        openAccountCentre("adult@x.com")
        see("Mostrar conteúdo adulto")
        compose.onNode(isToggleable()).performClick()
        // The switch must be saved to the profile's preferences before the PIN button is used.
        until { profilePrefs().getBoolean("adult", false) }
        // The list may still be settling after the switch: click until the dialog opens.
        until {
            see("Criar PIN adulto")
            compose.onNodeWithText("Criar PIN adulto").performClick()
            compose.onAllNodesWithText("PIN adulto").fetchSemanticsNodes().isNotEmpty()
        }
        val pin = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()) and hasText("PIN (4 a 8 dígitos)"))
        val confirm = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()) and hasText("Confirme o PIN"))
        val save = compose.onNodeWithText("Salvar PIN")
        // Three digits keep the save button off. Then 1234 against 1235 shows the mismatch message
        // and keeps it off. Only matching 4-digit PINs enable saving, which must store "1234".
        pin.performTextInput("123")
        confirm.performTextInput("123")
        save.assertIsNotEnabled()
        pin.performTextReplacement("1234")
        confirm.performTextReplacement("1235")
        waitFor("Os PINs não conferem")
        save.assertIsNotEnabled()
        confirm.performTextReplacement("1234")
        save.assertIsEnabled().performClick()
        until { profilePrefs().getString("adult_pin", null) == "1234" }
    }

    @Test fun aChildProfileHasTheAdultSwitchLocked() {
        // The profile is created in prepare so that the profile picker lists it. After picking it
        // and opening the list, the adult switch must be disabled and no PIN button may be shown.
        openLists("child@x.com", Triple("Minha lista", source("demo"), "")) { runBlocking { api.createProfile(token, "Léo", true) } }
        compose.onNodeWithText("Trocar perfil").performClick()
        waitFor("Léo")
        compose.onNodeWithText("Léo").performClick()
        waitFor("Minha lista")
        compose.onNodeWithText("Minha lista").performClick()
        waitFor("Conta")
        compose.onNodeWithText("Conta").performClick()
        see("Mostrar conteúdo adulto")
        compose.onNode(isToggleable()).assertIsNotEnabled()
        compose.onNodeWithText("Criar PIN adulto").assertDoesNotExist()
    }

    @Test fun formatAndBufferAreSaved() {
        openAccountCentre("player@x.com")
        see("TS")
        compose.onNodeWithText("TS").performClick()
        until { profilePrefs().getString("format", null) == "MPEG-TS" }
        // The buffer slider is found by its range: value 30 in 10 to 90 with 7 steps, so its
        // positions are 10, 20 and so on up to 90. Setting 50 must store buffer 50, which the
        // player reads as seconds.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(30f, 10f..90f, 7)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        until { profilePrefs().getInt("buffer", 0) == 50 }
    }

    @Test fun historiesAreListedAndOneEntryRemovedThenAllCleared() {
        openAccountCentre("history@x.com") {
            val profile = runBlocking { api.profiles(token) }.first().id
            runBlocking {
                // Two progress entries (302 and 4011), the episode's parent 401 and a recent
                // channel 201 give the screen both histories before it loads.
                api.saveProgress(token, profile, "302", "Risos em Família", 1_000, 10_000, null)
                api.saveProgress(token, profile, "4011", "T1 • Chegada", 1_000, 10_000, null)
            }
            profilePrefs().edit().putString("episode_parent_4011", "401").putLong("recent_201", 5L).commit()
        }
        see("Históricos de canais")
        see("Esporte Total")
        see("Risos em Família")
        see("Cidade Alta")
        compose.onNode(hasText("Remover") and hasAnyAncestor(hasText("Risos em Família"))).performClick()
        // Removing the 302 row must leave only 4011 on the backend, and "Limpar" must then empty
        // the history.
        until { runBlocking { api.run { historyFor(token, profiles(token).first().id) } }.map { it.contentKey } == listOf("4011") }
        see("Limpar")
        compose.onNodeWithText("Limpar").performClick()
        until { runBlocking { api.run { historyFor(token, profiles(token).first().id) } }.isEmpty() }
    }
}
