package com.elrodex.pool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helpers: start the app's screens as on a first start, and drive its views and dialogs. */
final class Screens {
    private static final Map<Field, Object> firstValues = new HashMap<>();
    /** The lifecycle of the Pool that startPool started last. */
    static ActivityController<Pool> poolScreen;

    /** Puts the app's statics back as they were at first load, writes the address file, starts Pool. */
    static Pool startPool(String addressCsv) throws Exception {
        for (Class<?> c : new Class<?>[]{Pool.class, Display.class, Address.class}) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod)) continue;
                f.setAccessible(true);
                if (Modifier.isFinal(mod)) {
                    if (f.get(null) instanceof List) ((List<?>) f.get(null)).clear();
                } else if (firstValues.containsKey(f)) {
                    f.set(null, firstValues.get(f));
                } else {
                    firstValues.put(f, f.get(null));
                }
            }
        }
        if (addressCsv != null) {
            try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Neighbors.csv", 0)) {
                out.write(addressCsv.getBytes());
            }
        }
        poolScreen = Robolectric.buildActivity(Pool.class).setup();
        return poolScreen.get();
    }

    static Settings settings() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /** Runs the main looper until the condition holds, as background tasks finish. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's message. */
    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the app's popup (Utilities.popup), reads it as "title: message" and closes it. */
    static String popup() throws InterruptedException {
        idleUntil(() -> dialog() instanceof android.app.AlertDialog && dialog().isShowing());
        String text = shadowOf(dialog()).getTitle() + ": " + message();
        dialog().dismiss();
        return text;
    }

    /** Clicks a button of the latest dialog, which is either kind of AlertDialog. */
    static void click(int which) {
        Dialog d = dialog();
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The child of the group whose text is the given one. */
    static View child(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        }
        throw new AssertionError("no " + text);
    }

    /** Whether a shown view of the tree has the text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The texts of the group's children, joined by "|". */
    static String texts(ViewGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            sb.append(i > 0 ? "|" : "").append(v instanceof TextView ? ((TextView) v).getText()
                    : texts((ViewGroup) v));
        }
        return sb.toString();
    }
}
