/*
 * Runs StartApp against the backend this fixture starts, passing the fixture itself. It runs under
 * Robolectric with native graphics on a 360x640 dp xhdpi screen, so screenshots draw real pixels.
 */
package com.pelmezo.android.fullcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: mvn -o test -Dtest=AppStart [-Dmailtime.email=... -Dmailtime.password=... | -Dmailtime.oauthCode=...]
 * [-Dmailtime.reply=...]
 * (not part of the normal test run: its name is not a test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends BackendFixture {

    @Test
    public void start() throws Exception {
        new StartApp().run(this);
    }
}
