/*
 * Runs the app headless under Robolectric. It copies headstart.* system properties into the
 * default shared preferences, with simulation mode forced on. It then creates HeadstartService,
 * wires its binder into bindService, and opens DeviceListActivity. Once the paired-device list
 * fills, or the wait runs out, it prints the app name, the screen title and each list entry.
 */
package com.braberix.headstart.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.ui.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test (surefire skips it by default): starts the app as Android would, here
 * under Robolectric (its Application, HeadstartService in simulation mode served to bindService,
 * and DeviceListActivity) and prints what the screen lists. Each system property
 * headstart.<preference> sets that preference, e.g. -Dheadstart.simulator_delay=500. Run it from
 * the root with
 * mvn -q test -pl 002_android -am -Dtest=HeadstartLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HeadstartLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Simulation mode is written before the property loop.
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(HeadstartService.PREFERENCE_SIMULATION_MODE, true);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("headstart.")) {
                // The prefix is cut off and every value is stored as a string, so
                // -Dheadstart.simulator_delay=500 stores "500" under simulator_delay.
                preferences.putString(name.substring("headstart.".length()), System.getProperty(name));
            }
        }
        // commit writes synchronously, so the service created next already sees these preferences.
        preferences.commit();
        HeadstartService service = Robolectric.buildService(HeadstartService.class).create().get();
        // From here on, any bindService for HeadstartService receives this service's binder
        // instead of starting a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HeadstartService.class), service.onBind(null));

        DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = screen.findViewById(R.id.paired_devices);
        // This tries at most 500 rounds of a 10 ms sleep followed by a main-looper idle, about
        // five seconds. It stops as soon as the adapter holds an entry, and if none arrives only
        // the title is printed.
        for (int i = 0; i < 500 && paired.getAdapter().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(app.getString(R.string.app_name) + ": " + screen.getTitle());
        ListAdapter readers = paired.getAdapter();
        for (int i = 0; i < readers.getCount(); i++) {
            // Entries may span two lines, so each newline becomes a space to keep one reader per
            // printed line.
            System.out.println("  " + readers.getItem(i).toString().replace('\n', ' '));
        }
    }
}
