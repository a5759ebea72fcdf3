package cloud.miridex.lume

import android.content.Context
import android.util.AttributeSet
import android.view.View

internal class DesktopTouchOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
