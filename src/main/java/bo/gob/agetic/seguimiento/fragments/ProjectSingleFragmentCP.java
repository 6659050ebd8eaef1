/*
 * Shows one project's header and hosts the item list below it. The header holds the code, name,
 * location and current supervision number. onCreateView looks up the project and its first
 * supervision in the local DataBase, using the id that newInstance put in the arguments. It fills
 * the header and commits a ProjectSingleFragmentCPItems into main_project_content. It also
 * registers a local receiver for the service's FIN action, which onDestroyView unregisters.
 * Depending on the result code, the receiver replaces the content with a detail or list fragment
 * and shows a dialog or Snackbar.
 */
package bo.gob.agetic.seguimiento.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.adapters.RVItemsAdapter;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Items;
import bo.gob.agetic.seguimiento.entities.Module;
import bo.gob.agetic.seguimiento.entities.Project;
import bo.gob.agetic.seguimiento.entities.Supervision;
import bo.gob.agetic.seguimiento.services.GPSTracker;
import bo.gob.agetic.seguimiento.services.RespuestaEnum;
import bo.gob.agetic.seguimiento.services.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Componente principal donde se muestra el detalle de un proyecto
 */
public class ProjectSingleFragmentCP extends Fragment  {
    /**
     * Bundle key under which newInstance stores the project id and onCreateView reads it back.
     */
    public static final String PROYECTO_ID = "id_proyecto";
    /**
     * Loaded in onCreateView; the title listener and the broadcast receiver read its id, so both
     * rely on onCreateView having run first.
     */
    Project item;
    TextView title;
    protected TextView textViewLat;
    protected TextView textViewLon;
    View parentLayout;
    SessionManager session;
    DataBase db;
    protected TextView  textPostfix;
    /**
     * First supervision returned for the project; its number fills the header and its id goes to
     * the detail fragment.
     */
    Supervision supervision;
    static final int CAPTURE_IMAGE_REQUEST = 1;
    FloatingActionButton galleryImageButton, capturedImageButton;
    private  final int requestCode = 20;
    protected final int REQUEST_PERMISIONS = 102;
    String mCurrentPhotoPath;
    String imageFileName;
    File photoFile=null;
    String tipo = "FILE";
    String action = "CAMERA";
    RecyclerView rv;
    private List<Items> items;
    RVItemsAdapter adapter;
    GPSTracker gps;

    public ProjectSingleFragmentCP() {
    }

