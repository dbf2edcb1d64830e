/*
 * Checks that the start-up migrations delete files named like old catalogue caches from filesDir,
 * and only once: the "lumi_migrations" preferences record that they ran, and unrelated files
 * survive.
 */
package br.com.drabevan.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LumiApplicationTest {
    @Test fun migrationsDeleteOldCatalogCachesOnce() {
        val app = ApplicationProvider.getApplicationContext<LumiApplication>()
        val old = File(app.filesDir, "catalog-v11-abc.bin").apply { writeText("x") }
        val other = File(app.filesDir, "notes.txt").apply { writeText("x") }
        app.onCreate()
        // Robolectric already created the application, so this second onCreate skips the
        // migrations and leaves the new file in place.
        assertTrue("the migrations already ran at start", old.exists())
        // Clearing that record is what lets the next onCreate run them again.
        app.getSharedPreferences("lumi_migrations", Context.MODE_PRIVATE).edit().clear().commit()
        app.onCreate()
        assertFalse(old.exists())
        assertTrue(other.exists())
    }
}
