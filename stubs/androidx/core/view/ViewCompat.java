// Stand-in for AndroidX Core's ViewCompat (androidx.core:core, an AAR without its generated R class):
// only getRootWindowInsets, wrapping the platform View.getRootWindowInsets().
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewCompat {
  private ViewCompat() {}

  public static WindowInsetsCompat getRootWindowInsets(View view) {
    WindowInsets insets = view.getRootWindowInsets();
    return insets == null ? null : new WindowInsetsCompat(insets);
  }
}
