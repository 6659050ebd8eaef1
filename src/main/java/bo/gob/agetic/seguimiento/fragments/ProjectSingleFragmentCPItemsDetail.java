/*
 * Shows one item of a project's supervision as two tabs: a list of metric computations and a
 * two-column picture gallery, both read from the local DataBase. newInstance packs ids and an info
 * text into the arguments; onCreateView reads them, loads the project, its first supervision and
 * the item, fills both RecyclerViews, and wires the tab buttons, the add-progress dialog and the
 * upload button. The shared fields items and pictures_gallery are replaced by initializeData, so
 * every reload must be followed by newList on the matching adapter. A local broadcast receiver,
 * registered in onCreateView and removed in onDestroyView, reloads the lists when the upload
 * service reports a result. onActivityResult takes an image from the gallery or camera, rewrites
 * the selected Picture and saves it.
 */
package bo.gob.agetic.seguimiento.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import bo.gob.agetic.seguimiento.App;
import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.adapters.RVItemsCPAdapter;
import bo.gob.agetic.seguimiento.adapters.RVPictureAdapter;
import bo.gob.agetic.seguimiento.entities.Data;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Items;
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.entities.Project;
import bo.gob.agetic.seguimiento.entities.Supervision;
import bo.gob.agetic.seguimiento.services.GPSTracker;
import bo.gob.agetic.seguimiento.services.RespuestaEnum;
import bo.gob.agetic.seguimiento.services.Servicio;
import bo.gob.agetic.seguimiento.services.Servidor;
import bo.gob.agetic.seguimiento.services.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectSingleFragmentCPItemsDetail extends Fragment {

    /**
     * Bundle keys under which newInstance stores its arguments; onCreateView reads the project id,
     * item id and info text back with the same keys.
     */
    public static final String PROYECTO_ID = "id_proyecto";
    public static final String SUPERVISION_ID = "id_supervision";
    public static final String ITEM_ID = "id_item";
    public static final String INFO = "info";

    /**
     * Loaded once per view creation in onCreateView; their ids are copied into both adapters, the
     * edit dialog and the upload request.
     */
    Items elemento;
    Project proyecto;
    Supervision supervision;
    DataBase db;

    SessionManager session;
    GPSTracker gps;

    protected TextView textViewLon;
    protected TextView textViewLat;
    protected TextView textPostfix;

    RecyclerView rv;
    RVItemsCPAdapter adapter;

    RecyclerView rvGallery;
    RVPictureAdapter adapterGallery;

    TextView title;
    View parentLayout;
    String info;

    FloatingActionButton capturedImageButton;
    FloatingActionButton galleryImageButton;
    FloatingActionButton uploadButton;
    ImageButton progressButton;
    private final int requestCode = 20;

    /**
     * Both lists are replaced with new objects by initializeData, so the adapters keep showing the
     * old data until newList is called with the current field value.
     */
    private List<Data> items;
    private List<Picture> pictures_gallery;

    static final int CAPTURE_IMAGE_REQUEST = 1;
    String mCurrentPhotoPath;
    String imageFileName;
    protected final int REQUEST_PERMISIONS = 102;

    File photoFile = null;
    String tipo = "FILE";
    String action = "CAMERA";

    /**
     * Stores the four values in the fragment's arguments so they survive the fragment being
     * recreated by the framework.
     */
    public static Fragment newInstance(int id_proyecto, int id_supervision, int id_item, String info){

        ProjectSingleFragmentCPItemsDetail fragment = new ProjectSingleFragmentCPItemsDetail();
        Bundle args = new Bundle();
        args.putInt(PROYECTO_ID,id_proyecto);
        args.putInt(SUPERVISION_ID,id_supervision);
        args.putInt(ITEM_ID,id_item);
        args.putString(INFO,info);
        fragment.setArguments(args);
        return fragment;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // The extra carries the ordinal of a RespuestaEnum value, which indexes values()
            // directly; e.g. ordinal 0 selects the first constant declared in the enum.
            RespuestaEnum re = RespuestaEnum.values()
                    [intent.getIntExtra("bo.gob.agetic.seguimiento.servicios.extra.MESSAGE", -1)];

            // A broadcast can arrive after the fragment has been detached; returning here avoids
            // touching parentLayout and the adapters when there is no context.
            if(getContext() == null){
                return;
            }

            switch (re) {
                case enviado:
                            Log.i("BROADCAST", "RESULTADO");
                            Snackbar.make(parentLayout, "SE HA ENVIADO LA IMAGEN AL SERVIDOR", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                    // After a successful send the lists are reread from the database and pushed
                    // into both adapters; invalidateItemDecorations makes each RecyclerView lay
                    // out its decorations again for the new rows.
                    initializeData("");
                    rv.invalidateItemDecorations();
                    adapter.newList(items);
                    rvGallery.invalidateItemDecorations();
                    adapterGallery.newList(pictures_gallery);


                    break;
                case descargado:
                    Log.i("BROADCAST", "RESULTADO");
                    Snackbar.make(parentLayout, "SE HA DESCARGADO LA IMAGEN DEL SERVIDOR", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // Same reload as the send case, so downloaded images show up in the gallery
                    // tab.
                    initializeData("");
                    rv.invalidateItemDecorations();
                    adapter.newList(items);

                    rvGallery.invalidateItemDecorations();
                    adapterGallery.newList(pictures_gallery);

                    break;
                // The error cases only show a Snackbar; the lists on screen are left as they were.
                case connectionError:
                        Snackbar.make(parentLayout, "NO SE PUDO ESTABLECER LA CONEXION", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    break;
                case loadError:
                    Snackbar.make(parentLayout, "NO SE PUDO OBTENER LA RESPUESTA", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    break;
                case dataBaseError:
                    Snackbar.make(parentLayout, "No se pudo establecer conexion con el servidor", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    break;
                default:
                    //TODO TRATAR EL ERROR.
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration at the end of onCreateView; since each new view registers the
        // receiver again, skipping this would leave old receivers firing against views that no
        // longer exist.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        session = new SessionManager(getContext());
        db = new DataBase(getContext());

        View rootView = inflater.inflate(R.layout.section_single_project_item_detail, container, false);
        // The activity's drawer_layout is the anchor for every Snackbar in this fragment,
        // including those shown from the broadcast receiver.
        parentLayout = getActivity().findViewById(R.id.drawer_layout);

        /**Obtenemos los valores de proyecto,supervision,item**/
        int id_proyecto = getArguments().getInt(PROYECTO_ID);
        info = getArguments().getString(INFO);

        // The supervision is always the first one the database returns for the project; an empty
        // list makes get(0) throw and the view is never built.
        proyecto = db.getProject(id_proyecto);
        List<Supervision> supervisiones = db.getSupervisions(proyecto.id);
        Log.i("Supervisiones",""+supervisiones.size());
        supervision = supervisiones.get(0);

        elemento = db.getItem(getArguments().getInt(ITEM_ID));

        /**Fin de seccion**/
        TextView module_text = (TextView) rootView.findViewById(R.id.modulo);
        TextView item_text = (TextView) rootView.findViewById(R.id.item);

        module_text.setText(info);
        item_text.setText(elemento.name);

        TextView description = (TextView) rootView.findViewById(R.id.description);

        String message = "La cantidad parcial para item <strong>M</strong> será: <strong>C.P. = Nro_de_veces</strong><br>";
        message += "La cantidad parcial para item <strong>M</strong> será: <strong>C.P. = Nro_de_veces * largo</strong>";

        // Html.fromHtml turns the strong and br tags into bold text and a line break inside the
        // TextView.
        description.setText(Html.fromHtml(message));

        /** Seccion para botones***/
        final TextView btnProgress = (TextView) rootView.findViewById(R.id.btn_progress);
        final TextView btnPictures = (TextView) rootView.findViewById(R.id.btn_pictures);

        progressButton = (ImageButton) rootView.findViewById(R.id.btn_add_progress);
        galleryImageButton = (FloatingActionButton) rootView.findViewById(R.id.gallery_button);
        capturedImageButton = (FloatingActionButton) rootView.findViewById(R.id.photo_button);
        uploadButton = (FloatingActionButton) rootView.findViewById(R.id.btn_upload);

        title = (TextView) rootView.findViewById(R.id.textTitle);
        // Tapping the title goes back to the item list of the same project by replacing this
        // fragment without a back-stack entry, so Back does not return here.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = ProjectSingleFragmentCPItems.newInstance(proyecto.id);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_project_content,fragment)
                        .disallowAddToBackStack()
                        .commit();
            }
        });
        /** Seccion RVItemsCP**/
        items = new ArrayList<>();
        // Also loads pictures_gallery, which the gallery adapter below is built from, so this call
        // has to come before that constructor.
        initializeData("INICIO");
        rv = (RecyclerView)rootView.findViewById(R.id.rvItems);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);

        // The ids are set as public fields after construction, so they are only available to the
        // adapter once these assignments have run.
        adapter = new RVItemsCPAdapter(items);
        adapter.info = info;
        adapter.id_proyecto = proyecto.id;
        adapter.id_supervision = supervision.id;
        adapter.id_item = elemento.id;

        rv.setAdapter(adapter);
        /** Fin de seccion**/

        /**Empezamos con seccion de imagenes**/
        rvGallery = (RecyclerView) rootView.findViewById(R.id.rvGallery);
        rvGallery.setHasFixedSize(true);

        // Two columns: pictures are laid out in pairs per row.
        GridLayoutManager glm = new GridLayoutManager(getContext(),2);
        rvGallery.setLayoutManager(glm);

        adapterGallery = new RVPictureAdapter(pictures_gallery);
        adapterGallery.id_proyecto = proyecto.id;
        adapterGallery.id_supervision = supervision.id;
        adapterGallery.id_item = elemento.id;

        rvGallery.setAdapter(adapterGallery);


        /**Seccion para capturar evento de btn DETALLES**/
        btnProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.iron));
                btnPictures.setBackgroundColor(getActivity().getResources().getColor(R.color.aluminum));
                btnProgress.setTextColor(getActivity().getResources().getColor(R.color.oil));
                btnPictures.setTextColor(getActivity().getResources().getColor(R.color.white));
                rv.setVisibility(View.VISIBLE);
                rvGallery.setVisibility(View.GONE);

                progressButton.setVisibility(View.VISIBLE);
                galleryImageButton.setVisibility(View.GONE);
                capturedImageButton.setVisibility(View.GONE);
            }
        });
        /**Seccion para capturar eventor de btn IMAGENES**/
        btnPictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(CheckingPermissionIsEnabledOrNot()){
                    btnPictures.setBackgroundColor(getActivity().getResources().getColor(R.color.iron));
                    btnProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.aluminum));
                    btnProgress.setTextColor(getActivity().getResources().getColor(R.color.white));
                    btnPictures.setTextColor(getActivity().getResources().getColor(R.color.oil));
                    rv.setVisibility(View.GONE);
                    rvGallery.setVisibility(View.VISIBLE);

                    // Both floating photo buttons stay hidden in this tab as well; the image
                    // requests handled in onActivityResult use request codes defined on the
                    // gallery adapter.
                    progressButton.setVisibility(View.GONE);
                    galleryImageButton.setVisibility(View.GONE);
                    capturedImageButton.setVisibility(View.GONE);
                } else
                    RequestMultiplePermission();
            }
        });

        // Opens the edit dialog with id_computo_metrico 0 and an empty codigo, the values the
        // dialog receives when a new computation is added.
        progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                ProjectItemEditDialogFragment editNameDialogFragment = new ProjectItemEditDialogFragment();
                editNameDialogFragment.info = info;
                editNameDialogFragment.id_proyecto = proyecto.id;
                editNameDialogFragment.id_item = elemento.id;
                editNameDialogFragment.id_supervision = supervision.id;
                editNameDialogFragment.id_computo_metrico = 0; //Valor para añadir nuevo;
                editNameDialogFragment.codigo = "";
                editNameDialogFragment.show(fm, "TEXT");
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a dialog is shown and no upload starts; the OK button
                // just dismisses it.
                if(!Servidor.conexionDisponible()){

                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.section_alert);
                    Button btnok = (Button) dialog.findViewById(R.id.btn_aceptar);
                    TextView title = (TextView) dialog.findViewById(R.id.description);
                    TextView message = (TextView) dialog.findViewById(R.id.message);

                    title.setText(getResources().getString(R.string.dialog_alert_title));
                    message.setText(getResources().getString(R.string.no_internet_connection));

                    btnok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Otherwise the service is started with a key built from the supervision and
                    // item ids, e.g. supervision 7 and item 12 give "7_12", together with the info
                    // text and the stored session token.
                    Snackbar.make(parentLayout,
                            "ENVIANDO AVANCES AL SERVIDOR... ...", Snackbar.LENGTH_LONG).show();

                    SessionManager s = new SessionManager(v.getContext());
                    Servicio.startActionUploadCP(v.getContext(),
                            supervision.id+"_"+elemento.id,
                            info,
                            s.getString("token"));
                }
            }
        });

        // The service's end-of-work action; results reach broadcastReceiver, which reloads the
        // lists or shows the error.
        IntentFilter mensaje = new IntentFilter();
        mensaje.addAction("bo.gob.agetic.seguimiento.servicios.action.FIN");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, mensaje);

        return rootView;
    }

    /**
     * clear() empties the list object handed out earlier before the field is pointed at a fresh
     * list from the database; the gallery list is replaced without clearing, and callers must pass
     * both new lists to the adapters.
     */
    private void initializeData(String m){
        items.clear();

        items = db.getComputosMetricos(supervision.id, elemento.id);

        pictures_gallery = db.getPictures(proyecto.id,supervision.id,elemento.id);
    }


    /**
     * The order of this array fixes the indexes read in onRequestPermissionsResult: 0 camera, 1
     * and 2 location, 3 write, 4 read, 5 internet.
     */
    private void RequestMultiplePermission() {

        // Creating String Array with Permissions.
        ActivityCompat.requestPermissions(getActivity(), new String[]
                {
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET
                }, REQUEST_PERMISIONS);

    }

    @Override
    public void onRequestPermissionsResult(int RC, String per[], int[] PResult) {

        switch (RC) {

            case REQUEST_PERMISIONS:

                // The results array is empty when the request was interrupted, so nothing is
                // reported in that case.
                if (PResult.length > 0 ) {

                    // Only camera, storage and internet decide the message; the two location
                    // results at indexes 1 and 2 are not checked.
                    boolean CameraPermission = PResult[0] == PackageManager.PERMISSION_GRANTED;
                    boolean WriteStoragePermission = PResult[3] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadStoragePermission = PResult[4] == PackageManager.PERMISSION_GRANTED;
                    boolean InternetPermission = PResult[5] == PackageManager.PERMISSION_GRANTED;

                    if (CameraPermission && WriteStoragePermission && ReadStoragePermission && InternetPermission)
                    {
                        Toast.makeText(getActivity(), "Permisos Concedidos", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getActivity(), "Permisos Denegados", Toast.LENGTH_LONG).show();
                    }
                }

                break;
        }
    }

    /**
     * Checks the same four permissions as the result handler, using the application context so it
     * does not depend on the fragment being attached.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {

        int CameraPermissionResult = ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.CAMERA);
        int WriteStoragePermissionResult = ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int ReadStoragePermission = ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int InternetPermission = ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.INTERNET);

        return CameraPermissionResult == PackageManager.PERMISSION_GRANTED &&
                WriteStoragePermissionResult == PackageManager.PERMISSION_GRANTED &&
                ReadStoragePermission == PackageManager.PERMISSION_GRANTED &&
                InternetPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("ACTIVITY RESULT", "COMPUTOS METRICOS");
        Log.v("PICK image", requestCode+", "+resultCode);
        // A picked gallery image replaces the contents of the picture at
        // adapterGallery.item_selected, which has to be a valid index into pictures_gallery.
        if(requestCode == adapterGallery.PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null )
        {
            Uri imagen = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagen);
                rvGallery.invalidateItemDecorations();
                Picture pic = new Picture();
                pic = pictures_gallery.get(adapterGallery.item_selected);
                // The location is a GeoJSON-style Point with coordinates [0, 0]; if building it
                // fails the exception is swallowed and the object may be left incomplete.
                JSONObject location = new JSONObject();
                try {
                    location.put("type","Point");
                    location.put("coordinates",new JSONArray());
                    location.getJSONArray("coordinates").put(0);
                    location.getJSONArray("coordinates").put(0);
                }catch(Exception jsoexc){}
                // The previous code is kept in code_old before the picture is saved; in this
                // branch code and name are left unchanged, only the bitmap and metadata change.
                pic.code_old=pic.code;
                pic.location=location.toString();
                pic.icon = bitmap;
                pic.type="TF_EMPRESA";
                pic.status="ACTIVO";
                Log.i("IMAGEN",pic.toString());

                // Saved under the user id stored in the session and the current project id.
                db.newPicture(
                        session.getInt("id_usuario"),
                        proyecto.id,
                        pic
                );

                // Reread both lists after saving so the gallery shows the stored picture, then
                // hand the new lists to the adapters.
                initializeData("");
                adapter.newList(items);
                adapterGallery.newList(pictures_gallery);
                adapterGallery.notifyItemChanged(0,pictures_gallery.size()-1);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A camera result is read from the file path the gallery adapter recorded, not from the
        // returned intent, so data is not checked in this branch.
        if(requestCode == adapterGallery.CAMERA_IMAGE && resultCode == Activity.RESULT_OK)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size above 1 decodes a smaller bitmap than the full photo, which limits
            // memory use.
            options.inSampleSize = 3;
            Log.i("RUTA",adapterGallery.mCurrentPhotoPath);
            Bitmap bitmap = BitmapFactory.decodeFile(adapterGallery.mCurrentPhotoPath, options);
            ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
            // The bitmap is recompressed as JPEG at quality 90 and decoded again, so the stored
            // icon is the recompressed image rather than the first decode.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageFile);
            byte[] bytes = imageFile.toByteArray();

            Bitmap bitmapfinal = BitmapFactory.decodeByteArray(bytes,0,bytes.length);

            Picture pic = new Picture();
            pic = pictures_gallery.get(adapterGallery.item_selected);

            //Obtención de localizaciones
            JSONObject location = new JSONObject();
            try {
                location.put("type","Point");
                location.put("coordinates",new JSONArray());
                location.getJSONArray("coordinates").put(0);
                location.getJSONArray("coordinates").put(0);
            }catch(Exception jsoexc){}

            pic.location=location.toString();
            pic.icon = bitmapfinal;
            pic.code_old=pic.code;
            // Unlike the gallery branch, the picture takes the new file name as its code and the
            // file path as its name, with the old code kept in code_old.
            pic.code=adapterGallery.imageFileName;
            pic.name=adapterGallery.mCurrentPhotoPath;
            pic.type="TF_EMPRESA";
            pic.status="ACTIVO";
            db.newPicture(
                    session.getInt("id_usuario"),
                    proyecto.id,
                    pic
            );

            // Same reload as after a gallery pick, so the new photo replaces the old one in the
            // grid.
            initializeData("");
            adapter.newList(items);
            adapterGallery.newList(pictures_gallery);
            adapterGallery.notifyItemChanged(0,pictures_gallery.size()-1);

        }
    }


}
