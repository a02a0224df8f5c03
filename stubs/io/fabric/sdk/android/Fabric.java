// Stand-in for Fabric (io.fabric.sdk.android), a service not rebuilt here: it starts no kit.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        // Only logs; real Fabric.with initializes and starts the given kits.
        Log.d("Fabric", "with " + kits.length + " kit(s)");
    }
}
