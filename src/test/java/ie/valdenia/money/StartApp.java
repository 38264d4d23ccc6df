/*
 * Runs one launch under native graphics and reuses a server already listening on port 18080,
 * starting and later stopping its own only when none answers.
 */
package ie.valdenia.money;

import android.app.Activity;
import android.content.Intent;

import ie.valdenia.stubserver.MoneyServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (README: "Start the app"): launches the manifest's launcher
 * activity under Robolectric, follows the app to the screen it lands on, prints that screen's
 * visible texts and saves a picture of it as target/screen.png. Uses the backend replacement on
 * 127.0.0.1:18080, starting one if none is running. Not part of the test run (its name doesn't
 * match surefire's test patterns); run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Null when another server answers, so the finally block stops only a server this run
        // started.
        MoneyServer server = serverRunning() ? null : MoneyServer.start(18080);
        try {
            Activity launcher = Robolectric.buildActivity(StartupActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            Activity landed = AppDriver.follow(launcher, 10);
            AppDriver.settle(1000);
            System.out.println("Screen: " + landed.getClass().getSimpleName());
            for (String text : AppDriver.visibleTexts(landed)) {
                System.out.println("  " + text);
            }
            // The path is relative, so the file lands under target in the directory the run starts
            // from.
            File picture = new File("target/screen.png");
            AppDriver.savePicture(landed, picture);
            System.out.println("Picture: " + picture.getAbsolutePath());
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static boolean serverRunning() {
        // A connection that opens means something is listening, whatever it is; refusal or any
        // other IOException counts as no server.
        try (Socket socket = new Socket("127.0.0.1", 18080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
