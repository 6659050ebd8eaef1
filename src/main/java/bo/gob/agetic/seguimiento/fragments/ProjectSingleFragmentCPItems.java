/*
 * Lists a project's items grouped by module and lets the user send the supervision's progress to
 * the server. onCreateView loads the project and its first supervision and builds one flat list
 * through initializeData. That list goes to RVItemsAdapter together with the project and
 * supervision ids. initializeData also ensures every listed item has four picture records in the
 * database, creating EMPTY placeholders with a default icon when a code is missing. The upload
 * button checks connectivity before starting the Servicio upload. Its outcome arrives as a FIN
 * local broadcast, handled by the receiver registered in onCreateView until onDestroyView
 * unregisters it.
 */
package bo.gob.agetic.seguimiento.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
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
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.entities.Project;
import bo.gob.agetic.seguimiento.entities.Supervision;
import bo.gob.agetic.seguimiento.services.GPSTracker;
import bo.gob.agetic.seguimiento.services.RespuestaEnum;
import bo.gob.agetic.seguimiento.services.Servicio;
import bo.gob.agetic.seguimiento.services.Servidor;
import bo.gob.agetic.seguimiento.services.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Componente principal donde se muestra el detalle de un proyecto
 */
public class ProjectSingleFragmentCPItems extends Fragment {
    /**
     * Bundle key for the project id, written by newInstance and read in onCreateView.
     */
    public static final String PROYECTO_ID = "id_proyecto";
    /**
     * Loaded in onCreateView; initializeData and every listener read its id.
     */
    Project proyecto;
    TextView title;
    protected TextView textViewLat;
    protected TextView textViewLon;
    View parentLayout;
    SessionManager session;
    DataBase db;
    protected TextView  textPostfix;
    /**
     * First supervision of the project; its id scopes the picture records, the adapter and the
     * upload key.
     */
    Supervision supervision;
    static final int CAPTURE_IMAGE_REQUEST = 1;
    FloatingActionButton galleryImageButton, uploadButton;
    private  final int requestCode = 20;
    protected final int REQUEST_PERMISIONS = 102;
    String mCurrentPhotoPath;
    String imageFileName;
    File photoFile=null;
    String tipo = "FILE";
    String action = "CAMERA";
    RecyclerView rv;
    TextView description;
    /**
     * Flat list shared by reference with the adapter: module header entries (id 0) each followed
     * by that module's items. initializeData clears and refills this same instance.
     */
    private List<Items> items;
    /**
     * The receiver reads its item_selected and info fields to reopen the chosen item's detail.
     */
    RVItemsAdapter adapter;
    GPSTracker gps;

    public ProjectSingleFragmentCPItems() {
    }

