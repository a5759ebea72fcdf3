package cloud.miridex.lume

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import cloud.miridex.lume.standin.CloudStandIn
import cloud.miridex.lume.standin.HelioStandIn
import java.io.File

/**
 * The start: runs MainActivity under Robolectric as the host would (create, start, resume), with the
 * cloud and PC agent stand-ins running on this machine and the app pointed at them, lets the main
 * looper run, then writes a PNG of the window and the visible texts to target/.
 * Run with `mvn -B test -Dtest=LumeStart` (README); the account demo@lume.test / lume holds one PC.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LumeStart {
    @Test
    fun start() {
        val helio = HelioStandIn()
        val agent = helio.start().removePrefix("http://")
        val cloud = CloudStandIn()
        cloud.seedAccount("demo@lume.test", "lume")
        cloud.seedPc("demo@lume.test", "PC du salon", agent)
        System.setProperty(API_BASE_PROPERTY, cloud.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.tap(ShadowDialog.getLatestDialog().window!!.decorView, DiagConsentement.BOUTON)
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, 1280, 720)
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/lume-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = visibleTexts(root)
        File("target/lume-start.txt").writeText(texts.joinToString("\n") + "\n")
        println("Lume start: target/lume-start.png\n" + texts.joinToString("\n"))
        cloud.stop()
        helio.stop()
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
