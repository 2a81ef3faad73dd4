/*
 * Starts one activity of the app under Robolectric the way the launcher or a VIEW intent would,
 * lets its main looper run, then prints the visible texts and saves a PNG of the window. The
 * activity is found by resolving the intent against the app's manifest, so the one whose filter
 * matches is the one started.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start, not a test: runs the manifest's launcher activity (or, with -Dstart=FILE|URL,
 * the activity that takes a VIEW intent for it), prints what the screen shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // An empty property means a plain launcher start.
        String arg = System.getProperty("start", "");
        Intent intent;
        if (arg.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            Uri uri = arg.contains("://") ? Uri.parse(arg) : Uri.fromFile(new File(arg).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, arg.contains("://") ? null : "video/*");
        }
        // Limits resolution to this app's own activities.
        intent.setPackage("com.nortalix.bsplayeran");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // What the system does and Robolectric doesn't: bind the service, hand the video view a surface.
        PlaybackHost.bindService();
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        PlaybackHost.surface(activity, null);
        // Runs main-looper tasks due within the next two seconds, such as delayed UI updates,
        // before the screen is read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        System.out.println("Activity: " + cls.getName());
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; the qualifiers give a 411x731 dp screen
        // at mdpi, where one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The startPng property can redirect the file; its parent folders are created first.
        File png = new File(System.getProperty("startPng", "target/start.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole; the walk goes depth first.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
