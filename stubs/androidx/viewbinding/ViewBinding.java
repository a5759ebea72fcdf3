// Stand-in for AndroidX ViewBinding's ViewBinding (androidx.databinding:viewbinding, not served by Maven
// Central): a generated binding exposes its root view.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
