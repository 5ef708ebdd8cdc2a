/*
 * The start: plays the device under Robolectric, starts the server stand-in, launches the activity
 * that the manifest's launcher intent names, with PresenceApplication as the application, lets it
 * load and saves PNGs of the screen under target/. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class Start {
    @Test public void start() throws Exception {
        DeviceKeyStore.install();
        MarketServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        System.out.println("[start] application " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", launcher " + found.get(0).activityInfo.name);
        @SuppressWarnings("unchecked") Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        View welcome = waitForText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Отлично, продолжить!");
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "target/start-welcome.png");
        welcome.performClick();
        waitForText(activity.getWindow().getDecorView(), "Nintendo 64");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        save(activity.getWindow().getDecorView(), "target/start.png");
    }

    private static View waitForText(View root, String text) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            java.util.ArrayList<View> matches = new java.util.ArrayList<>();
            root.findViewsWithText(matches, text, View.FIND_VIEWS_WITH_TEXT);
            if (!matches.isEmpty()) return matches.get(0);
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + text);
    }

    private static void save(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("[start] saved " + path);
    }
}
