package bo.gob.agetic.seguimiento;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import bo.gob.agetic.seguimiento.services.RespuestaEnum;
import bo.gob.agetic.seguimiento.services.ServicioRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen tests' common part: the server stand-in, the permissions a user grants, and signing in
 * through the login screen.
 */
public abstract class ScreenTestBase {
    protected ServicioRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new ServicioRunner();
        shadowOf(runner.app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
        // FileProvider keeps its roots in a static cache; each test has its own files folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
    }

    @After
    public void tearDown() {
        runner.server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the user and password on the login screen and runs the sign-in it starts. */
    protected RespuestaEnum typeAndSignIn(LoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.usuario)).setText(user);
        ((EditText) login.findViewById(R.id.clave)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return runner.runStartedService();
    }

    /** Signs in through the login screen and opens the main screen it leads to. */
    protected MainActivity signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(RespuestaEnum.authenticado, typeAndSignIn(login, "supervisor", "clave123"));
        Intent next = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Signs in and downloads the projects with the button on the projects screen. */
    protected MainActivity signInAndDownload() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.update_projects).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_aceptar).performClick();
        assertEquals(RespuestaEnum.actualizado, runner.runStartedService());
        idle();
        return main;
    }

    /** The row at the position of a list on screen, laid out. */
    protected static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at the position of a list on screen. */
    protected static void tapRow(RecyclerView rv, int position) {
        row(rv, position).performClick();
        idle();
    }

    /** The camera app: writes a white photo to the file behind the address the app gave it. */
    protected ShadowActivity.IntentForResult shoot(Activity activity) throws Exception {
        ShadowActivity.IntentForResult shot;
        do {
            shot = shadowOf(activity).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction()));
        Uri output = (Uri) shot.intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
        File file = new File(runner.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (OutputStream out = new FileOutputStream(file)) {
            white.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return shot;
    }

    protected static void develop(Activity activity, ShadowActivity.IntentForResult shot) {
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        idle();
    }
}
