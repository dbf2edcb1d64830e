/*
 * Shows the brand splash and the sign-in screen, whose only way out is a session handed to onSave.
 * On a phone, the e-mail, sign-up and Google buttons all go through the local attempt helper: it
 * sets busy, clears the error, runs the suspend call in the screen's coroutine scope, and reports
 * either the session or the exception's message. On a TV, an effect asks the backend for one
 * pairing code, shows it, and checks for a session every two seconds until a phone claims it. The
 * error text below both layouts is shared state.
 */
package br.com.drabevan.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.ui.LumiBackground
import br.com.drabevan.player.ui.LumiSage
import br.com.drabevan.player.ui.LumiText
import br.com.drabevan.player.ui.LumiTextMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The brand intro: the name fades and grows in over the background. */
@Composable
fun AnimatedBrandSplash() {
    // Remembered so the value survives recompositions, and the effect keyed on Unit runs the 700
    // ms animation only once.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(700)) }
    Box(Modifier.fillMaxSize().background(LumiBackground), contentAlignment = Alignment.Center) {
        // Alpha follows progress directly, and scale maps 0..1 onto 0.8..1.0. Halfway, progress
        // 0.5 gives alpha 0.5 and scale 0.9.
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.alpha(progress.value).scale(0.8f + 0.2f * progress.value)) {
            Text("LUMI", color = LumiSage, fontSize = 56.sp, fontWeight = FontWeight.Black)
            Text("Player", color = LumiTextMuted)
        }
    }
}

/**
 * Sign-in: e-mail and password (or a new account), or Google through [onGoogle]. A TV signs in by
 * pairing: it shows a code from the backend and waits until a signed-in phone claims it.
 */
@Composable
fun AuthScreen(isTv: Boolean, api: LumiApi, onSave: (LumiSession) -> Unit, onGoogle: suspend () -> LumiSession) {
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Any failure, including one thrown by onGoogle, becomes the error text, with a fallback when
    // the exception has no message. busy goes back to false after success or failure, so the
    // buttons are enabled again.
    fun attempt(block: suspend () -> LumiSession) {
        busy = true
        error = null
        scope.launch {
            runCatching { block() }.onSuccess(onSave).onFailure { error = it.message ?: "Não foi possível entrar." }
            busy = false
        }
    }
    Column(
        Modifier.fillMaxSize().background(LumiBackground).verticalScroll(rememberScrollState()).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("LUMI", color = LumiSage, fontSize = 44.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(18.dp))
        if (isTv) {
            var code by remember { mutableStateOf<String?>(null) }
            // Keyed on Unit, so the code is requested only once while the TV layout stays on
            // screen, and every check uses that first code. A null from pairedSession means the
            // code is still unclaimed, so the loop waits 2_000 ms and asks again. A session goes
            // to onSave, and return@runCatching leaves the loop. An exception from either call
            // ends the loop and shows its message.
            LaunchedEffect(Unit) {
                runCatching {
                    val current = api.pairCode().also { code = it }
                    while (true) {
                        api.pairedSession(current)?.let { onSave(it); return@runCatching }
                        delay(2_000)
                    }
                }.onFailure { error = it.message ?: "Não foi possível gerar o código." }
            }
            Text("Entre pelo celular", color = LumiText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text("No app LUMI do celular, abra Perfil e configurações › Parear TV e digite o código:", color = LumiTextMuted)
            Spacer(Modifier.height(14.dp))
            // Shows an ellipsis until pairCode returns.
            Text(code ?: "…", color = LumiSage, fontSize = 40.sp, fontWeight = FontWeight.Black)
        } else {
            var signUp by remember { mutableStateOf(false) }
            var name by remember { mutableStateOf("") }
            var email by remember { mutableStateOf("") }
            var password by remember { mutableStateOf("") }
            // The name field appears only in sign-up mode, and its text stays remembered when the
            // user switches back.
            if (signUp) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome") })
            }
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Senha") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            Spacer(Modifier.height(14.dp))
            // E-mail and name are trimmed before sending, but the password is sent as typed. The
            // button needs a non-blank e-mail and password, plus a name only when signing up, and
            // stays off while a request is running.
            Button(
                onClick = { attempt { if (signUp) api.signUp(name.trim(), email.trim(), password) else api.signIn(email.trim(), password) } },
                enabled = !busy && email.isNotBlank() && password.isNotBlank() && (!signUp || name.isNotBlank()),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (signUp) "Criar conta" else "Entrar") }
            OutlinedButton(onClick = { attempt(onGoogle) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Entrar com Google")
            }
            // Switching mode also clears the error, so a message from the other form does not
            // linger.
            TextButton(onClick = { signUp = !signUp; error = null }) {
                Text(if (signUp) "Já tenho conta" else "Criar uma conta")
            }
        }
        // Both branches share this text, so pairing failures and sign-in failures appear in the
        // same place.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp)) }
    }
}
