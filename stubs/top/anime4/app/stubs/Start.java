// Stand-in for the device: Robolectric hosts MainActivity, which runs against the server
// stand-ins with the production key in force, and the start prints the domain that it shows.
// README: mvn -B -q test -Dtest=Start
package top.anime4.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import top.anime4.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        try (Servers servers = new Servers()) {
            servers.publish("mirror-one.example", "{\"app\":\"a4\",\"domains\":[\"site-one.example\"]}");
            servers.status("site-one.example", 200);
            servers.status("fallback-site.example", 200);
            System.out.println("MainActivity shows: " + shownDomain());
        }
    }

    /** Launches MainActivity and waits, at most 30 s, until it shows a domain. */
    public static String shownDomain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView domainView = (TextView) content.getChildAt(0);
        // Each 100 ms poll runs the main looper with idle() so the posted setText can happen;
        // after 300 polls, 30 s, the text is returned as it stands, empty if nothing came.
        for (int i = 0; i < 300 && domainView.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return domainView.getText().toString();
    }
}
