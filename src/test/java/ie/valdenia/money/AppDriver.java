package ie.valdenia.money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.UserDeviceRequest;
import ie.valdenia.moneysdk.model.UserToken;
import ie.valdenia.stubserver.MoneyServer;

import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app under Robolectric the way the system would: an activity that starts another is
 * followed to it, and the screen reached can be read and pictured.
 */
public final class AppDriver {

    /** The longest wait for an SDK answer: the app's HTTP timeouts (45 s) bound it. */
    private static final long ANSWER_WAIT_MILLIS = 60_000;

    private static ActivityController<HomeActivity> homeController;

    private AppDriver() {
    }

    /**
     * Runs the main looper and lets background work (network, tasks) post back for a while, and
     * as long as an SDK request is on its way: the user waits for its answer.
     */
    public static void settle(long millis) {
        pass(millis);
        long end = System.currentTimeMillis() + ANSWER_WAIT_MILLIS;
        while (requestOnItsWay() && System.currentTimeMillis() < end) {
            pass(20);
        }
    }

    private static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /**
     * Runs what is due on the main looper. A requested layout holds every posted message back
     * until the next frame; while frames are paused, that frame comes as on a device.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Message head = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        if (head != null && head.getTarget() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }

    /** Retrofit names its thread after the request it runs, and "Retrofit-Idle" once it is answered. */
    private static boolean requestOnItsWay() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            String name = threads[i].getName();
            if (name.startsWith("Retrofit-") && !name.equals("Retrofit-Idle")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signs a seeded user in through the SDK as the login screens do, activating this device with
     * the code the server issued when it asks for one. The session is left OPENING, as after the
     * login screens, for HomeActivity to open.
     */
    public static void signIn(MoneyServer server, String countryCode, String mobile, String pin) {
        Session session = Session.getInstance();
        Error error = AppDriver.<UserToken>await(cb -> session.login(countryCode, mobile, pin, cb));
        if (error == Error.DEVICE_NOT_VERIFIED) {
            settle(300);
            String deviceUuid = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("moneysdk.general", 0).getString("device.uuid", "");
            String code = server.lastDeviceCode(deviceUuid);
            if (AppDriver.<UserDeviceRequest.Response>await(cb -> session.registerDevice(code, cb)) != null) {
                throw new AssertionError("device not activated");
            }
            error = AppDriver.<UserToken>await(cb -> session.login(countryCode, mobile, pin, cb));
        }
        if (error != null) {
            throw new AssertionError("sign-in failed: " + error);
        }
    }

    /** Signs a seeded (+95) user in and opens Home, where the login screens land. */
    public static HomeActivity home(MoneyServer server, String mobile, String pin) {
        signIn(server, "+95", mobile, pin);
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        settle(1500);
        return homeController.get();
    }

    /** Turns the device: the last Home is built again from its saved state, screens included. */
    public static HomeActivity turnHome() {
        homeController.recreate();
        settle(1500);
        return homeController.get();
    }

    /** Runs an SDK call and waits for its callback; returns its error, or null on success. */
    public static <T> Error await(Consumer<Callback<T>> call) {
        Error[] error = new Error[1];
        boolean[] done = new boolean[1];
        call.accept(new Callback<T>() {
            @Override
            public void onResult(T result) {
                done[0] = true;
            }

            @Override
            public void onError(Error e, ErrorResponse errorResponse) {
                error[0] = e;
                done[0] = true;
            }

            @Override
            public void onTimeout() {
                error[0] = Error.UNEXPECTED;
                done[0] = true;
            }
        });
        long end = System.currentTimeMillis() + ANSWER_WAIT_MILLIS;
        while (!done[0] && System.currentTimeMillis() < end) {
            settle(0);
        }
        if (!done[0]) {
            Thread.getAllStackTraces().forEach((t, stack) -> System.err.println(t + " " + Arrays.toString(stack)));
            throw new AssertionError("no answer");
        }
        return error[0];
    }

    /** Starts the activity an intent names and brings it to the resumed state. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows each activity that the current one starts until none starts another. */
    public static Activity follow(Activity activity, int maxSteps) throws ClassNotFoundException {
        for (int i = 0; i < maxSteps; i++) {
            settle(300);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            activity = start(next);
        }
        return activity;
    }

    /**
     * Lets time pass until the activity shows the text, as the user watches for a message that
     * goes away by itself; false if it never comes while an answer may still be on its way.
     */
    public static boolean seen(Activity activity, String text) {
        long end = System.currentTimeMillis() + ANSWER_WAIT_MILLIS;
        while (!visibleTexts(activity).contains(text) && System.currentTimeMillis() < end) {
            pass(20);
        }
        return visibleTexts(activity).contains(text);
    }

    /** The texts on screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePicture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The user allows a permission the activity asked for (BaseActivity's request code 1111). */
    public static void grant(Activity activity, String permission) {
        Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        shadowOf(activity).grantPermissions(permission);
        activity.onRequestPermissionsResult(1111, new String[]{permission},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        settle(100);
    }

    /** Types digits on the app's number pad (KeyboardView or MoneyKeyboard) inside a view. */
    public static void press(View pad, String digits) {
        int[] keys = {ie.valdenia.money.consumer.R.id.t9_key_0, ie.valdenia.money.consumer.R.id.t9_key_1,
                ie.valdenia.money.consumer.R.id.t9_key_2, ie.valdenia.money.consumer.R.id.t9_key_3,
                ie.valdenia.money.consumer.R.id.t9_key_4, ie.valdenia.money.consumer.R.id.t9_key_5,
                ie.valdenia.money.consumer.R.id.t9_key_6, ie.valdenia.money.consumer.R.id.t9_key_7,
                ie.valdenia.money.consumer.R.id.t9_key_8, ie.valdenia.money.consumer.R.id.t9_key_9};
        for (char c : digits.toCharArray()) {
            pad.findViewById(keys[c - '0']).performClick();
        }
        settle(0);
    }

    /** Taps the shown view whose text is exactly the given one (for views with no id). */
    public static void tapText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                settle(100);
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The user takes a moment before tapping again: the app drops a tap within a second of the last. */
    public static void moment() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
}
