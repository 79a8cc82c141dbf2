/*
 * The start: runs the app in Robolectric as Android would. It installs the app now (the package's
 * firstInstallTime), opens MainActivity, runs the DisplayService that the app asks to start, prints
 * the address the TV opens and keeps the main looper and the server running until it is stopped.
 * Its name keeps it out of the plain test run: mvn test -Dtest=Start
 */
package com.evtario.socketq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Application app = Screens.install(0);
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(DisplayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("SocketQ is running; the TV opens http://localhost:" + DisplayService.port + "/");
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
