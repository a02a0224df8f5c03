package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.network.OkHttpClients;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import io.realm.Realm;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side driving of the onboarding screens under Robolectric: waiting for async work, opening
 * the screen an activity started, reading what a screen shows, and screenshots.
 */
final class OnbScreens {
    private OnbScreens() {
    }

    /**
     * A clean session and store, the permissions the start screens ask for, and a started stand-in
     * backend that the app's requests go to.
     */
    static BackendServer startBackend() throws IOException {
        Session.sSession = null;
        MailTimeStore.sMailtimeStore = null;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackendServer backend = new BackendServer(0);
        backend.start();
        System.setProperty("mailtime.backend", backend.url());
        OkHttpClients.setBackend(backend.url());
        return backend;
    }

    /**
     * Makes Google Play services present (DeviceUtils' check) and lets the sign-in stand-in's
     * intent resolve to an activity, as on a device with Play services.
     */
    static void installGoogleServices() {
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(gms);
        android.content.pm.ResolveInfo signIn = new android.content.pm.ResolveInfo();
        signIn.activityInfo = new android.content.pm.ActivityInfo();
        signIn.activityInfo.packageName = gms.packageName;
        signIn.activityInfo.name = "SignInHubActivity";
        signIn.activityInfo.applicationInfo = gms.applicationInfo;
        pm.addResolveInfoForIntent(new Intent(com.google.android.gms.auth.api.signin.GoogleSignInApi.ACTION_SIGN_IN), signIn);
    }

    static void stopBackend(BackendServer backend) {
        OkHttpClients.setBackend(null);
        System.clearProperty("mailtime.backend");
        backend.stop();
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity of the given type that the given one started (earlier intents for other
     * screens are passed over), waited for, then created and resumed.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, nextIntent(from, type)).setup().get();
    }

    static Intent nextIntent(Activity from, Class<?> type) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        final Intent[] intent = new Intent[1];
        waitUntil(type.getSimpleName() + " to be started", () -> {
            for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    intent[0] = i;
                    return true;
                }
            }
            return false;
        });
        return intent[0];
    }

    /** The next activity the given one started for a result, with its request code checked. */
    static Intent nextForResult(Activity from, int requestCode) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        waitUntil("an activity started for result " + requestCode, () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next.requestCode != requestCode) {
            throw new AssertionError("request code " + next.requestCode + ", not " + requestCode);
        }
        return next.intent;
    }

    /** The text of every TextView on screen (buttons included), in layout order; passwords masked. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.toString().trim().length() > 0) {
                boolean password = textView.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod;
                texts.add(password ? text.toString().replaceAll(".", "*") : text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 720;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
