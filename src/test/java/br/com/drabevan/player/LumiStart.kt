package br.com.drabevan.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import br.com.drabevan.player.stubs.BackendStub
import br.com.drabevan.player.stubs.ProviderStub
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start under Robolectric, this app's host here (not a test; surefire runs it only when named):
 * starts the stand-ins, points the backend setting at them, runs MainActivity for a few seconds and
 * saves what it shows as a PNG (-Dshot.path, target/lumi.png by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LumiStart {
    @Test fun start() {
        BackendStub().start().use { backend ->
            ProviderStub().start().use { provider ->
                System.setProperty("lumi.backend", backend.address)
                println("backend ${backend.address}, provider ${provider.address}")
                val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                // The intro waits on a real-time delay: let real time pass between the looper turns.
                repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
                val decor = controller.get().window.decorView
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                val out = File(System.getProperty("shot.path", "target/lumi.png"))
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen saved to ${out.absolutePath}")
                controller.pause().stop().destroy()
            }
        }
    }
}