    /**
     * The fragment receives the project id only through its arguments, which onCreateView reads.
     */
    public static Fragment newInstance(int id) {
        Fragment fragment = new ProjectSingleFragmentCPItems();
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

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = new SessionManager(getContext());
        db = new DataBase(getContext());
        View view = inflater.inflate(R.layout.section_single_project_items, container, false);
        parentLayout = getActivity().findViewById(R.id.drawer_layout);

        Bundle arguments = getArguments();
        int idProyecto = arguments.getInt(PROYECTO_ID);

        proyecto = db.getProject(idProyecto);
        List<Supervision> lista = db.getSupervisions(proyecto.id);
        Log.i("Supervisiones","" + lista.size());
        // Requires at least one supervision; an empty list throws IndexOutOfBoundsException at
        // get(0).
        supervision = lista.get(0);

        description = ( TextView ) view.findViewById(R.id.description);
        uploadButton = ( FloatingActionButton ) view.findViewById(R.id.btn_upload);

        title = ((TextView) view.findViewById(R.id.textTitle));
        title.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Fragment fragment = ProjectSingleFragmentCPItems.newInstance(proyecto.id);

                if(fragment != null){
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
                // Replaces the content with a new copy of this list and adds no back-stack entry.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_project_content, fragment).disallowAddToBackStack().commit();
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // With no connection, only an alert dialog with the no-connection message is shown
                // and nothing is sent.
                if(!Servidor.conexionDisponible()){
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.section_alert);
                    Button btnAlert = (Button) dialog.findViewById(R.id.btn_aceptar);
                    final TextView description = (TextView) dialog.findViewById(R.id.description);
                    final TextView message = (TextView) dialog.findViewById(R.id.message);
                    description.setText(getResources().getString(R.string.dialog_alert_title));
                    message.setText(getResources().getString(R.string.no_internet_connection));
                    btnAlert.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else {

                    // The Snackbar only announces the start; the outcome arrives later through the
                    // FIN broadcast.
                    Snackbar.make(parentLayout, "ENVIANDO AVANCES AL SERVIDOR... ...", Snackbar.LENGTH_LONG).show();

                    final SessionManager session = new SessionManager(v.getContext());
                    // The upload key is the supervision id plus the suffix _0, e.g. supervision 7
                    // gives 7_0; the second argument is empty and the token comes from the
                    // session.
                    Servicio.startActionUploadCP(v.getContext(), supervision.id + "_0", "", session.getString("token"));
                }
            }
        });

        // The list must exist before initializeData runs, since that method clears and fills it.
        items = new ArrayList<>();

        initializeData("INICIO");

        rv = (( RecyclerView ) view.findViewById(R.id.rvItems));
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        adapter = new RVItemsAdapter(items);
        // The adapter gets the project and supervision ids after construction through its fields,
        // so set them before the list is used.
        adapter.id_proyecto = proyecto.id;
        adapter.id_supervision = supervision.id;
        rv.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("bo.gob.agetic.seguimiento.servicios.action.FIN");
        // Same action the parent project fragment listens for, so each upload result reaches both
        // receivers.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
        return view;
    }

    /**
     * Walks the modules in the order db.getModules returns them and skips modules with no items.
     * Each other module adds a header entry (id 0, module name) and then its items, each tagged
     * with the module name in info. E.g. module A with two items and module B with none gives [A
     * header, a1, a2].
     */
    private void initializeData(String tipo){

        items.clear();

        List<Module> modules = db.getModules(proyecto.id);

        for(int i=0;i<modules.size();i++) {
            List<Items> tmpItems = new ArrayList<>();
            tmpItems = db.getItems(  modules.get(i).id);
            if(tmpItems.size() > 0) {
                Items tmp = new Items();
                tmp.id = 0;
                tmp.name = modules.get(i).name;
                items.add(tmp);
                for (int j = 0; j < tmpItems.size(); j++) {
                    tmpItems.get(j).info = modules.get(i).name;
                    items.add(tmpItems.get(j));
                    // Cada ítem tiene tres fotos y un plano; se crean vacíos si aún no existen
                    for (int k = 1; k < 5; k++) {
                        Picture picture = new Picture();
                        picture.code = "";
                        picture.id = 0;
                        picture.id_supervision = supervision.id;
                        picture.id_item = tmpItems.get(j).id;

                        picture.code = "foto" + k;
                        // k runs from 1 to 4, giving the codes foto1, foto2, foto3 and then plano
                        // for k = 4.
                        if(k == 4){
                            picture.code = "plano";
                        }

                        // The lookup uses the bare code, e.g. foto2, keyed by supervision and
                        // item, before any suffix is added.
                        List<Picture> pictures = db.getPicturesByCode(supervision.id,tmpItems.get(j).id,picture.code);
                        if(pictures.size() <= 0) {
                            Log.i("IMAGENES","CREANDO NUEVO ("+tmpItems.get(j).name+")"+k);
                            // New records get a unique code: base, underscore, item id, then a
                            // random UUID, e.g. item 15 gives foto2_15 followed by the UUID text.
                            picture.code = picture.code + "_" + tmpItems.get(j).id+ UUID.randomUUID().toString();
                            picture.name = "TEST";
                            // EMPTY marks a placeholder; the branch for existing records checks
                            // this status.
                            picture.status = "EMPTY";
                            picture.type = "TF_EMPRESA";
                            picture.icon = BitmapFactory.decodeResource(getResources(), R.drawable.picture_default);
                            // Stored under the session's id_usuario and the project id.
                            db.newPicture(session.getInt("id_usuario"), proyecto.id, picture);
                        }else{
                            Picture p = pictures.get(0);
                            // Only the first matching record is checked. If it is still EMPTY, its
                            // default icon is set again and code_old takes its current code before
                            // it is passed to newPicture. Records with any other status are left
                            // as they are.
                            if(p.status.equals("EMPTY")) {
                                p.icon = BitmapFactory.decodeResource(getResources(), R.drawable.picture_default);
                                p.code_old = p.code;
                                db.newPicture(session.getInt("id_usuario"), proyecto.id, p);
                            }
                            Log.i("IMAGENES","EXISTE IMAGEN ("+tmpItems.get(j).name+")"+k);
                        }
                    }
                }
            }

        }
    }

    /**
     * Unregisters the receiver that onCreateView registered, so a replaced list no longer gets
     * upload results.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Only logs; this fragment takes no action on activity results.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("ACTIVITY RESULT","ITEM DETAILS");
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {

            // MESSAGE is used directly as a RespuestaEnum ordinal, so it must be a valid index; a
            // missing extra yields -1, which is not one.
            int m = intent.getIntExtra("bo.gob.agetic.seguimiento.servicios.extra.MESSAGE", -1);
            RespuestaEnum res = RespuestaEnum.values()[m];

            // Detached fragments have no context, so the receiver returns here.
            if (getContext() == null) return;
            try {

                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.section_alert);
                Button btnAlert = (Button) dialog.findViewById(R.id.btn_aceptar);
                final TextView description = (TextView) dialog.findViewById(R.id.description);
                final TextView message = (TextView) dialog.findViewById(R.id.message);
                // Values not listed here, such as enviadoCP, do nothing in this receiver; the
                // receiver in ProjectSingleFragmentCP handles them.
                switch (res) {
                    case customError:
                        android.support.v4.app.Fragment fragment1;
                        // Reopens the detail for the item last selected in the adapter, using its
                        // item_selected id and info text.
                        fragment1 = ProjectSingleFragmentCPItemsDetail.newInstance(proyecto.id,supervision.id,adapter.item_selected,adapter.info);
                        ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.main_project_content, fragment1).disallowAddToBackStack().commit();
                        break;
                    case connectionError:
                        // Connection and load errors show a short Snackbar on the activity's
                        // drawer layout and leave the list as it is.
                        Snackbar.make(parentLayout, "NO SE PUDO ESTABLECER LA CONEXION", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        break;
                    case loadError:
                        Snackbar.make(parentLayout, "NO SE PUDO OBTENER LA RESPUESTA", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        break;
                }
            }catch (Exception e){

            }
        }
    };

}
