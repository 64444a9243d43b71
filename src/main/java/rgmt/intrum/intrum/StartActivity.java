package rgmt.intrum.intrum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher. Keeps itself in Constants.startActivity and starts Intrum; it stays beneath Intrum's
 * transparent theme until Intrum.hideLoading finishes it once the page has loaded.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.startActivity = this;
        startActivity(new Intent(this, Intrum.class));
    }
}
