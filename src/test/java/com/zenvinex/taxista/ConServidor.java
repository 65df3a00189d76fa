package com.zenvinex.taxista;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvinex.taxista.stubs.ServidorStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Each test gets a fresh stubs/ server; AsyncTasks run their background part at once, so the
 * screen is settled once the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServidor {

    protected ServidorStub servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new ServidorStub().start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app-wide broadcast manager outlives a test; receivers of earlier screens go with it.
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    @After
    public void detenerServidor() {
        servidor.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity of this app that the given one started, or null. */
    protected static Intent siguiente(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent;
            }
        }
        return null;
    }

    protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        idle();
        return activity;
    }
}
