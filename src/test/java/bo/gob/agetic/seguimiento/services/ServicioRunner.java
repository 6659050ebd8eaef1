/*
 * Helper for the service tests: it starts the stub server, points the app's preferences at it and
 * collects every ACTION_FIN local broadcast. A test calls a Servicio.startAction method, which
 * under Robolectric only records an intent. runStartedService then runs that intent to completion
 * and reads the result from the last broadcast.
 */
package bo.gob.agetic.seguimiento.services;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import bo.gob.agetic.seguimiento.stub.ServidorStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the server stand-in on loopback with the app's settings pointing at it, and
 * Android's part of running the services the app starts.
 */
public class ServicioRunner {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServidorStub server;
    /**
     * The receiver registered in the constructor fills this list on the main looper. lastResult
     * reads the last entry, so running it before any service has finished throws
     * IndexOutOfBoundsException.
     */
    public final List<Intent> broadcasts = new ArrayList<>();

    public ServicioRunner() throws Exception {
        server = new ServidorStub().start();
        pointAt(server.host());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Servicio.ACTION_FIN));
    }

    /** Sets the app's server address, as the settings screen does. */
    public void pointAt(String host) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("customhost", true).putString("host", host).commit();
        // These static fields are cleared so that the new host is read from the preferences
        // instead of an address set earlier.
        Servidor.context = null;
        Servidor.url = null;
    }

    /** Runs the service the app started last, as Android would, and delivers its broadcast. */
    public RespuestaEnum runStartedService() throws InterruptedException {
        // Robolectric records a started service instead of running it, so the intent is taken here
        // and the service is built from it by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<Servicio> controller = Robolectric.buildService(Servicio.class, intent).create().startCommand(0, 1);
        // The service's private worker looper is reached by reflection. Idling that looper handles
        // the queued start, which passes the work to the service's thread. join then waits up to
        // 20 s for that thread, and idling the main looper delivers the broadcast to the receiver.
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(looper).idle();
        controller.get().thread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        return lastResult();
    }

    public RespuestaEnum lastResult() {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // The result travels as a RespuestaEnum ordinal. A missing extra gives -1, which throws
        // ArrayIndexOutOfBoundsException.
        return RespuestaEnum.values()[last.getIntExtra(Servicio.MESSAGE, -1)];
    }

    public RespuestaEnum signIn(String user, String password) throws InterruptedException {
        Servicio.startActionAuthenticate(app, user, password);
        return runStartedService();
    }

    public RespuestaEnum signInAndDownload() throws InterruptedException {
        signIn("supervisor", "clave123");
        // The download is started with the token that the sign-in just stored in the session.
        Servicio.startActionDownload(app, new SessionManager(app).getString("token"));
        return runStartedService();
    }
}
