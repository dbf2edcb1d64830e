/*
 * Runs Compose UI tests of MainActivity under Robolectric against a BackendStub and a ProviderStub
 * shared by each test class, covering sign-in, the TV pairing code and profile management. AppTest
 * starts both servers once per class and sets the "lumi.backend" property before any test runs.
 * Its rule chain disables the credential service and sets the UI mode before the Compose rule
 * launches the activity. The helpers build on each other: openCatalog calls useList, which calls
 * openLists. openLists creates an account through LumiApi, adds its lists, signs in, opens the
 * playlists screen and stores the token that profilePrefs needs.
 */
package br.com.drabevan.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.stubs.BackendStub
import br.com.drabevan.player.stubs.ProviderStub
import android.os.Looper
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * tv chooses the UI mode type that every test of a subclass runs under; effectContext is handed to
 * createAndroidComposeRule for the composition's effects.
 */
abstract class AppTest(private val tv: Boolean, effectContext: CoroutineContext = EmptyCoroutineContext) {
    companion object {
        /**
         * Set in startStubs and closed in stopStubs, so they are live only while the tests of one
         * class run.
         */
        lateinit var backend: BackendStub
        lateinit var provider: ProviderStub
        @BeforeClass @JvmStatic fun startStubs() {
            backend = BackendStub().also { it.start() }
            provider = ProviderStub().also { it.start() }
            // Set once here, before any test's activity or LumiApi exists.
            System.setProperty("lumi.backend", backend.address)
        }
        @AfterClass @JvmStatic fun stopStubs() { backend.close(); provider.close() }
    }

