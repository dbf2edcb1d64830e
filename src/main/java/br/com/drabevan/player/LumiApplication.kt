/*
 * Runs one-time cleanups of cached catalog files at startup and supplies Coil's app-wide image
 * loader with bounded memory and disk caches. Each cleanup is gated by its own boolean in a
 * private preferences file.
 */
package br.com.drabevan.player

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import okio.Path.Companion.toOkioPath

class LumiApplication : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        // One-time migrations: clear old-format catalog caches when the parser changes.
        val prefs = getSharedPreferences("lumi_migrations", Context.MODE_PRIVATE)
        // The flag is written only after deletion, so an interrupted run retries next launch; if
        // listFiles returns null, nothing is deleted but the flag is still set.
        if (!prefs.getBoolean("parser_v12", false)) {
            filesDir.listFiles()
                ?.filter { it.name.startsWith("catalog-v11-") }
                ?.forEach { it.delete() }
            prefs.edit().putBoolean("parser_v12", true).apply()
        }
        // A separate flag makes this pass run once on its own, even when the first pass already
        // ran.
        if (!prefs.getBoolean("parser_v13_dual", false)) {
            filesDir.listFiles()
                ?.filter { it.name.startsWith("catalog-v11-") }
                ?.forEach { it.delete() }
            prefs.edit().putBoolean("parser_v13_dual", true).apply()
        }
    }

    /**
     * Coil requests this through the factory interface for its singleton loader.
     */
    override fun newImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context)
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizePercent(context, percent = 0.02)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("lumi_image_cache").toOkioPath())
                    .maxSizeBytes(180L * 1024L * 1024L)
                    .build()
            }
            .build()
    }
}
