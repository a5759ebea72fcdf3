package cloud.miridex.lume

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/** Crée le panneau du test FPS et l'ajoute en haut du contenu de l'activité. */
internal class FpsRunPanelFactory(private val activity: MainActivity) : () -> LabRunPanel {
    override fun invoke(): LabRunPanel = LabRunPanel(activity).apply {
        // Starts hidden, with its actions wired before it joins a full-width strip at the top of
        // the content root.
        visibility = android.view.View.GONE
        cancel = FpsRunPanelCancelAction(activity)
        report = FpsRunPanelReportAction(activity)
        // Back gets this panel so it can hide it.
        back = FpsRunPanelBackAction(this, activity)
        (activity.findViewById<ViewGroup>(android.R.id.content))!!
            .addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LumeMenuChrome.dp(activity, 210), Gravity.TOP))
    }
}
