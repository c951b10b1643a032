package com.gardemex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: README's start command runs it. The host launches the manifest's
 * launcher activity, runs for a while as a device would and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host().printScreens();
        System.out.println("API stand-in at " + Host.api().apiUrl());
        host.launch();
        host.run(Long.getLong("gardemex.run.millis", 5000));
        host.printCurrent();
        host.close();
    }
}
