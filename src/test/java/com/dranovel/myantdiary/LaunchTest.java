/*
 * Drives ActivitySplashScreen in Robolectric against the server inherited from AppTestBase, in
 * three cases. A normal start must start ActivityLogin. A maintenance flag in the server data must
 * put the maintenance string in textoProgreso and start nothing. A stopped server must hide the
 * progress bar and show the unknown-error string. Each test builds a fresh activity, so server
 * state is set before setup().
 */
package com.dranovel.myantdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher checks the server and goes on to login, or shows the maintenance text. */
public class LaunchTest extends AppTestBase {

    @Test
    public void signedOutLaunchReachesLogin() {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        // The splash screen decides after its server reply, so the test waits on peek, which
        // leaves the intent queued for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void maintenanceShowsItsText() throws Exception {
        // The flag is put into the server data before the activity is built, because the splash
        // screen checks the server during setup().
        server.data().put("maintenance", true);
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        TextView progreso = splash.findViewById(R.id.textoProgreso);
        String text = splash.getString(R.string.the_anthill_is_in_maintenance);
        // Waiting on the text first lets the server reply land; only after that does the absence
        // of a started activity show that maintenance stops the launch.
        waitFor(() -> text.equals(progreso.getText().toString()));
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
    }

    @Test
    public void unreachableServerStopsTheSpinnerAndSaysSo() {
        server.stop();
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(splash.getString(R.string.unknown_error), ((TextView) splash.findViewById(R.id.textoProgreso)).getText().toString());
    }
}
