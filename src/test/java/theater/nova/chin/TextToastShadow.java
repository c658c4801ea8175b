/*
 * Replaces Toast.makeText in the tests: Robolectric's ShadowToast makes the toast, then it gets
 * the text view that the platform's ToastPresenter builds for that text.
 */
package theater.nova.chin;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's side of a text toast: Android gives it a view in apps that target SDK 29 or lower, as this one does;
 * Robolectric's own shadow never does.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // A direct static call to the parent shadow, so this override doesn't call itself.
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
