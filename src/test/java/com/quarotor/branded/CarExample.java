/*
 * Prints the root's children, plays the first playable one through the session callback, then runs
 * the player service that this requested. It prints the command and the playing flag. The live
 * stream URL is registered first so that StreamService's player accepts it.
 */
package com.quarotor.branded;

import android.support.v4.media.MediaBrowserCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a car connects to AndroidAutoService, lists the root, plays its first playable item,
 * and Android runs the player service that this asked for.
 * Run with: mvn -q test -Dtest=CarExample
 */
@RunWith(RobolectricTestRunner.class)
public class CarExample {

    @Test
    public void drive() throws Exception {
        Car car = new Car();
        Car.addStream(car.app.getString(R.string.live_stream_url));
        String first = null;
        System.out.println("Root " + car.root() + ":");
        for (String child : car.children(car.root())) {
            System.out.println("  " + child);
            // Playable entries contain no "/ ", and their media id is the text before the first
            // space.
            if (first == null && !child.contains("/ ")) {
                first = child.substring(0, child.indexOf(' '));
            }
        }
        car.callback().onPlayFromMediaId(first, null);
        System.out.println("Command: " + car.runStartedService());
        System.out.println("Playing: " + car.app.isPlaying());
    }
}