    /**
     * The project id travels only through the arguments Bundle; a bare constructor leaves
     * getArguments null, and onCreateView would then fail on arguments.getInt.
     */
    public static Fragment newInstance(int id) {
        Fragment fragment = new ProjectSingleFragmentCP();
        Bundle args = new Bundle();
        args.putInt(PROYECTO_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    private void RequestMultiplePermission(){
        // Creating String Array with Permissions.
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                Manifest.permission.CAMERA, //1
                Manifest.permission.ACCESS_FINE_LOCATION, //2
                Manifest.permission.ACCESS_COARSE_LOCATION, //3
                Manifest.permission.WRITE_EXTERNAL_STORAGE, //4
                Manifest.permission.READ_EXTERNAL_STORAGE, //5
                Manifest.permission.INTERNET //6
        }, REQUEST_PERMISIONS);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Matches the registerReceiver call at the end of onCreateView, so a destroyed view stops
        // receiving FIN broadcasts.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = new SessionManager(getContext());
        db = new DataBase(getContext());
        View view = inflater.inflate(R.layout.section_single_project_cp, container, false);
        // Snackbars from the receiver attach to the activity's drawer layout, not to this
        // fragment's own view.
        parentLayout = getActivity().findViewById(R.id.drawer_layout);

        Bundle arguments = getArguments();
        // Bundle.getInt returns 0 when the key is absent, and 0 is then looked up as a project id.
        int idProyecto = arguments.getInt(PROYECTO_ID);

        item = db.getProject(idProyecto);
        List<Supervision> lista = db.getSupervisions(item.id);
        Log.i("Supervisiones","" + lista.size());
        // Only the first supervision is used; an empty list throws IndexOutOfBoundsException here.
        supervision = lista.get(0);

        ((TextView) view.findViewById(R.id.code)).setText(item.code);
        ((TextView) view.findViewById(R.id.name)).setText(item.name);
        ((TextView) view.findViewById(R.id.location)).setText(item.department + " - " + item.province +" - " + item.locality);

        textPostfix = ((TextView) view.findViewById(R.id.postfix));
        // The resource label and the number are joined with no separator added in code, e.g. label
        // plus 3 gives the label text immediately followed by 3.
        textPostfix.setText(getResources().getString(R.string.project_supervision_nro) + supervision.number);

        title = ((TextView) view.findViewById(R.id.textTitle));
        // Tapping the title loads a fresh item list without a back-stack entry, so Back does not
        // return to the previous content.
        title.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Fragment fragment = ProjectSingleFragmentCPItems.newInstance(item.id);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(R.id.main_project_content, fragment).disallowAddToBackStack().commit();
            }
        });

        // Initial content is the item list for this project, committed through the activity's
        // fragment manager into main_project_content.
        Fragment fragment = ProjectSingleFragmentCPItems.newInstance(item.id);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_project_content, fragment).commit();

        IntentFilter filter = new IntentFilter();
        filter.addAction("bo.gob.agetic.seguimiento.servicios.action.FIN");
        // The item list fragment registers for the same FIN action, so while both views exist each
        // broadcast reaches both receivers.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
        return view;
    }

    private void initializeData(String tipo){

        items.clear();

        List<Module> modules = db.getModules(item.id);

        for(int i=0;i<modules.size();i++) {
            List<Items> tmpItems = new ArrayList<>();
            tmpItems = db.getItems(  modules.get(i).id);
            if(tmpItems.size() > 0) {
                // Cabecera del módulo seguida de sus ítems
                Items tmp = new Items();
                tmp.id = 0;
                tmp.name = modules.get(i).name;
                items.add(tmp);
                for(int j=0;j<tmpItems.size();j++) {
                    items.add(tmpItems.get(j));
                }
            }

        }
    }

    /**
     * Passes the result on to every fragment of the child fragment manager; getFragments can
     * return null, hence the check.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("ACTIVITY RESULT","SINGLE FRAGMENT");

        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * Reacts to the upload service's result. The MESSAGE extra is used directly as an ordinal of
     * RespuestaEnum, so it must be a valid index; a missing extra yields -1, which is not one.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int m = intent.getIntExtra("bo.gob.agetic.seguimiento.servicios.extra.MESSAGE", -1);
            RespuestaEnum res = RespuestaEnum.values()[m];

            // Once the fragment is detached getContext is null, so the receiver stops before
            // building any dialog.
            if (getContext() == null) return;

            // A dialog is prepared for every result, but only the two success cases show it.
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.section_alert);
            Button btnAlert = (Button) dialog.findViewById(R.id.btn_aceptar);
            final TextView description = (TextView) dialog.findViewById(R.id.description);
            final TextView message = (TextView) dialog.findViewById(R.id.message);
            switch (res) {
                case enviadoCP:
                    android.support.v4.app.Fragment fragment;
                    Log.i("BROADCAST","RESULTADO COMPUTOS METRICOS iteMS");
                    // Opens the detail for the item whose id arrives as text in the ID extra
                    // (parseInt requires digits), together with the INFO extra.
                    fragment = ProjectSingleFragmentCPItemsDetail.newInstance(item.id,supervision.id,Integer.parseInt(intent.getStringExtra("bo.gob.agetic.seguimiento.servicios.extra.ID")),intent.getStringExtra("bo.gob.agetic.seguimiento.servicios.extra.INFO"));
                    ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.main_project_content, fragment).disallowAddToBackStack().commit();
                    description.setText(getResources().getString(R.string.dialog_alert_title));
                    message.setText("Se ha enviado los Avances al Servidor Exitosamente.");
                    btnAlert.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                case enviadoCPS:
                    android.support.v4.app.Fragment fragment2;
                    Log.i("BROADCAST","RESULTADO COMPUTOS METRICOS iteMS");
                    // After every advance is sent, a new list fragment replaces the content and
                    // re-reads the items in its own onCreateView.
                    fragment2 = ProjectSingleFragmentCPItems.newInstance(item.id);
                    ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.main_project_content, fragment2).disallowAddToBackStack().commit();
                    description.setText(getResources().getString(R.string.dialog_alert_title));
                    message.setText("Se ha enviado TODOS los Avances al Servidor Exitosamente.");
                    btnAlert.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                case customErrorS:
                    android.support.v4.app.Fragment fragment1;
                    // On customErrorS this project fragment is recreated in the outer main_content
                    // container, replacing itself.
                    fragment1 = ProjectSingleFragmentCP.newInstance(item.id);
                    ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment1).disallowAddToBackStack().commit();
                    break;
                case connectionError:
                    // Connection and load errors only show a short Snackbar; the displayed content
                    // stays as it is.
                    Snackbar.make(parentLayout, "NO SE PUDO ESTABLECER LA CONEXION", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    break;
                case loadError:
                    Snackbar.make(parentLayout, "NO SE PUDO OBTENER LA RESPUESTA", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    break;
            }
        }
    };

}
