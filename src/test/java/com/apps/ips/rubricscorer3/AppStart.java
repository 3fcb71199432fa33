/*
 * Helpers that drive the app under Robolectric the way a device would: sign in, open the launcher
 * screen, move screens through their lifecycles, press Back and read or write the database. Every
 * screen opened through launch or follow is recorded, so reset can close them and clear the
 * database and sign-in before the next test. Each step ends with idle, which runs what the main
 * looper has pending, including work posted up to two seconds ahead, so tests see Firebase
 * callbacks and screen updates before they assert.
 */
package com.apps.ips.rubricscorer3;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app for the tests as a device would: a teacher signs in through Firebase Auth, the
 * launcher activity named by the manifest opens, and the database events run on the main looper.
 */
final class AppStart {
    /** The screens the tests opened; each closes before the next test, as its listeners would fire. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Not meant to be instantiated; all members are static.
     */
    private AppStart() {
    }

    /** Closes the screens an earlier test left open, empties the database and signs out, as on a new device. */
    static void reset() {
        // Steps each screen down in order, pause then stop then destroy, because a controller
        // moves through one lifecycle state at a time; the state is read once, before the steps,
        // so a screen already stopped is only destroyed.
        for (ActivityController<?> screen : opened) {
            Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
            if (state != Lifecycle.State.DESTROYED) {
                screen.destroy();
            }
        }
        opened.clear();
        FirebaseAuth.getInstance().signOut();
        // Removing the root clears every user's data; idle then lets the removal and the sign-out
        // finish.
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    /** Signs in the account the token names; returns its uid. */
    static String signIn(String token) {
        // Sign-in does not finish at once; idle runs what it posted before the uid is read, and
        // getUid returns null if no one is signed in.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        idle();
        return FirebaseAuth.getInstance().getUid();
    }

    /** Opens the manifest's launcher activity and lets the data chain load. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, as a launch from the home
        // screen would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        opened.add(controller);
        idle();
        return controller;
    }

    /** Runs what is posted to the main looper, delayed posts of the next seconds included. */
    static void idle() {
        // idleFor runs delayed posts due in the next two seconds; the second call then runs
        // whatever those posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that {@code from} started last, from its intent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the recorded list, so each started activity
        // can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or another class was, and shows the intent received.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller;
    }

    /** The screen that {@code from} starts comes to the front; {@code from} stops under it. */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> type) {
        // Idles first so pending work that starts the next screen has run before from stops and
        // its intent is read.
        idle();
        // Pausing and stopping from mimics the new screen covering it.
        from.pause().stop();
        return follow(from.get(), type);
    }

    /** The screen on top has finished: {@code to} comes back. */
    static void backTo(ActivityController<? extends Activity> to) {
        // restart then resume matches a screen that comes back into view after the one above it
        // finished.
        to.restart().resume();
        idle();
    }

    /** Back as Android 13+ delivers it: to the window's topmost back callback. */
    static void pressBack(Activity activity) {
        // Calls the topmost registered back callback directly; SettingsPDFHeader registers such a
        // callback from API 33, so this reaches its saveAndClose.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        idle();
    }

    /** A database node from key, value pairs. */
    static Map<String, Object> node(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads arguments in pairs, key then value: node("a", 1, "b", 2) gives {a=1, b=2}; keys
        // must be Strings, and an odd count fails on the last missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Stores a value at a path below users/<uid>/, as the app stores it. */
    static void write(String uid, String path, Object value) {
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).setValue(value);
    }

    /** The value stored at a path below users/<uid>/. */
    static DataSnapshot read(String uid, String path) {
        // A one-element array lets the lambda store the snapshot; it stays null if the read has
        // not succeeded by the end of idle.
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path).get()
                .addOnSuccessListener(snapshot -> result[0] = snapshot);
        idle();
        return result[0];
    }
}
