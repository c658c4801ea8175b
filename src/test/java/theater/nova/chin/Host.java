/*
 * Drives activities under Robolectric in place of the Android system. launch resolves the
 * manifest's launcher intent and builds it, next pumps the main looper until the given activity
 * asks to start another and then builds that one, and waitFor polls a condition while background
 * threads finish. start() chains them against a fresh server, and JobsTest imports launch, next
 * and waitFor statically.
 */
package theater.nova.chin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CheckInServer;
import theater.nova.chin.data.Constants;

/**
 * The app's host. Android starts the app at its launcher activity and each activity it asks for; here Robolectric
 * does. Run alone (see README), it starts the check-in server stand-in on a loopback port, points Constants.URL at
 * it, launches the launcher activity, runs the main looper past the splash delay and prints the screen it reached.
 * The tests join the activities the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    @Test
    public void start() throws Exception {
        CheckInServer server = CheckInServer.start();
        Constants.URL = server.url();
        // launch gives the splash, and next follows it to the first screen it opens, which depends
        // on the stored login state.
        Activity screen = next(launch());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    /** Starts the activity that the manifest names as the launcher. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Runs the main looper, delayed tasks too, until the activity starts another one, and starts that one. */
    static Activity next(Activity from) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            // peek leaves the intent queued so the loop can test it again; runToEndOfTasks also
            // advances the paused clock through delayed posts such as the splash timer.
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        // getNextStartedActivity removes the intent, so a later next on the same activity waits
        // for a newer start.
        return start(shadowOf(from).getNextStartedActivity());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; its class is loaded by name and must extend
        // Activity, or asSubclass throws.
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // views exist when this returns.
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper's due tasks until done holds, while AsyncTasks work on their own thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten seconds of wall time, not looper time; the condition is tested first, so one already
        // true returns with no sleep.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            // idle runs only tasks already due and leaves the clock alone, so delayed posts stay
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view prints its hint in brackets instead.
            System.out.println("  " + (TextUtils.isEmpty(text.getText()) ? "[" + text.getHint() + "]" : text.getText()));
        }
        // The instanceof test in the loop condition ends a leaf view at once, before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
