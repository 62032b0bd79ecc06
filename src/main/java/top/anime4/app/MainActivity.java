/*
 * Shows one TextView and fills it with the domain DomainResolver returns, worked out on a new
 * thread and posted back with runOnUiThread, because views may only be changed on the UI thread.
 */
package top.anime4.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView domainView = new TextView(this);
        setContentView(domainView);
        // resolve() blocks on the network for seconds, so it runs off the main thread.
        new Thread(() -> {
            String domain = new DomainResolver(this).resolve();
            runOnUiThread(() -> domainView.setText(domain));
        }).start();
    }
}
