// Stand-in for AndroidX Core KTX's View.isVisible extension (androidx.core:core-ktx, an AAR): VISIBLE vs GONE.
package androidx.core.view

import android.view.View

inline var View.isVisible: Boolean
  get() = visibility == View.VISIBLE
  set(value) { visibility = if (value) View.VISIBLE else View.GONE }
