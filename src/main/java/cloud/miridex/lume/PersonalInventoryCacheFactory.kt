/*
 * Creates the inventory cache from the activity's "lume_inventory" shared preferences, private to
 * this app.
 */
package cloud.miridex.lume

import android.content.Context

internal class PersonalInventoryCacheFactory(
    private val activity: MainActivity
) : () -> PersonalInventoryCache {

override fun invoke(): PersonalInventoryCache =
        PersonalInventoryCache(activity.getSharedPreferences("lume_inventory", Context.MODE_PRIVATE))
}