    protected val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Launches a fresh MainActivity for each test once the rule chain reaches it.
     */
    @OptIn(ExperimentalTestApi::class)
    protected val compose = createAndroidComposeRule<MainActivity>(effectContext)
    /**
     * Its work runs inside the test statement, ahead of the Compose rule it wraps, so the activity
     * starts with these settings already in place.
     */
    private val setup = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The framework's credential service of this host never answers: without it,
                // CredentialManager reports that it has no provider, as on a device without one.
                ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
                // The mode type is shared by every test of this JVM: each test sets its own.
                shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(
                    if (tv) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL)
                // Only now does the inner Compose rule start the activity.
                base.evaluate()
            }
        }
    }
    /**
     * Setup is outer and compose inner; reversed, the activity would start before the credential
     * service and UI mode were set.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Waits for [condition] while moving this host's clock on, which the main looper's delayed work
     * and the player's playback thread follow.
     */
    protected fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Each poll moves the main looper 50 ms on, so delayed work posted there comes due while
        // waiting; the wait fails after 20 000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * substring allows a partial match, for messages that wrap an error text inside a longer one.
     */
    protected fun waitFor(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits only for the "Entrar" text, then fills both fields and submits; it does not wait for
     * the answer.
     */
    protected fun signIn(email: String, password: String) {
        waitFor("Entrar")
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Senha").performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }

    /**
     * Creates the account through LumiApi, not the UI, with a fixed display name and the same
     * password that openLists later signs in with.
     */
    protected fun newAccount(email: String) = runBlocking { LumiApi(context).signUp("Ana", email, "segredo1") }

    /**
     * Points at the ProviderStub, where the user name picks the list's state, such as "vencido"
     * for an expired list in the playlist tests.
     */
    protected fun source(user: String) = "${provider.address}/get.php?username=$user&password=demo123"

    /**
     * Empty until openLists stores the new account's token; profilePrefs and a test's direct
     * LumiApi calls rely on it.
     */
    protected var token = ""

    /** Signs a new account in with the given lists (name, url, PIN) and opens its playlists screen. */
    protected fun openLists(email: String, vararg lists: Triple<String, String, String>, prepare: () -> Unit = {}) {
        // The stored token keeps later LumiApi calls in the test on this same account.
        token = newAccount(email).token
        // The lists are added before sign-in, so they already exist when the playlists screen
        // loads.
        runBlocking { lists.forEach { (name, url, pin) -> LumiApi(context).addPlaylist(token, name, url, pin) } }
        // prepare runs once the account and lists exist but before any UI step, where a test can
        // seed data of its own.
        prepare()
        signIn(email, "segredo1")
        waitFor("Ana")
        // Tapping the profile that carries the account's display name leads on to the playlists
        // screen.
        compose.onNodeWithText("Ana").performClick()
        waitFor("Minhas listas")
    }

    /** Opens the playlists of a new account with one list, "Minha lista", and uses it. */
    protected fun useList(email: String, url: String, prepare: () -> Unit = {}) {
        // An empty PIN adds the list unprotected, so tapping it uses the list without a PIN
        // dialog.
        openLists(email, Triple("Minha lista", url, ""), prepare = prepare)
        waitFor("Minha lista")
        compose.onNodeWithText("Minha lista").performClick()
    }

    /** Uses a list and waits for its catalogue. */
    protected fun openCatalog(email: String, url: String = source("demo"), prepare: () -> Unit = {}) {
        useList(email, url, prepare)
        // The "Conta" text is taken as the sign that the catalogue screen has loaded.
        waitFor("Conta")
    }

    /** The chosen profile's preferences, where the app keeps favourites, recents and settings. */
    protected fun profilePrefs() = context.getSharedPreferences(
        "lumi_profile_${runBlocking { LumiApi(context).profiles(token) }.first().id}", Context.MODE_PRIVATE)

    /** Scrolls the screen's list until [text] shows; fails where it does not come within 10 s. */
    protected fun see(text: String) = compose.waitUntil(10_000) {
        // runCatching turns a failed scroll, as before the list or its node exists, into false, so
        // waitUntil retries until 10 s pass; only the first scrollable node is scrolled.
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

}

@RunWith(RobolectricTestRunner::class)
class TvMainActivityTest : AppTest(tv = true) {
    @Test fun tvSignsInWithThePairingCode() {
        // Matches any node whose text is exactly six digits, the form the pairing code takes.
        val codes = SemanticsMatcher("six digits") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d{6}")) } == true
        }
        compose.waitUntil(10_000) { compose.onAllNodes(codes).fetchSemanticsNodes().isNotEmpty() }
        // single() fails if more than one node or text piece matches, so the code read here is
        // unambiguous.
        val code = compose.onAllNodes(codes).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        // Claiming the code with another account's token is what signs the TV in; nothing is typed
        // on the TV itself.
        runBlocking { LumiApi(context).claimPairCode(newAccount("tv@x.com").token, code) }
        waitFor("Quem está assistindo?")
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest(tv = false) {
    @Test fun introShowsOnceThenSignInReachesProfilesAndSignsOut() {
        // The intro shows on the first launch.
        compose.onNodeWithText("Player").assertExists()
        newAccount("ana@x.com")
        signIn("ana@x.com", "segredo1")
        waitFor("Quem está assistindo?")
        // After recreation the intro must not show again, and the session must still lead to the
        // profiles.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Player").assertDoesNotExist()
        waitFor("Quem está assistindo?")
        compose.onNodeWithText("Sair").performClick()
        waitFor("Entrar")
    }

    @Test fun wrongPasswordAndGoogleShowTheirErrors() {
        newAccount("bia@x.com")
        signIn("bia@x.com", "errada")
        waitFor("E-mail ou senha incorretos.")
        // The credential service was made unavailable in setup, so Google sign-in fails; the test
        // finds that error's text inside the message shown.
        compose.onNodeWithText("Entrar com Google").performClick()
        waitFor("getCredentialAsync no provider dependencies found", substring = true)
    }

    @Test fun profilesAreAddedAndDeleted() {
        newAccount("caio@x.com")
        signIn("caio@x.com", "segredo1")
        waitFor("Adicionar perfil")
        compose.onNodeWithText("Adicionar perfil").performClick()
        compose.onNodeWithText("Nome do perfil").performTextInput("Léo")
        compose.onNodeWithText("Criar").performClick()
        // The typed name shows in the dialog at once: wait for the row that the backend's answer adds.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Excluir Léo").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Excluir Léo").performClick()
        // No node with the name is left, so both the dialog and the row are gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Léo").fetchSemanticsNodes().isEmpty() }
    }
}

