/*
 * Runs as a single JUnit test that starts JepServer and lets MainActivity choose the first screen
 * for DEVICE. It then builds that screen and prints its class name, followed by the text and any
 * hint of each TextView, reached by a depth-first walk of the view tree.
 */
package valnelio.com.justaccesspay_esercente;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, not a test: runs the app from MainActivity against stubs/JepServer.java and prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        JobsTest.startServer();
        // JobsTest.start returns the full class name of the started activity, which is loaded here
        // and built on its own.
        Activity screen = Robolectric.buildActivity(Class.forName(JobsTest.start(JobsTest.DEVICE))
                .asSubclass(Activity.class)).setup().get();
        System.out.println("Schermata: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // EditText extends TextView, so input fields print their text and hint here; only
        // ViewGroups are walked further.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  \"" + text.getText() + "\"" + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
