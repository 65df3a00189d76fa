package com.zenvinex.taxista.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvinex.taxista.CodigoSeguridadActivity;
import com.zenvinex.taxista.stubs.ServidorStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as the phone's launcher would, with Robolectric as the Android host and the
 * stubs/ server as the app's server: CodigoSeguridadActivity first, then each activity that the
 * app itself starts, and prints the texts that the last screen shows.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static final String DISPOSITIVO = "a1b2c3d4e5f60718";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ServidorStub servidor = new ServidorStub().start();
        // Background work runs at once, so the screen is settled after the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A phone has an ANDROID_ID; this one is registered in stubs/datos.json.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DISPOSITIVO);
        Activity activity = Robolectric.buildActivity(CodigoSeguridadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The host starts each activity that the app asks for (the permission screens aside).
        for (Activity siguiente = activity; siguiente != null; siguiente = siguiente(activity)) {
            activity = siguiente;
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        imprimir(activity.getWindow().getDecorView());
        servidor.stop();
    }

    private static Activity siguiente(Activity activity) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                Activity siguiente = Robolectric.buildActivity(Class.forName(
                        intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return siguiente;
            }
        }
        return null;
    }

    private static void imprimir(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence texto = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (texto != null && texto.length() > 0) {
                System.out.println(texto);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
