// Stand-in for Answers (Fabric analytics), a service not rebuilt here: it writes each event to the
// Android log and sends nothing.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logLogin(LoginEvent event) {
        Log.d("Answers", event.toString());
    }
}
