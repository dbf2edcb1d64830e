/*
 * Calls LumiApi directly against a BackendStub, covering accounts, Google sign-in, devices,
 * profiles, playlists, progress, metadata and purchase checks. JUnit builds a new instance for
 * each test, and the fields run in order: the backend starts, the "lumi.backend" property is set
 * before LumiApi is built, then an account signs up. So every test begins with one account and its
 * token. failure turns a thrown error into its message, and the tests compare those user-facing
 * messages exactly.
 */
package br.com.drabevan.player.auth

import androidx.test.core.app.ApplicationProvider
import br.com.drabevan.player.stubs.BackendStub
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LumiApiBackendTest {
    private val backend = BackendStub().start()
    private val api = run {
        System.setProperty("lumi.backend", backend.address)
        LumiApi(ApplicationProvider.getApplicationContext())
    }
    private val token = runBlocking { api.signUp("Ana", "ana@x.com", "segredo1").token }

    @After fun stop() = backend.close()

    /**
     * Returns null when block succeeds and the exception's message otherwise, so one failing call
     * does not end the test.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test fun signUpSignInAndWrongPassword() = runBlocking {
        assertEquals("Ana", api.signIn("ana@x.com", "segredo1").displayName)
        assertEquals("E-mail ou senha incorretos.", failure { api.signIn("ana@x.com", "errada") })
        assertEquals("Este e-mail já tem uma conta.", failure { api.signUp("Ana", "ana@x.com", "segredo1") })
        // A token the backend does not know gives the expired-session message.
        assertEquals("Sua sessão expirou. Entre novamente.", failure { api.playlists("bad-token") })
    }

    @Test fun googleSignInTakesTheAccountFromTheToken() = runBlocking {
        // Builds a three-part token whose middle part is base64url JSON with no padding; the outer
        // parts hold no data, and the account is taken from the payload alone.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"email":"bia@x.com","name":"Bia"}""".toByteArray())
        val session = api.google("h.$payload.s")
        assertEquals("Bia", session.displayName)
        // An account created through Google starts with one profile.
        assertEquals(1, api.profiles(session.token).size)
        // A token without the three-part form fails with the same message as a wrong password.
        assertEquals("E-mail ou senha incorretos.", failure { api.google("not-a-token") })
    }

    @Test fun accountListsDevicesAndRemovesOne() = runBlocking {
        // The sign-up in the field initialiser and this sign-in make two device sessions, which
        // fills the free plan's limit of 2.
        api.signIn("ana@x.com", "segredo1")
        val account = api.account(token)
        assertEquals("free", account.plan)
        assertEquals(2, account.deviceLimit)
        assertEquals(2, account.devices.size)
        // Deleting the second device leaves the first one unchanged.
        api.deleteDevice(token, account.devices[1].id)
        assertEquals(listOf(account.devices[0]), api.account(token).devices)
    }

    @Test fun profilesAreListedCreatedAndDeleted() = runBlocking {
        val child = api.createProfile(token, "Léo", isChild = true)
        assertTrue(child.isChild)
        // Profiles are listed in creation order, the account's own profile first.
        assertEquals(listOf("Ana", "Léo"), api.profiles(token).map { it.name })
        api.deleteProfile(token, child.id)
        assertEquals(listOf("Ana"), api.profiles(token).map { it.name })
    }

    @Test fun playlistsAreAddedUpdatedProtectedAndDeleted() = runBlocking {
        api.addPlaylist(token, "Casa", "http://h/lista.m3u", "")
        api.addPlaylist(token, "Adulto", "http://h/b.m3u", "1234")
        val (home, locked) = api.playlists(token)
        assertFalse(home.protected)
        assertTrue(locked.protected)
        assertEquals("PIN incorreto.", failure { api.unlockPlaylist(token, locked.id, "9999") })
        api.unlockPlaylist(token, locked.id, "1234")
        api.updatePlaylist(token, locked.id, "Livre", "http://h/c.m3u", "")
        // An empty PIN clears the protection of "Adulto"; the other list, updated with a null PIN,
        // stays unprotected.
        api.updatePlaylist(token, home.id, "Casa 2", "http://h/lista.m3u", null)
        assertEquals(listOf("Casa 2" to false, "Livre" to false), api.playlists(token).map { it.name to it.protected })
        api.deletePlaylist(token, home.id)
        assertEquals(listOf("Livre"), api.playlists(token).map { it.name })
    }

    @Test fun progressIsSavedListedAndDeleted() = runBlocking {
        val profile = api.profiles(token).single().id
        api.saveProgress(token, profile, "a", "Filme A", 1_000, 10_000, null)
        api.saveProgress(token, profile, "b", "Filme B", 2_000, 20_000, "http://p/b.jpg")
        api.saveProgress(token, profile, "a", "Filme A", 5_000, 10_000, null)
        // Saving key "a" again replaces its position, from 1 000 to 5 000, instead of adding a
        // row.
        assertEquals(listOf("a" to 5_000L, "b" to 2_000L), api.historyFor(token, profile).map { it.contentKey to it.positionMs })
        api.deleteProgress(token, profile, "a")
        assertEquals(listOf("b"), api.historyFor(token, profile).map { it.contentKey })
        // With no key, deleteProgress clears the profile's whole history.
        api.deleteProgress(token, profile)
        assertTrue(api.historyFor(token, profile).isEmpty())
    }

    @Test fun metadataLookUps() = runBlocking {
        // A session is saved first; the same series title then yields a year through
        // publicMetadata but null through metadata.
        SessionStore(api.context).save(LumiSession(token, "Ana", null))
        assertEquals("Bia Torres", api.metadata("Risos em Família", false)?.director)
        assertEquals("2020", api.publicMetadata("Cidade Alta", true)?.year)
        assertNull(api.metadata("Cidade Alta", true))
    }

    @Test fun purchaseVerificationIsRefusedUnlessPaid() = runBlocking {
        // An unpaid purchase token is refused, and the plan stays "free".
        assertEquals("A compra não foi confirmada pela Google Play.", failure { api.verifyGooglePlayPurchase(token, "lumi_pro_annual", "t1") })
        assertEquals("free", api.account(token).plan)
    }
}
