// Stand-in for AndroidX AppCompat's AlertDialog (androidx.appcompat:appcompat, an AAR that needs generated
// R classes and AppCompat themes): the platform android.app.AlertDialog, with a Builder that stores its
// fields and applies them in create().
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Unlike AppCompat, whose AlertDialog extends AppCompatDialog, this stub extends the platform
 * android.app.AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
  protected AlertDialog(Context context, int themeResId) { super(context, themeResId); }

  public static class Builder {
    private final Context context;
    private final int themeResId;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener onCancelListener;

    /**
     * Only the theme constructor exists here; AppCompat's Builder also has Builder(Context).
     */
    public Builder(Context context, int themeResId) {
      this.context = context;
      this.themeResId = themeResId;
    }

    public Builder setTitle(CharSequence title) { this.title = title; return this; }

    public Builder setMessage(CharSequence message) { this.message = message; return this; }

    public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      positiveText = text;
      positiveListener = listener;
      return this;
    }

    public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      negativeText = text;
      negativeListener = listener;
      return this;
    }

    public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
      onCancelListener = listener;
      return this;
    }

    public AlertDialog create() {
      AlertDialog dialog = new AlertDialog(context, themeResId);
      if (title != null) dialog.setTitle(title);
      if (message != null) dialog.setMessage(message);
      if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
      if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
      dialog.setOnCancelListener(onCancelListener);
      return dialog;
    }
  }
}
