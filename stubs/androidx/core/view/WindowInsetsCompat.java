// Stand-in for AndroidX Core's WindowInsetsCompat (androidx.core:core, an AAR without its generated R
// class): wraps platform WindowInsets; isVisible delegates to WindowInsets.isVisible (API 30+, else false).
package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

public class WindowInsetsCompat {
  private final WindowInsets insets;

  WindowInsetsCompat(WindowInsets insets) { this.insets = insets; }

  public boolean isVisible(int typeMask) {
    return Build.VERSION.SDK_INT >= 30 && insets.isVisible(typeMask);
  }

  public static final class Type {
    private Type() {}

    public static int ime() {
      return Build.VERSION.SDK_INT >= 30 ? WindowInsets.Type.ime() : 1 << 3;
    }
  }
}
