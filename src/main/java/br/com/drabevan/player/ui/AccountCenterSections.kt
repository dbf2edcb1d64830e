/*
 * Builds the smaller pieces of the account centre: a profile card with an initial-letter avatar
 * and a switch button, a support card that opens a WhatsApp link, plain section headers, and the
 * adult PIN button with its dialog. None of these keep state of their own. The PIN fields and the
 * dialog flag are MutableStates owned by the caller, and the PIN itself lives in the given
 * SharedPreferences.
 */
package br.com.drabevan.player.ui

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.RemoteProfile

@Composable
internal fun accountCenterProfileHeader(profile: RemoteProfile, switchProfile: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LumiSurface).padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp).clip(CircleShape).background(LumiSage), contentAlignment = Alignment.Center) {
            // take(1) returns an empty string for an empty name, so the circle is left blank
            // instead of failing.
            Text(profile.name.take(1).uppercase(), color = LumiBackground, fontWeight = FontWeight.Black)
        }
        // weight(1f) gives the name column the space between the avatar and the button, which
        // pushes the button to the end of the row.
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(profile.name, color = LumiText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(if (profile.isChild) "Perfil infantil" else "Perfil", color = LumiTextMuted)
        }
        TextButton(onClick = switchProfile) { Text("Trocar perfil") }
    }
}

@Composable
internal fun accountCenterWhatsappSection() {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LumiSurface).padding(18.dp)) {
        Text("Suporte", color = LumiText, fontWeight = FontWeight.Bold)
        Text("Fale com a equipe LUMI pelo WhatsApp.", color = LumiTextMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = {
            // Without WhatsApp or a browser there is nothing to open, and nothing happens.
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the composition's
                // context is not an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/?text=Suporte%20LUMI"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Abrir WhatsApp") }
    }
}

@Composable
internal fun accountCenterSectionHeader(title: String, subtitle: String) {
    Column(Modifier.padding(top = 8.dp)) {
        Text(title, color = LumiText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        Text(subtitle, color = LumiTextMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Draws exactly the same header as accountCenterSectionHeader.
 */
@Composable
internal fun accountCenterHistoryHeader(title: String, subtitle: String) = accountCenterSectionHeader(title, subtitle)

/**
 * The adult PIN of this device (prefs "adult_pin"): 4 to 8 digits, typed twice. The dialog keeps
 * its save button disabled until both fields hold the same valid PIN.
 */
@Composable
internal fun accountCenterAdultPinSection(
    adultPin: MutableState<String>,
    adultPinConfirm: MutableState<String>,
    adultPinDialog: MutableState<Boolean>,
    prefs: SharedPreferences,
) {
    // Only whether the key exists matters here; it switches the button label between create and
    // change.
    val hasPin = prefs.getString("adult_pin", null) != null
    // Opening the dialog always starts with both fields empty, so a half-typed PIN from a
    // cancelled attempt is not shown again.
    OutlinedButton(onClick = {
        adultPin.value = ""
        adultPinConfirm.value = ""
        adultPinDialog.value = true
    }, modifier = Modifier.fillMaxWidth()) { Text(if (hasPin) "Trocar PIN adulto" else "Criar PIN adulto") }
    // While the dialog is closed, only the button is drawn.
    if (!adultPinDialog.value) return
    // Rejects the whole edit when it contains a non-digit or is longer than 8 characters, leaving
    // the field as it was. Typing "12a" keeps "12", and a ninth digit is ignored.
    val digits = { value: String, state: MutableState<String> -> if (value.length <= 8 && value.all(Char::isDigit)) state.value = value }
    // For example, "1234" in both fields is valid, "123" in both is too short, and "1234" with
    // "1235" does not match.
    val valid = adultPin.value.length in 4..8 && adultPin.value == adultPinConfirm.value
    AlertDialog(
        onDismissRequest = { adultPinDialog.value = false },
        title = { Text("PIN adulto") },
        text = {
            Column {
                OutlinedTextField(adultPin.value, { digits(it, adultPin) }, label = { Text("PIN (4 a 8 dígitos)") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                OutlinedTextField(adultPinConfirm.value, { digits(it, adultPinConfirm) }, label = { Text("Confirme o PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                // The mismatch hint waits until the confirmation has at least 4 digits, so it does
                // not appear while the user is still typing it.
                if (adultPinConfirm.value.length >= 4 && adultPin.value != adultPinConfirm.value) {
                    Text("Os PINs não conferem", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(enabled = valid, onClick = {
                prefs.edit().putString("adult_pin", adultPin.value).apply()
                adultPinDialog.value = false
            }) { Text("Salvar PIN") }
        },
        dismissButton = { TextButton(onClick = { adultPinDialog.value = false }) { Text("Cancelar") } },
    )
}
