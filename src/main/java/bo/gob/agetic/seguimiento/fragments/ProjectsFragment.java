/*
 * Shows the signed-in user's projects from the local database in a list and lets the user wipe and
 * re-download them from the server. onCreateView loads the stored projects for the session's
 * "id_usuario" and fills the navigation header with the session name and email. It wires both the
 * swipe gesture and the floating button to the same confirmation dialog. Confirming deletes the
 * local projects, empties the list and starts the download through Servicio with the session
 * token. The service's result arrives as a local broadcast, received only between onResume and
 * onPause, and the receiver either reloads the list or shows an error.
 */
package bo.gob.agetic.seguimiento.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import bo.gob.agetic.seguimiento.App;
import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.adapters.RVAdapter;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Project;
import bo.gob.agetic.seguimiento.services.RespuestaEnum;
import bo.gob.agetic.seguimiento.services.Servicio;
import bo.gob.agetic.seguimiento.services.Servidor;
import bo.gob.agetic.seguimiento.services.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ProjectsFragment extends Fragment{

    /**
     * Key under which newInstance stores its one argument; onCreateView reads it back from the
     * arguments bundle.
     */
    public static final String ARG_SECTION_TITLE = "section_number";
    RecyclerView rv;
    SessionManager session;
    RVAdapter adapter;
    DataBase db;
    View parentLayout;
    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Filled by initializeData and handed to the adapter once; later refreshes pass fresh lists
     * through adapter.newList instead of reassigning this field.
     */
    private List<Project> projects;
    FloatingActionButton dowloadProjectButton;

    /**
     * Passes opcion through setArguments so that Android can restore it when it recreates the
     * fragment.
     */
    public static Fragment newInstance(String opcion) {
        ProjectsFragment fragment = new ProjectsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_TITLE, opcion);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // db must exist before initializeData, which reads the projects from it.
        db = new DataBase(getContext());
        projects = new ArrayList<>();
        View rootView = inflater.inflate(R.layout.section_projects, container, false);

        // session must be set before initializeData, which reads "id_usuario" from it, and before
        // the header text below is filled.
        session = new SessionManager(getContext());
        getArguments().getString(ARG_SECTION_TITLE);

        // The host activity must contain drawer_layout and nav_view; parentLayout then anchors
        // every Snackbar this fragment shows, including those from the broadcast receiver.
        parentLayout = getActivity().findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        View hView = navigationView.getHeaderView(0);
        TextView nav_user = (TextView)hView.findViewById(R.id.username);
        TextView nav_email = (TextView)hView.findViewById(R.id.email);
        nav_user.setText(session.getString("name").toString());
        nav_email.setText(session.getString("email").toString());

        mySwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

        // Only a warning: the projects already stored locally still load below without a
        // connection.
        if(! Servidor.conexionDisponible())
            Snackbar.make(parentLayout, "NO CUENTA CON CONEXION A INTERNET", Snackbar.LENGTH_LONG).setAction("Action", null).show();

        // Must run before the adapter is built, because the adapter receives the list that
        // initializeData assigns to projects.
        initializeData();

        rv = (RecyclerView) rootView.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        adapter = new RVAdapter(projects);
        rv.setAdapter(adapter);

        // The swipe gesture turns the spinner on by itself, so every exit path below has to turn
        // it off again: at once when offline, on Cancel, or in the broadcast receiver after
        // Accept.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i("REFRESH", "onRefresh called from SwipeRefreshLayout");
                        if (!Servidor.conexionDisponible()) {
                            Snackbar.make(parentLayout, "NO CUENTA CON CONEXION A INTERNET", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            mySwipeRefreshLayout.setRefreshing(false);
                        } else {
                            // A new confirmation dialog is built for each refresh and reuses the
                            // section_confirmation layout, with the secondary description line
                            // cleared.
                            final Dialog dialog = new Dialog(getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.section_confirmation);
                            Button btnAceptar = (Button) dialog.findViewById(R.id.btn_aceptar);
                            Button btnCancelar = (Button) dialog.findViewById(R.id.btn_cancelar);
                            TextView message = (TextView) dialog.findViewById(R.id.description);
                            TextView mensaje = (TextView) dialog.findViewById(R.id.mensaje);
                            mensaje.setText(App.getContext().getResources().getString(R.string.dialog_alert_download_projects));
                            message.setText("");
                            btnCancelar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mySwipeRefreshLayout.setRefreshing(false);
                                    dialog.dismiss();
                                }
                            });

                            // The order matters: the local projects are deleted first, so reading
                            // them back gives the now empty list that clears the screen, and only
                            // then does the download start. The spinner stays on until the
                            // service's broadcast arrives.
                            btnAceptar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    db.deleteProjects();
                                    rv.invalidateItemDecorations();
                                    List<Project> projects = db.getProjects(session.getInt("id_usuario"));
                                    adapter.newList(projects);
                                    Servicio.startActionDownload(getContext(), session.getString("token"));
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }
                }
        );

        // Offers the same confirmation flow as the swipe, but a button tap does not start the
        // spinner, so Accept turns it on explicitly before downloading.
        dowloadProjectButton=(FloatingActionButton) rootView.findViewById(R.id.update_projects);
        dowloadProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("REFRESH", "onRefresh called from download button");
                if (!Servidor.conexionDisponible()) {
                    Snackbar.make(parentLayout, "NO CUENTA CON CONEXION A INTERNET", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    // The spinner was not started by the button, so this call only makes sure it
                    // is off.
                    mySwipeRefreshLayout.setRefreshing(false);
                } else {
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.section_confirmation);
                    Button btnAceptar = (Button) dialog.findViewById(R.id.btn_aceptar);
                    Button btnCancelar = (Button) dialog.findViewById(R.id.btn_cancelar);
                    TextView message = (TextView) dialog.findViewById(R.id.description);
                    TextView mensaje = (TextView) dialog.findViewById(R.id.mensaje);
                    mensaje.setText(App.getContext().getResources().getString(R.string.dialog_alert_download_projects));
                    message.setText("");
                    btnCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mySwipeRefreshLayout.setRefreshing(false);
                            dialog.dismiss();
                        }
                    });

                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without this line, the spinner would never show for a download started
                        // from the button, yet the receiver would still switch it off.
                        mySwipeRefreshLayout.setRefreshing(true);
                        db.deleteProjects();
                        rv.invalidateItemDecorations();
                        List<Project> projects = db.getProjects(session.getInt("id_usuario"));
                        adapter.newList(projects);
                        Servicio.startActionDownload(getContext(), session.getString("token"));
                        dialog.dismiss();
                    }
                    });
                    dialog.show();
                }
            }
        });
        return rootView;
    }

    /**
     * Registered here and removed in onPause, so a result broadcast sent while the fragment is
     * paused is not delivered to this receiver.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("bo.gob.agetic.seguimiento.servicios.action.FIN");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }
    /**
     * The first allocation is replaced at once by the list the database returns for the session
     * user.
     */
    private void initializeData(){
        projects  = new ArrayList<>();
        projects = db.getProjects(session.getInt("id_usuario"));
    }

    /**
     * Handles the service's finish broadcast, which carries a RespuestaEnum position in its
     * MESSAGE extra, and updates the list, the spinner and the messages to match.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is used as an index into values(); this works because each constant's
            // value equals its position, for example 1 maps to actualizado.
            final RespuestaEnum re = RespuestaEnum.values()[intent.getIntExtra("bo.gob.agetic.seguimiento.servicios.extra.MESSAGE", -1)];
            // getContext is null once the fragment is detached; returning here avoids building a
            // dialog without a context.
            if(getContext()==null)
                return;

            // The alert dialog is prepared for every message but is shown only by the error cases
            // that fill it in.
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.section_alert);
            Button btnAceptar = (Button) dialog.findViewById(R.id.btn_aceptar);
            TextView mensaje = (TextView) dialog.findViewById(R.id.description);
            TextView message = (TextView) dialog.findViewById(R.id.message);

            switch (re) {
                // The download has finished: the list is reloaded from the database for the same
                // user. An empty result still clears the spinner and adds a "no projects"
                // Snackbar.
                case actualizado:
                    Log.i("BROADCAST", "RESULTADO");
                    List<Project> projects = db.getProjects(session.getInt("id_usuario"));
                    rv.invalidateItemDecorations();
                    adapter.newList(projects);
                    Log.v("TOTAL", "=>"+projects.size());
                    mySwipeRefreshLayout.setRefreshing(false);
                    if(projects.size()<=0){
                        Snackbar.make(parentLayout, "NO SE ENCONTRARON PROYECTOS EN SUPERVISION", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                    break;
                // Reports the failure with a short Snackbar only, without a dialog.
                case loadError:
                    mySwipeRefreshLayout.setRefreshing(false);
                    Snackbar.make(parentLayout, "NO SE OBTENER LOS PROYECTOS", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    break;
                // Shows the alert dialog, with its title and an HTML-formatted connection error,
                // both taken from the string resources.
                case connectionError:
                    mySwipeRefreshLayout.setRefreshing(false);
                    mensaje.setText(getResources().getString(R.string.dialog_alert_title));
                    message.setText(Html.fromHtml(getResources().getString(R.string.error_conexion)));
                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                // customError and customErrorS are handled identically, rendering the text from
                // the intent extra as HTML.
                case customError:
                    mySwipeRefreshLayout.setRefreshing(false);
                    mensaje.setText(getResources().getString(R.string.dialog_alert_title));
                    message.setText(Html.fromHtml(intent.getStringExtra("")));
                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                case customErrorS:
                    mySwipeRefreshLayout.setRefreshing(false);
                    mensaje.setText(getResources().getString(R.string.dialog_alert_title));
                    message.setText(Html.fromHtml(intent.getStringExtra("")));
                    btnAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                // Every other result, such as authenticado or enviado, leaves the screen
                // unchanged.
                default:
                    break;

            }
        }
    };
}
