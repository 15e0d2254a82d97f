package com.elrodex.pool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sheets.SheetsStandIn;

/**
 * The start: runs the app in Robolectric, its host here, as Android would (the launcher activity
 * from the manifest, then the service it starts), with the Sheets stand-in up, and prints what the
 * main screen shows. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PoolStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        SheetsStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()),
                service).create().startCommand(0, 1);
        Thread.sleep(1100); // the clock's first tick
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println();
        print(activity.getWindow().getDecorView());
    }

    /** Prints each shown text of the view tree, one line each. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString().trim();
            if (text.isEmpty()) text = "[" + textView.getHint() + "]";
            System.out.println(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
