/*
 * Finds the menu_pill view in the activity on each call.
 */
package cloud.miridex.lume

import android.view.View

class MenuPillLookup(private val activity: MainActivity) : () -> View? {
    override fun invoke(): View? =
        activity.findViewById(R.id.menu_pill)
}
