/*
 * Applies the touch haptics toggle to the touchpad, saves it under touch_haptics in the lume
 * preferences and logs the new state.
 */
package cloud.miridex.lume

import android.content.Context

class HaptiqueChange(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        activity.touchpad.haptique = value
        // apply() writes asynchronously and returns nothing, so no success check is made here.
        activity.getSharedPreferences("lume", Context.MODE_PRIVATE)
            .edit().putBoolean("touch_haptics", value).apply()
        DiagLog.add("input: retour haptique tactile=${if (value) "ON" else "OFF"}")
    }
}
