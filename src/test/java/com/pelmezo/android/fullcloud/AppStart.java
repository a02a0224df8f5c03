package com.pelmezo.android.fullcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The README's start command: mvn -o test -Dtest=AppStart [-Dmailtime.email=... -Dmailtime.password=...]
 * (not part of the normal test run: its name is not a test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = OnbScreens.startBackend();
        try {
            new StartApp().run(backend);
        } finally {
            OnbScreens.stopBackend(backend);
        }
    }
}
