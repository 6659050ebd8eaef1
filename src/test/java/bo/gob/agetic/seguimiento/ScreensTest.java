/*
 * Robolectric tests that drive the app's screens. Each test signs in through the base class's
 * helpers, then checks one thing: the main screen's header and first fragment, the login error
 * dialog, each drawer entry, or the project list filled by a download. The drawer test steps the
 * main looper by hand so that the drawer animation and the fragment swaps finish before anything
 * is checked.
 */
package bo.gob.agetic.seguimiento;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import bo.gob.agetic.seguimiento.fragments.PlaceholderFragment;
import bo.gob.agetic.seguimiento.fragments.ProjectsFragment;
import bo.gob.agetic.seguimiento.services.RespuestaEnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ScreenTestBase {

    @Test
    public void signInReachesTheMainScreenWithTheUsersName() throws Exception {
        MainActivity main = signIn();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The expected name is the same one ServicioTest expects the session to keep after this
        // sign-in.
        assertEquals("Ana Quispe Mamani", ((TextView) nav.getHeaderView(0).findViewById(R.id.username)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ProjectsFragment);
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreenWithTheError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // typeAndSignIn hands back the sign-in result, so a wrong password shows up as
        // authenticationError rather than as an exception.
        assertEquals(RespuestaEnum.authenticationError, typeAndSignIn(login, "supervisor", "otra"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.error_autenticacion), ((TextView) alert.findViewById(R.id.message)).getText().toString());
        // The login activity must not finish when sign-in fails, so the user stays on it to try
        // again.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void theDrawerOpensEachScreen() throws Exception {
        MainActivity main = signIn();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The home item opens the drawer; the assertion after the loop depends on this.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The drawer opens through a scroller. The loop steps 40 frames of 16 ms each (640 ms in
        // all) and calls computeScroll every frame to move it on. Without the loop the drawer
        // would still be opening when isDrawerOpen is checked.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_ajustes, 0);
        idle();
        // Settings is a framework PreferenceFragment, so it lives in the platform fragment
        // manager, not in the support manager that the other screens use.
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
        assertNotNull(settings.findPreference("host"));

        nav.getMenu().performIdentifierAction(R.id.nav_acerca, 0);
        idle();
        Fragment about = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(about instanceof PlaceholderFragment);
        assertEquals("Acerca de", ((TextView) about.getView().findViewById(R.id.title)).getText().toString());
        // Opening the about screen must also remove the settings fragment from the platform
        // manager; otherwise both would occupy main_content.
        assertEquals(null, main.getFragmentManager().findFragmentById(R.id.main_content));

        nav.getMenu().performIdentifierAction(R.id.nav_galeria, 0);
        // The gallery entry starts a separate activity instead of swapping a fragment, so the
        // check reads the next started intent.
        assertEquals(PicturesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        nav.getMenu().performIdentifierAction(R.id.nav_proyectos, 0);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ProjectsFragment);
    }

    @Test
    public void downloadButtonFillsTheProjectList() throws Exception {
        MainActivity main = signInAndDownload();
        RecyclerView rv = main.findViewById(R.id.rv);
        // ServicioTest checks the same count of two projects in the database after a download.
        assertEquals(2, rv.getAdapter().getItemCount());
    }
}
