/*
 * Starts the app: it shows the splash screen, checks whether the device is in TV mode, and builds
 * the session store, API client and credential manager that the Compose UI shares. On first launch
 * a timed brand intro is shown; after that, the UI shows either the sign-in screen or the
 * signed-in app, depending on whether the store holds a session. Both branches save sessions to
 * the store and copy them into the remembered session state, so recomposition switches screens.
 */
package br.com.drabevan.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.SessionStore
import br.com.drabevan.player.ui.LumiSignedInApp
import br.com.drabevan.player.ui.LumiTheme
import com.google.android.gms.ads.MobileAds
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // installSplashScreen has to run before super.onCreate so the splash theme applies to the
    // first frame.
    installSplashScreen()
    super.onCreate(savedInstanceState)
    val isTv =
        (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    // The ads SDK is only started when the device is not in TV mode, and its completion callback
    // does nothing.
    if (!isTv) MobileAds.initialize(this) {}
    val store = SessionStore(this)
    val api = LumiApi(this)
    val credentials = CredentialManager.create(this)
    val launchPrefs = getSharedPreferences("lumi_launch", MODE_PRIVATE)
    setContent {
      LumiTheme {
        // A abertura animada aparece enquanto "intro_seen" ainda não foi gravado.
        var showIntro by remember {
          mutableStateOf(!launchPrefs.getBoolean("intro_seen", false))
        }
        // Keyed on Unit, so it runs once when this composition starts: after 900 ms it saves the
        // flag, then hides the intro, so later launches skip it.
        LaunchedEffect(Unit) {
          if (showIntro) {
            delay(900)
            launchPrefs.edit().putBoolean("intro_seen", true).apply()
            showIntro = false
          }
        }
        if (showIntro) {
          AnimatedBrandSplash()
          // Returning early means the stored session is not read or shown until the intro ends.
          return@LumiTheme
        }
        var session by remember { mutableStateOf(store.load()) }
        // Copying into a local val lets the null check smart-cast, which the delegated var would
        // not allow.
        val s = session
        if (s == null) {
          // Saves first and then updates the state, so a non-null session recomposes into the
          // signed-in branch.
          val onSave = remember(store) { { updated: LumiSession -> store.save(updated); session = updated } }
          val onGoogle = remember(credentials, this@MainActivity, api) {
            suspend {
              val option = GetGoogleIdOption.Builder()
                  .setFilterByAuthorizedAccounts(false)
                  .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                  .setAutoSelectEnabled(false)
                  .build()
              val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
              val result = credentials.getCredential(this@MainActivity, request)
              val credential = result.credential
              // Only Google ID token credentials are accepted; anything else makes error throw to
              // whoever awaits onGoogle.
              if (credential !is CustomCredential ||
                  credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                error("Credencial Google inválida")
              }
              api.google(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            }
          }
          AuthScreen(isTv = isTv, api = api, onSave = onSave, onGoogle = onGoogle)
        } else {
          val onSave = remember(store) { { updated: LumiSession -> store.save(updated); session = updated } }
          // Clears the store and sets the state to null, so recomposition returns to AuthScreen.
          val onSignOut = remember(store) { { store.clear(); session = null } }
          LumiSignedInApp(
              isTv = isTv,
              session = s,
              api = api,
              onSessionUpdate = onSave,
              onSignOut = onSignOut,
          )
        }
      }
    }
  }
}
