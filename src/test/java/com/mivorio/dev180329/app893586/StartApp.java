/*
 * Starts the app on a 411 by 731 dp xhdpi screen with native graphics. It opens the home screen,
 * or the page named by the page system property. ServiceHost is set up before the activity so that
 * its bindService calls reach real services. The started services are drained after setup. Then
 * the decor view is drawn into a PNG, and the visible texts are printed.
 */
package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: the home screen, or the page named by -Dpage=&lt;class&gt;; writes
 * target/screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty property chooses HomeActivity. A name without a dot gets this class's package
        // in front. asSubclass throws if the class found is not an Activity.
        String page = System.getProperty("page", "");
        Class<? extends Activity> type = page.isEmpty() ? HomeActivity.class
                : Class.forName(page.contains(".") ? page : getClass().getPackage().getName() + "." + page)
                        .asSubclass(Activity.class);
        // Services are bound and started as on a device, so a page gets its playlist and player.
        ServiceHost services = new ServiceHost(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // setup has started the activity, and the intents it started during that are delivered
        // only here, so the screen shows their results.
        services.run();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes whatever size the decor view was laid out at.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + type.getSimpleName() + ": " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so no descendant of it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed depth-first in child order, and empty TextViews are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
