package br.com.drabevan.player.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Ao sair do player: volta o layout do sistema e a orientação anterior.
internal class FullscreenRestoreEffect(
    private val decor: View?,
    private val previousUi: Int,
    private val activity: Activity?,
    private val previous: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // With no decor view, the system UI is left as is.
        decor?.systemUiVisibility = previousUi
        // An unknown previous orientation falls back to UNSPECIFIED, so the system picks again.
        activity?.requestedOrientation = previous ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
