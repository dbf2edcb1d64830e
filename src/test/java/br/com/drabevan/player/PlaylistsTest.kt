/*
 * Drives the playlists screen of a new account through the UI: the add form's checks, status rows
 * for online and expired lists, and PIN-protected lists that ask their PIN before use, edit and
 * delete. Each test starts through openLists, which seeds lists through LumiApi and signs in. The
 * last test also checks the backend's own list of playlists.
 */
package br.com.drabevan.player

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import br.com.drabevan.player.auth.LumiApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest : AppTest(tv = false) {
    @Test fun addingAListChecksItsFields() {
        openLists("add@x.com")
        // The interaction finds its node again on each assert, so it follows the button's enabled
        // state as the fields change.
        val save = compose.onNodeWithText("Salvar servidor")
        compose.onNodeWithText("Link M3U / Xtream").performTextInput(source("demo"))
        // A link alone leaves saving disabled until a name is typed as well.
        save.assertIsNotEnabled()
        compose.onNodeWithText("Nome na sua conta (opcional)").performTextInput("Casa")
        save.assertIsEnabled()
        compose.onNodeWithText("PIN adulto da lista (opcional)").performTextInput("123")
        // A three-digit PIN disables saving again; clearing it restores the earlier state.
        save.assertIsNotEnabled()
        compose.onNodeWithText("123").performTextClearance()
        compose.onNodeWithText(source("demo")).performTextClearance()
        compose.onNodeWithText("Link M3U / Xtream").performTextInput("ftp://lista")
        // An ftp link disables saving too.
        save.assertIsNotEnabled()
        compose.onNodeWithText("ftp://lista").performTextClearance()
        compose.onNodeWithText("Link M3U / Xtream").performTextInput(source("demo"))
        save.performClick()
        // Saving checks the list against the ProviderStub; its row then shows it online with an
        // expiry date.
        waitFor("Servidor online")
        waitFor("Vence em ", substring = true)
    }

    @Test fun rowsShowStatusAndAnUnavailableListExplainsItself() {
        // The "vencido" user gives an expired list, whose row shows the date it expired.
        openLists("status@x.com", Triple("Boa", source("demo"), ""), Triple("Velha", source("vencido"), ""))
        waitFor("Servidor online")
        waitFor("Lista vencida")
        waitFor("Venceu em ", substring = true)
        // Tapping the expired list shows an explanation instead of opening it.
        compose.onNodeWithText("Velha").performClick()
        waitFor("Esta lista venceu. Renove com o seu fornecedor.")
    }

    @Test fun protectedListAsksItsPinBeforeUseEditAndDelete() {
        openLists("pin@x.com", Triple("Adulto", source("demo"), "4321"), Triple("Livre", source("demo"), ""))
        waitFor("Servidor online")
        compose.onNodeWithText("Adulto").performClick()
        compose.onNodeWithText("PIN da lista").performTextInput("0000")
        compose.onNodeWithText("Desbloquear").performClick()
        // A wrong PIN keeps the dialog open and shows the error.
        waitFor("PIN incorreto")
        // The PIN field is found as the text input inside the dialog, so the match holds whatever
        // the field shows by now.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextClearance()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("4321")
        compose.onNodeWithText("Desbloquear").performClick()
        // The right PIN opens the catalogue.
        waitFor("Conta")
        compose.onNodeWithText("Listas").performClick()
        // Back on the lists, the list in use is marked.
        waitFor("Lista em uso")

        // Editing the protected list asks its PIN again, even though it was just unlocked for use.
        compose.onNode(hasContentDescription("Editar") and hasAnyAncestor(hasText("Adulto"))).performClick()
        compose.onNodeWithText("PIN da lista").performTextInput("4321")
        compose.onNodeWithText("Desbloquear").performClick()
        waitFor("Editar lista")
        // The dialog's only toggle is switched here, which removes the protection: the wait below
        // expects no "Protegida" marker.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Adulto") and hasSetTextAction()).performTextReplacement("Aberta")
        compose.onNodeWithText("Salvar").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Protegida").fetchSemanticsNodes().isEmpty() }
        // The add form below the rows may have scrolled them out of this small screen.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Aberta"))

        // The "Livre" row must be in view before its remove button can be clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Livre"))
        compose.onNode(hasContentDescription("Remover") and hasAnyAncestor(hasText("Livre"))).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Livre").fetchSemanticsNodes().isEmpty() }
        // The backend holds only the renamed list, so the edit and the removal reached it and not
        // just the screen.
        assertEquals(listOf("Aberta"), runBlocking { LumiApi(context).playlists(token) }.map { it.name })
    }
}
