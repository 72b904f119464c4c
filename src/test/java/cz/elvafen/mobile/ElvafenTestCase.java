package cz.elvafen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

/**
 * Base of the app's tests: the stand-in servers run with their own data, and the app starts as a
 * new process would (ElvafenManager and API keep process-wide state in static fields).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ElvafenTestCase {
    protected Application app;

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setOnline(true);
        Field initialized = ElvafenManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        ElvafenManager.INSTANCE = null;
        ElvafenApp.elvafenManager = ElvafenManager.getInstance();
        ElvafenApp.elvafenManager.initialize(app);
        API.loggedUser = null;
        API.status_logged_in = false;
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
    }

    /** Logs the given user in through the app's API, as LoginActivity does. */
    protected void login(String user, String password) {
        ElvafenApp.elvafenManager.api.login(user, password);
    }

    /** Runs the main looper for the given time, and what it posts (AsyncTask results among them). */
    protected static void idle(long millis) {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 50 + 1));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds, at most about 10 s: AsyncTasks work on their own threads. */
    protected static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(50);
        }
        org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
