package stubs.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.LoginServer;
import stubs.server.ReplacementServer;

/**
 * Not a test (surefire's patterns do not match the name): what the start command runs. It starts
 * the replacement server with a login user, boots the app, launches the activity Android would
 * launch from the home screen, answers the permission request as a user who allows it, writes a
 * screenshot (-Dapp.screenshot, default target/screenshots/app.png) and prints the texts on the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        try (ReplacementServer server = ReplacementServer.start()) {
            new LoginServer()
                    .addUser(System.getProperty("app.user", "technician"), System.getProperty("app.password", "secret"))
                    .setConfiguration(30, true, 80, true)
                    .setFirmware("1", "GBR1.zip", 1.3f, "gbr1".getBytes(StandardCharsets.UTF_8),
                            "FFMB.zip", 2.1f, "ffmb".getBytes(StandardCharsets.UTF_8))
                    .register(server);

            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName());
            PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup()) {
                Activity activity = controller.get();
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length];
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                }
                shadowOf(Looper.getMainLooper()).idle();

                View decor = activity.getWindow().getDecorView();
                File png = new File(System.getProperty("app.screenshot", "target/screenshots/app.png"));
                png.getAbsoluteFile().getParentFile().mkdirs();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screen: " + activity.getClass().getName());
                System.out.println("screenshot: " + png.getAbsolutePath());
                System.out.println("texts on screen:");
                for (String text : texts(decor, new ArrayList<>())) {
                    System.out.println("  " + text);
                }
            }
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                out.add(textView.getText().toString());
            } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                out.add("[hint] " + textView.getHint());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
