/*
 * Maps launch target ids to branded artwork and builds a view for them that cannot take focus,
 * clicks or accessibility. `view` looks up the asset with `forTarget`. It falls back to
 * `ShellArtwork` when the id is unknown, the bitmap cannot be decoded or the resource is missing.
 * Vector assets are set directly. Other assets go through `bitmap`, which downsamples them and
 * shares one LRU cache keyed by resource id.
 */
package cloud.miridex.lume

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.LruCache
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

object LauncherArtwork {
    /**
     * `vector` assets are loaded with `setImageResource` instead of being decoded through
     * `bitmap`. `background` fills the frame behind the image.
     */
    data class Asset(val resource: Int, val background: Int, val vector: Boolean = false)

    private val steam = Asset(R.drawable.launcher_steam, Color.rgb(0, 173, 238))
    private val xbox = Asset(R.drawable.launcher_xbox, Color.rgb(16, 124, 16), vector = true)
    private val playnite = Asset(R.drawable.launcher_playnite, Color.rgb(17, 25, 43))
    private val epic = Asset(R.drawable.launcher_epic, Color.rgb(18, 18, 18))
    private val gog = Asset(R.drawable.launcher_gog, Color.rgb(23, 17, 38))

    /**
     * Capacity is 4 MiB and `sizeOf` counts allocated bytes, so eviction depends on memory, not
     * entry count. At 4 bytes per pixel, a 512x512 bitmap takes 1 MiB, so four of them fit.
     */
    private val bitmaps = object : LruCache<Int, Bitmap>(4 * 1024 * 1024) {
        override fun sizeOf(key: Int, value: Bitmap): Int = value.allocationByteCount
    }

    /**
     * Several ids share one asset. Unknown ids return null, which `view` turns into
     * `ShellArtwork`.
     */
    fun forTarget(id: String): Asset? = when (id) {
        "steam-bigpicture", "steam-library" -> steam
        "xbox-mode", "xbox-app" -> xbox
        "playnite-fullscreen" -> playnite
        "epic-games" -> epic
        "gog-galaxy" -> gog
        else -> null
    }

    // Decodes the resource downsampled so its longest side is at most 512 px, cached by byte size.
    internal fun bitmap(context: Context, resource: Int): Bitmap? {
        bitmaps.get(resource)?.let { return it }
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            inScaled = false
        }
        // With `inJustDecodeBounds` set, this pass only fills in the dimensions. `inScaled =
        // false` keeps density scaling out of them.
        BitmapFactory.decodeResource(context.resources, resource, bounds)
        // Undecodable sizes return null without caching, so the next call tries again.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // `sample` doubles until the longest side fits. For example, a 1500 px side gives sample
        // 1, then 2 (750), then 4 (375), and stops at 4.
        while (longest / sample > 512) sample *= 2
        return BitmapFactory.decodeResource(context.resources, resource,
            BitmapFactory.Options().apply { inSampleSize = sample; inScaled = false })
            ?.also { bitmaps.put(resource, it) }
    }

    fun view(context: Context, target: LaunchTarget): View {
        val asset = forTarget(target.id) ?: return ShellArtwork(context, target.name)
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        try {
            // A decode failure and a missing resource both end in the same `ShellArtwork`
            // fallback.
            if (asset.vector) image.setImageResource(asset.resource)
            else image.setImageBitmap(bitmap(context, asset.resource) ?: return ShellArtwork(context, target.name))
        } catch (_: Resources.NotFoundException) {
            // Same fallback as a missing bitmap.
            return ShellArtwork(context, target.name)
        }
        // Steam and Xbox artwork fill the frame edge to edge. Every other asset gets a 14 dp inset
        // on each side.
        val padding = LumeMenuChrome.dp(
            context,
            if (asset === steam || asset === xbox) 0 else 14,
        )
        return FrameLayout(context).apply {
            setBackgroundColor(asset.background)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            isFocusable = false
            isClickable = false
            setPadding(padding, padding, padding, padding)
            addView(image, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }
}
