/*
 * Hosts the navigation drawer and shows the chosen section in main_content. A drawer item either
 * swaps the content or, for the gallery, starts PicturesActivity without touching the content or
 * title. The drawer closes after every choice. The settings section is a framework fragment held
 * by getFragmentManager(), the others are support fragments, and both managers place into the same
 * container, so showSection clears the framework one before any support one is shown. Results of
 * activities the fragments start arrive here and are passed to every support fragment.
 */
package bo.gob.agetic.seguimiento;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import bo.gob.agetic.seguimiento.fragments.PlaceholderFragment;
import bo.gob.agetic.seguimiento.fragments.PreferencesFragment;
import bo.gob.agetic.seguimiento.fragments.ProjectsFragment;

/**
 * Pantalla principal: menú lateral y, en main_content, la sección elegida.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Called after the listener is added so the toolbar icon matches the drawer's current open
        // or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only on a first start: after recreation the fragment managers restore the shown section
        // themselves, and selecting again would replace it with a fresh one.
        if (savedInstanceState == null) {
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_proyectos));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; other items go to the
        // default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        String title = item.getTitle().toString();
        switch (item.getItemId()) {
            case R.id.nav_proyectos:
                showSection(ProjectsFragment.newInstance(title), title);
                break;
            case R.id.nav_galeria:
                startActivity(new Intent(this, PicturesActivity.class));
                break;
            case R.id.nav_ajustes:
                // Passing null clears both kinds of fragment and sets the title; the framework
                // settings fragment is then placed in the emptied container.
                showSection(null, title);
                getFragmentManager().beginTransaction().replace(R.id.main_content, new PreferencesFragment()).commit();
                break;
            case R.id.nav_acerca:
                showSection(PlaceholderFragment.newInstance(title), title);
                break;
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Puts the fragment in main_content; the settings screen is a framework fragment, so whichever
     * kind is not shown is taken out.
     */
    private void showSection(Fragment fragment, String title) {
        // Looked up through the framework manager, which only holds the settings fragment.
        android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.main_content);
        if (settings != null)
            getFragmentManager().beginTransaction().remove(settings).commit();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
        else if (current != null)
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        setTitle(title);
    }

    /**
     * The fragments start the camera and the gallery on this activity, so their results are handed
     * on to them here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Null entries in the support manager's list are skipped.
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
