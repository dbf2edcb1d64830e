/*
 * Shows an adult-content switch that child profiles always see as off and cannot toggle; flipping
 * it updates the shared state and saves the choice under the "adult" preference.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import br.com.drabevan.player.auth.RemoteProfile

@Composable
internal fun LazyItemScope.AccountCenterAdultItem(
    profile: RemoteProfile,
    prefs: SharedPreferences,
    adult: MutableState<Boolean>,
) {
    // The displayed value is forced to false for child profiles even when the stored flag is true.
    SettingSwitch(
        "Mostrar conteúdo adulto",
        "O perfil infantil mantém essa opção bloqueada",
        adult.value && !profile.isChild,
        remember(prefs) {
            { enabled: Boolean ->
                adult.value = enabled
                prefs.edit().putBoolean("adult", enabled).apply()
            }
        },
        enabled = profile.isChild.not(),
    )
}
