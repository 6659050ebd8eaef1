/*
 * Shows one project's supervision photos and takes new geotagged ones. onCreateView loads the
 * project and its first supervision from DataBase, fills two RecyclerView grids (the supervision's
 * photos and a gallery of stored photos filtered by location) and wires a camera button and a
 * toggle between the two grids. The camera flow goes getLocation, then checkAllowedLocation, then
 * createImageFile and the camera intent; onActivityResult then checks the location again, stamps
 * date and coordinates on a downscaled bitmap in signPicture and saves it. A local broadcast
 * receiver, active only between onResume and onPause, shows service results and reloads both lists
 * after a photo is sent or downloaded.
 */
package bo.gob.agetic.seguimiento.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.adapters.RVPictureAdapter;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.entities.Project;
import bo.gob.agetic.seguimiento.entities.Supervision;
import bo.gob.agetic.seguimiento.services.GPSTracker;
import bo.gob.agetic.seguimiento.services.RespuestaEnum;
import bo.gob.agetic.seguimiento.services.Servidor;
import bo.gob.agetic.seguimiento.services.SessionManager;
import bo.gob.agetic.seguimiento.tools.Point;
import bo.gob.agetic.seguimiento.tools.Polygon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;

/**
 * Fragment showing a single project and its supervision photos
 */
public class ProjectSingleFragment extends Fragment {


    /**
     * Request code for the in-memory "BITMAP" capture mode; the "FILE" mode uses
     * CAPTURE_IMAGE_REQUEST, and only that code is handled in onActivityResult.
     */
    private final int requestCode = 20;
    /**
     * Request code for the file-backed capture; onActivityResult compares against it before
     * processing a photo.
     */
    static final int CAPTURE_IMAGE_REQUEST = 1;

    RecyclerView rv;
    RecyclerView rvGallery;
    RVPictureAdapter adapter;
    RVPictureAdapter adapterGallery;
    DataBase db;
    Project item;
    SessionManager session;
    /**
     * Photos of this project's current supervision; initializeData replaces this reference rather
     * than filling the list, so adapters must be given the new list through newList.
     */
    private List<Picture> pictures;
    /**
     * Stored photos whose saved location passes isInAllowedLocation, shown in the gallery grid.
     */
    private List<Picture> pictures_gallery;
    /**
     * First supervision returned for the project; its id and number scope the photos taken here.
     */
    Supervision supervision;

    View parentLayout;
    /**
     * Shared with GPSTracker and shown by getLocation while the reported position is still zero.
     */
    ProgressDialog progressDialog;

    GPSTracker gps;

    protected TextView textViewLat;
    protected TextView textViewLon;
    protected TextView textPostfix;

    TextView title;
    FloatingActionButton capturedImageButton;
    FloatingActionButton galleryImageButton;

    /**
     * Request code for the permission dialog; onRequestPermissionsResult only reacts to this
     * value.
     */
    protected final int REQUEST_PERMISIONS = 102;
    /**
     * Absolute path of the last file from createImageFile; onActivityResult decodes it and
     * signPicture stores it as the picture name.
     */
    String mCurrentPhotoPath;
    /**
     * UUID prefix of the last temp image file, later stored as the picture code.
     */
    String imageFileName;
    public static final String PROYECTO_ID = "id_proyecto";
    File photoFile = null;
    /**
     * Selects the capture mode: "FILE" writes the full photo to a file, "BITMAP" reads the
     * thumbnail returned in the intent extras.
     */
    String tipo = "FILE";//BITMAP OR FILE

    /**
     * Which grid is shown, "CAMERA" (supervision photos) or "GALLERY"; the gallery button flips
     * it.
     */
    String action = "CAMERA";

    public ProjectSingleFragment() {

    }

    /**
     * Method to create new instances
     * @param id_proyecto
     * @return
     */
    public static Fragment newInstance(int id_proyecto) {
        // Passing the id through arguments rather than a constructor lets the framework rebuild
        // the fragment with the same project after recreation.
        ProjectSingleFragment fragment = new ProjectSingleFragment();
        Bundle args = new Bundle();

        args.putInt(PROYECTO_ID, id_proyecto);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This method allows to verify the permissions
     */
    private void RequestMultiplePermission() {

        // Creating String Array with Permissions.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            // The order of this array fixes the index of each result in
            // onRequestPermissionsResult; changing one requires changing the other.
            ActivityCompat.requestPermissions(getActivity(), new String[]
                    {
                            CAMERA,
                            ACCESS_FINE_LOCATION,
                            ACCESS_COARSE_LOCATION,
                            WRITE_EXTERNAL_STORAGE,
                            READ_EXTERNAL_STORAGE,
                            INTERNET
                    }, REQUEST_PERMISIONS);
        }

    }

    /**
     * This method allows to create a new view
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Session and database must exist before anything else here, because the project,
        // supervision and photos are all read from them.
        session = new SessionManager(this.getContext());
        db = new DataBase(this.getContext());
        View rootView = inflater.inflate(R.layout.section_single_project, container, false);

        this.progressDialog = new ProgressDialog(this.getContext(), R.style.AppTheme_Dark_Dialog);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage("Obteniendo ubicación...");

        // Reads the id stored by newInstance; without those arguments getArguments() returns null
        // and this line throws.
        int id_proyecto = getArguments().getInt(PROYECTO_ID);
        this.item = db.getProject(id_proyecto);

        List<Supervision> list = db.getSupervisions(item.id);
        Log.i("Supervisiones", ""+list.size());
        // Assumes the project has at least one supervision; an empty list makes get(0) throw and
        // the view is never created.
        this.supervision = list.get(0);


        ((TextView) rootView.findViewById(R.id.code)).setText(item.code);
        ((TextView) rootView.findViewById(R.id.name)).setText(item.name);
        ((TextView) rootView.findViewById(R.id.location)).setText(item.department+" - "+item.province+" - "+item.locality);


        this.textViewLat = (TextView) rootView.findViewById(R.id.textViewLat);
        this.textViewLon = (TextView) rootView.findViewById(R.id.textViewLon);
        this.textPostfix = (TextView) rootView.findViewById(R.id.postfix);
        // The header reads as the localized label followed by the supervision number, so number 3
        // is appended as "3".
        this.textPostfix.setText(this.getResources().getString(R.string.project_supervision_nro)+this.supervision.number);
        title   = (TextView) rootView.findViewById(R.id.textTitle);


        capturedImageButton = (FloatingActionButton) rootView.findViewById(R.id.photo_button);
        capturedImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The camera opens only when every permission in the requested set is granted;
                // otherwise the system dialog is shown and the user must press again.
                if(CheckingPermissionIsEnabledOrNot()) {
                    openCamera();
                }
                else {
                    RequestMultiplePermission();
                }
            }
        });

        galleryImageButton = (FloatingActionButton) rootView.findViewById(R.id.gallery_button);
        galleryImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                // Switches grids: gallery mode hides the camera button so photos can only be taken
                // against the supervision list.
                if(action.equals("CAMERA")) {
                    action = "GALLERY";
                    title.setText("GALERIA DE FOTOS");
                    capturedImageButton.setVisibility(View.INVISIBLE);
                    rv.setVisibility(View.GONE);
                    rvGallery.setVisibility(View.VISIBLE);
                }else{
                    action = "CAMERA";
                    title.setText("FOTOS DE LA SUPERVISION");
                    capturedImageButton.setVisibility(View.VISIBLE);
                    rv.setVisibility(View.VISIBLE);
                    rvGallery.setVisibility(View.GONE);
                }
                // Reloads both lists from the database, then hands the new list objects to the
                // adapters, because initializeData creates fresh lists the adapters do not yet
                // hold.
                initializeData("");
                rv.invalidateItemDecorations();
                rvGallery.invalidateItemDecorations();
                adapter.newList(pictures);
                adapterGallery.newList(pictures_gallery);
                rv.refreshDrawableState();
                rvGallery.refreshDrawableState();
            }
        });

        this.pictures = new ArrayList<>();
        this.pictures_gallery = new ArrayList<>();
        // The Snackbar anchor comes from the host activity's layout, so the activity must contain
        // a view with this id.
        this.parentLayout = getActivity().findViewById(R.id.drawer_layout);
        // Location is requested before the grids exist; getLocation only touches the text views
        // and the progress dialog.
        this.getLocation();
        // "INICIO" makes initializeData hide the gallery button when no stored photo passes the
        // location filter; it must run before the adapters below are built, since they take the
        // lists by reference.
        this.initializeData("INICIO");

        /*Define View*/
        rv=(RecyclerView)rootView.findViewById(R.id.rvPictures);
        rv.setHasFixedSize(true);

        /*LM*/
        GridLayoutManager llm = new GridLayoutManager(this.getContext(), 2);
        rv.setLayoutManager(llm);

        /*Adapter*/
        this.adapter = new RVPictureAdapter(this.pictures);
        // Both adapters get the project and supervision ids directly through their fields.
        this.adapter.id_proyecto = this.item.id;
        this.adapter.id_supervision = this.supervision.id;
        rv.setAdapter(adapter);

        /*Define View*/
        rvGallery=(RecyclerView)rootView.findViewById(R.id.rvGallery);
        rvGallery.setHasFixedSize(true);

        /*LM*/
        GridLayoutManager llmGallery = new GridLayoutManager(this.getContext(), 2);
        rvGallery.setLayoutManager(llmGallery);

        /*Adapter*/
        this.adapterGallery = new RVPictureAdapter(this.pictures_gallery);
        this.adapterGallery.id_proyecto = this.item.id;
        this.adapterGallery.id_supervision = this.supervision.id;
        rvGallery.setAdapter(adapterGallery);

        // Only warns about a missing connection; the screen still works from local data.
        if(!Servidor.conexionDisponible()) {
            Snackbar.make(parentLayout, "NO CUENTA CON CONEXION A INTERNET", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        return rootView;
    }

    /**
     * This method registers the receiver for the service results
     */
    @Override
    public void onResume() {
        // Listens for the service's completion action; registering here and unregistering in
        // onPause means results arriving while paused are not shown.
        IntentFilter filter = new IntentFilter();
        filter.addAction("bo.gob.agetic.seguimiento.servicios.action.FIN");
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(broadcastReceiver, filter);
        super.onResume();
    }

    /**
     * This method unregisters the receiver on pause
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    /**
     * This method allows to stop the gps service
     */
    @Override
    public void onDestroy() {
        // Stops the tracker so location updates do not continue after the fragment is gone.
        if(this.gps != null) this.gps.stopUsingGPS();
        super.onDestroy();
    }

    /**
     * Rebuilds both lists from the database. The supervision list comes from getPictures with the
     * project and supervision ids; the gallery list starts from getPictures(0, 0, 0) and keeps
     * only photos whose stored location parses and passes isInAllowedLocation. The parameter only
     * matters when it equals "INICIO", which also sets the gallery button's visibility.
     */
    private void initializeData(String action){
        this.pictures = new ArrayList<>();
        this.pictures = db.getPictures(this.item.id, this.supervision.id, 0);

        this.pictures_gallery = new ArrayList<>();
        List<Picture> pics = db.getPictures(0, 0 ,0);
        Log.v("FOTOS",""+pics.size());

        for (int i = 0; i < pics.size(); i++) {
            try {
                // The stored location is the JSON written by onActivityResult,
                // {"type":"Point","coordinates":[lng,lat]}, so index 1 is latitude and index 0
                // longitude.
                JSONObject location = new JSONObject(pics.get(i).location);
                Log.d("My App", location.toString());

                JSONArray coor = location.getJSONArray("coordinates");
                Double lat = coor.getDouble(1);
                Double lng = coor.getDouble(0);
                Log.d("My Pos", lat + ", " + lng);

                if(isInAllowedLocation(lat, lng)){
                    this.pictures_gallery.add(pics.get(i));
                }

            } catch (Exception e) {
                Log.v("ERROR", e.getMessage());
                Log.v("LOCATION", "NO SE PUDO OBTENER UBICACION");
            }
        }

        // With "INICIO", zero matching gallery photos hides the button so the empty gallery cannot
        // be opened.
        if(action.equals("INICIO")){
            if(this.pictures_gallery.size() == 0) {
                galleryImageButton.setVisibility(View.INVISIBLE);
            }else{
                galleryImageButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This method creates a new GPS Tracker instance and shows the current position
     */
    public void getLocation(){
        // create class object
        if(this.gps != null) this.gps.stopUsingGPS();
        // Any earlier tracker is stopped above, so only one GPSTracker is active at a time and gps
        // always refers to the newest.
        this.gps = new GPSTracker(this.getActivity(), progressDialog);
        if(this.CheckingPermissionIsEnabledOrNot()) {
            // check if GPS enabled
            if(this.gps.canGetLocation()){
                double latitude = this.gps.getLatitude();
                double longitude = this.gps.getLongitude();
                this.textViewLat.setText("Lat: "+latitude);
                this.textViewLon.setText("Lng: "+longitude);
                // \n is for new line
                Log.i("Location", "Your Location is - \nLat: " + latitude + "\nLong: " + longitude);

                // A zero latitude or longitude is treated as no fix yet, so the progress dialog
                // stays up while GPSTracker waits for a position.
                if(latitude == 0 || longitude == 0 ) this.progressDialog.show();


            }
            else{
                // can't get location GPS or Network is not enabled
                // Ask user to enable GPS/network in settings
                Log.i("Location", "Can't get location");
                // The action opens the system location settings; the result, with code 3, goes to
                // the activity rather than to this fragment's capture handling.
                Snackbar.make(parentLayout, "POR FAVOR HABILITE SU GPS", Snackbar.LENGTH_LONG)
                        .setAction("HABILITAR", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                getActivity().startActivityForResult(settingsIntent, 3);
                            }
                        })
                        .show();
            }
        }
        else {
            // Without permissions no position is read; the request is started instead and the user
            // must retry.
            this.RequestMultiplePermission();
        }
    }

    /**
     * This method allows to create a image file
     * @return imageFile
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        this.imageFileName = UUID.randomUUID().toString();
        File storageDir = this.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                this.imageFileName,  // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * This method allows to open the camera if you want to take a picture
     */
    public void openCamera()
    {
        // Refreshes the tracker and the coordinate labels first; if location is unavailable
        // nothing opens, since getLocation has already shown the enable-GPS prompt.
        this.getLocation();
        if(this.gps.canGetLocation()){
            // The area check runs before the camera starts, and onActivityResult repeats it after
            // the shot.
            if( this.checkAllowedLocation() ) {
                if (this.tipo.equals("BITMAP")) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    getActivity().startActivityForResult(cameraIntent, this.requestCode);
                }

                if(this.tipo.equals("FILE")){
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Only proceeds if some app can handle the capture intent; otherwise the
                    // button press does nothing.
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        try {
                            photoFile = createImageFile();
                            Log.i("Tobrin", photoFile.getAbsolutePath());
                            if (photoFile != null) {
                                // The authority string must match a FileProvider declared by the
                                // app, or getUriForFile throws and the catch below swallows it,
                                // leaving the camera closed.
                                Uri photoURI = FileProvider.getUriForFile(this.getContext(),
                                        "bo.gob.agetic.seguimiento.upre.fileprovider",
                                        photoFile);

                                // Devices up to KitKat get a plain file Uri; newer ones get the
                                // content Uri from FileProvider.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? Uri.fromFile(photoFile) : photoURI);
                                getActivity().startActivityForResult(takePictureIntent, CAPTURE_IMAGE_REQUEST);
                            }
                        } catch (Exception ex) {
                            // Error occurred while creating the File

                        }
                    }
                }
            }else {
                Snackbar.make(parentLayout, "USTED SE ENCUENTRA FUERA DEL AREA PERMITIDA", Snackbar.LENGTH_LONG)
                        .setActionTextColor(this.getResources().getColor(R.color.primary_darker))
                        .setAction("Action", null).show();
            }
        }
    }

    /**
     * Same area test as checkAllowedLocation, but for a given coordinate pair and without toasts;
     * used to filter the gallery. It returns true when location checking is off or the project has
     * no position. A "Point" position passes within 400 m; otherwise the first ring of the
     * coordinates becomes a polygon and the point must lie inside it.
     */
    public Boolean isInAllowedLocation(Double lat, Double lng){
        Log.v("VERIFICAR UBICACION", Servidor.verificarUbicacion().toString());
        if(!Servidor.verificarUbicacion()) return true;

        Polygon.Builder polygonBuilder = new Polygon.Builder();
        // Logs the raw position text before getPosition parses it.
        Log.v("--DATOS GEOMETRIA", this.item.position);

        JSONObject position = this.item.getPosition();
        if(position == null) {
            Log.v("DISTANCIA", "EL PROYECTO NO TIENE PUNTO DE REFERENCIA");
            return true;
        }

        Log.v("--DATOS GEOMETRIA", position.toString());
        Log.v("--POSICION", lng+" | "+lat);
        /*POINT LOCATION*/
        try {
            if(position.getString("type").equals("Point")){
                double fLatitude = position.getJSONArray("coordinates").getDouble(1);
                double fLongitude = position.getJSONArray("coordinates").getDouble(0);

                // Haversine distance in meters. Example: points 0.001 degrees of latitude apart on
                // the same longitude give dLat of about 1.745e-5 rad, a of about 7.6e-11, c of
                // about 1.745e-5 and d of about 111 m, which passes; 0.004 degrees gives about 445
                // m and fails the 400 m limit.
                double R = 6378137; // Earth's equatorial radius in meters
                double dLat = Math.toRadians(fLatitude - lat);
                double dLong = Math.toRadians(fLongitude - lng);
                double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(fLatitude)) *
                                Math.sin(dLong / 2) * Math.sin(dLong / 2);
                double c = 2 * Math.asin(Math.sqrt(a));
                double d = R * c;

                Log.v("DISTANCIA", "m: "+d);
                return d < 400.0;
            }
        }catch(Exception e){
            Log.i("ERROR", e.toString());
        }

        /*END POINT LOCATION*/
        /*POLYGON LOCATION*/
        try{
            // Takes coordinates[0][0], the first ring of the first polygon, and adds each [lng,
            // lat] vertex as Point(lat, lng).
            JSONArray coor = position.getJSONArray("coordinates").getJSONArray(0).getJSONArray(0);
            Log.v("DATOS", coor.toString());
            for(int i = 0; i < coor.length(); i++){
                JSONArray vertice = coor.getJSONArray(i);
                Log.v("GEOMETRIA "+i, vertice.getDouble(1)+", "+ vertice.getDouble(0));

                Point pointTmp = new Point(vertice.getDouble(1), vertice.getDouble(0));
                polygonBuilder.addVertex(pointTmp);
            }

        }catch(Exception e){ }
        /*END POLYGON LOCATION*/
        try{
            // Any exception from building or testing the polygon means the location is rejected.
            Polygon polygon = polygonBuilder.build();
            Point point = new Point(lat, lng);
            Boolean contains = polygon.contains(point);
            Log.v("POSICION", lng+", "+lat );
            if(!contains) Log.v("AREA", "FUERA DEL AREA");
            else Log.v("AREA", "DENTRO DEL AREA");
            return contains;
        }catch(Exception e){
            Log.i("POLYGON", e.getMessage());
            return false;
        }
    }

    /**
     * Checks the live tracker position against the project's area before and after a capture. It
     * passes with a notice when location checking is off, fails when the position is unreadable or
     * exactly zero in either axis, and passes when the project has no position. A "Point" position
     * passes within 400 m, with the distance shown in a toast; otherwise the location must lie
     * inside the polygon read from the first ring.
     */
    public Boolean checkAllowedLocation(){
        if(!Servidor.verificarUbicacion()) {
            Toast.makeText(this.getActivity(), "NOTA.- NO SE ESTA VERIFICANDO LA UBICACION", Toast.LENGTH_SHORT).show();
            return true;
        }
        try {
            Location current = this.gps.getLocation();
            // A zero coordinate means no fix yet, so capture is refused instead of comparing an
            // empty position with the project area.
            if (current.getLatitude() == 0 || current.getLongitude() == 0)
                return false;
        }catch(Exception e){
            return false;
        }

        Polygon.Builder polygonBuilder = new Polygon.Builder();

        JSONObject position = this.item.getPosition();
        if(position == null) return true;

        Log.v("DATOS GEOMETRIA", position.toString());


        /*POINT LOCATION*/
        try {
            if(position.getString("type").equals("Point")){
                Location location = this.gps.getLocation();
                double fLatitude = position.getJSONArray("coordinates").getDouble(1);
                double fLongitude = position.getJSONArray("coordinates").getDouble(0);

                double R = 6378137; // Earth's equatorial radius in meters
                double dLat = Math.toRadians(fLatitude - location.getLatitude());
                double dLong = Math.toRadians(fLongitude - location.getLongitude());
                double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(location.getLatitude())) * Math.cos(Math.toRadians(fLatitude)) *
                        Math.sin(dLong / 2) * Math.sin(dLong / 2);
                double c = 2 * Math.asin(Math.sqrt(a));
                double d = R * c;

                Log.v("DISTANCIA", "m: "+d);
                // The toast truncates the distance to whole meters, so 111.3 m is shown as "111m".
                Toast.makeText(this.getContext(), (int)d+"m", Toast.LENGTH_SHORT).show();
                return d < 400.0;
            }
        }catch(Exception e){

        }
        /*END POINT LOCATION*/
        /*POLYGON LOCATION*/
        try{
            JSONArray coor = position.getJSONArray("coordinates").getJSONArray(0).getJSONArray(0);
            Log.v("DATOS", coor.toString());
            for(int i = 0; i < coor.length(); i++){
                JSONArray vertice = coor.getJSONArray(i);
                Log.v("GEOMETRIA "+i, vertice.getDouble(1)+", "+ vertice.getDouble(0));

                Point pointTmp = new Point(vertice.getDouble(1), vertice.getDouble(0));
                polygonBuilder.addVertex(pointTmp);
            }

        }catch(Exception e){ }
        /*END POLYGON LOCATION*/
        try{
            Polygon polygon = polygonBuilder.build();
            Location location = this.gps.getLocation();
            Point point = new Point(location.getLatitude(), location.getLongitude());
            Boolean contains = polygon.contains(point);
            Log.v("POSICION", location.getLongitude()+", "+location.getLatitude() );
            if(!contains) Log.v("AREA", "FUERA DEL AREA");
            else Log.v("AREA", "DENTRO DEL AREA");
            return contains;
        }catch(Exception e){
            Log.i("POLYGON", e.getMessage());
            return false;
        }

    }

    /**
     * This method allows to know if the permissions were approved
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results are read by position in the order RequestMultiplePermission asked for them:
        // camera, fine location, coarse location, write, read, internet.
        switch (requestCode) {
            case REQUEST_PERMISIONS:

                if (grantResults.length > 0) {
                    boolean CameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean fineLocationPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean coarseLocationPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean writePermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean readPermission = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean internetPermission = grantResults[5] == PackageManager.PERMISSION_GRANTED;

                    // Only reports the outcome; the action that needed the permissions is not
                    // retried, so the user must press again.
                    if (CameraPermission && fineLocationPermission && coarseLocationPermission && writePermission && readPermission && internetPermission) {
                        Toast.makeText(getActivity(), "Permisos Concedidos", Toast.LENGTH_LONG).show();

                    }
                    else {
                        Toast.makeText(getActivity(),"Permisos Denegados",Toast.LENGTH_LONG).show();

                    }
                }

                break;
        }
    }

    /**
     * This method allows to verify if the permissions were approved
     * @return
     */
    public boolean CheckingPermissionIsEnabledOrNot() {
        // Runtime checks apply only above KitKat; older versions return true, matching
        // RequestMultiplePermission, which also does nothing there.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            int CameraPermissionResult = ContextCompat.checkSelfPermission(this.getContext(), CAMERA);
            int FineLocationPermissionResult = ContextCompat.checkSelfPermission(this.getContext(), ACCESS_FINE_LOCATION);
            int CoarseLocationPermissionResult = ContextCompat.checkSelfPermission(this.getContext(), ACCESS_COARSE_LOCATION);
            int WriteStoragePermissionResult = ContextCompat.checkSelfPermission(this.getContext(), WRITE_EXTERNAL_STORAGE);
            int ReadStoragePermissionResult = ContextCompat.checkSelfPermission(this.getContext(), READ_EXTERNAL_STORAGE);
            int InternetPermissionResult = ContextCompat.checkSelfPermission(this.getContext(), INTERNET);
            return CameraPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    FineLocationPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    CoarseLocationPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    WriteStoragePermissionResult == PackageManager.PERMISSION_GRANTED &&
                    ReadStoragePermissionResult == PackageManager.PERMISSION_GRANTED &&
                    InternetPermissionResult == PackageManager.PERMISSION_GRANTED;
        }
        else return true;

    }

    /**
     * Handles only a successful file-mode capture. It refreshes the location, checks the area
     * again, decodes the photo, stamps it in signPicture, attaches the current position as GeoJSON
     * and saves it through DataBase before adding it to the supervision grid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("RESULT", requestCode+", "+resultCode);
        if (requestCode == CAPTURE_IMAGE_REQUEST && resultCode == RESULT_OK) {
            this.getLocation();
            if(this.gps.canGetLocation()) {
                if (this.checkAllowedLocation()) {
                    Bitmap icon = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height, so a 4000x3000 photo becomes a
                    // 1000x750 bitmap with a sixteenth of the pixels.
                    options.inSampleSize = 4;

                    if(this.tipo.equals("BITMAP")) {
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        byte[] byteArray = stream.toByteArray();
                        // The bitmap is round-tripped through JPEG at quality 90 so the stored
                        // icon carries the same compression as a saved JPEG.
                        icon = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                    }
                    if(this.tipo.equals("FILE")) {
                        Log.i("RUTA", ""+mCurrentPhotoPath);
                        Bitmap photo = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        byte[] byteArray = stream.toByteArray();
                        icon = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    }

                    Location location = this.gps.getLocation();
                    if(this.gps.canGetLocation())
                        Log.i("LOCATION", "Se puede Acceder a la ubicacion");
                    else
                        Log.i("LOCATION", "NO Se puede Acceder a la ubicacion");

                    // Stamps date and the coordinates currently shown in the labels; the GeoJSON
                    // below uses the tracker's location instead.
                    Picture picture = this.signPicture(icon);

                    try {
                        JSONObject obj = new JSONObject();
                        // Writes longitude before latitude, the order initializeData reads back
                        // with getDouble(0) and getDouble(1).
                        obj.put("type","Point");
                        obj.put("coordinates", new JSONArray());
                        obj.getJSONArray("coordinates").put(location.getLongitude());
                        obj.getJSONArray("coordinates").put(location.getLatitude());
                        picture.location = obj.toString();
                    }catch(Exception e){
                        Log.i("ERROR",  e.getMessage());
                    }

                    // The picture is stored under the session's user id and this project; the
                    // supervision id was already set on it in signPicture.
                    db.newPicture(session.getInt("id_usuario"), this.item.id, picture);

                    rv.invalidateItemDecorations();
                    // Inserting into the adapter shows the photo without reloading the whole list
                    // from the database.
                    this.adapter.insertItem(picture);
                    rv.refreshDrawableState();

                }else {
                    Snackbar.make(parentLayout, "LA FOTO SE TOMO FUERA DEL AREA PERMITIDA", Snackbar.LENGTH_LONG)
                            .setActionTextColor(this.getResources().getColor(R.color.primary_darker))
                            .setAction("Action", null).show();
                }
            }
        }
    }

    /**
     * Builds the Picture record and overlays date and coordinates on its icon. In "FILE" mode the
     * name is the photo's file path; otherwise it is a fresh UUID with ".jpg".
     */
    public Picture signPicture(Bitmap icon){
        String name = UUID.randomUUID().toString()+".jpg";

        if(this.tipo.equals("FILE"))
            name = mCurrentPhotoPath;

        Picture picture = new Picture();
        picture.code = this.imageFileName;
        picture.name = name;
        picture.type = "TF_SUPERVISION";
        picture.id_supervision = this.supervision.id;
        picture.id_item = 0;
        picture.icon = icon;
        picture.status = "ACTIVO";

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // writeText returns a mutable ARGB_8888 copy; the Canvas below can only draw on
        // picture.icon because of that copy, so this call must come first.
        picture.icon = writeText(picture.icon, 5, 12, sdf.format(new Date()));

        Paint paint = new Paint();
        Canvas canvas = new Canvas(picture.icon);
        paint.setColor(Color.BLACK);
        paint.setAlpha(128);
        // This second half-transparent band covers rows 12 to 40 of writeText's band, making that
        // part darker behind the two coordinate lines.
        canvas.drawRect(0, 12, 160, 40, paint);
        paint.setTextSize(12);
        paint.setTextScaleX(1f);

        paint.setAlpha(255);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        // Text comes from the labels set by getLocation, such as "Lat: ..." and "Lng: ...", drawn
        // 12 px apart at y = 24 and 36.
        canvas.drawText(this.textViewLat.getText().toString(), 5, 24, paint);
        canvas.drawText(this.textViewLon.getText().toString(), 5, 36, paint);

        return picture;
    }

    /**
     * Copies the bitmap into a mutable ARGB_8888 one and draws the text in white over a
     * half-transparent black 160x40 band in the top-left corner. The band size is fixed in pixels
     * whatever the bitmap's size.
     */
    public Bitmap writeText(Bitmap src, int x, int y, String text) {

        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Alpha 128 out of 255 gives about 50% opacity, so the photo stays visible under the band.
        paint.setAlpha(128);
        canvas.drawRect(0, 0, 160, 40, paint);

        paint.setTextSize(12);
        paint.setTextScaleX(1f);

        paint.setAlpha(255);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        canvas.drawText(text, x, y, paint);

        return result;
    }

    /**
     * This receiver shows the results of the service and refreshes the data
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contxt, Intent data) {
            // The integer extra is used as an index into RespuestaEnum.values(), so the sender and
            // this enum must agree on the order of constants.
            RespuestaEnum respuesta = RespuestaEnum.values()[data.getIntExtra("bo.gob.agetic.seguimiento.servicios.extra.MESSAGE", -1)];
            // Broadcasts can arrive after the fragment is detached; without a context no dialog or
            // resources can be used.
            if(getContext() == null) return;
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.section_alert);
            Button btnAccept = (Button) dialog.findViewById(R.id.btn_aceptar);
            TextView description = (TextView) dialog.findViewById(R.id.description);
            TextView message = (TextView)dialog.findViewById(R.id.message);
            switch(respuesta) {
                // A custom error opens a modal dialog with a title and the message from the
                // intent; the accept button only dismisses it.
                case customError:
                    description.setText(getResources().getString(R.string.dialog_alert_title));
                    message.setText(data.getStringExtra(""));

                    btnAccept.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    break;
                // After an upload the lists are reloaded and passed to the adapters, as in the
                // gallery toggle, since initializeData replaces the list objects.
                case enviado:
                    Log.i("BROADCAST", "RESULTADO");
                    Snackbar.make(parentLayout, "SE HA ENVIADO LA IMAGEN AL SERVIDOR" , Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
                    initializeData("");
                    rv.invalidateItemDecorations();
                    rvGallery.invalidateItemDecorations();
                    adapter.newList(pictures);
                    adapterGallery.newList(pictures_gallery);
                    rv.refreshDrawableState();
                    rvGallery.refreshDrawableState();
                    break;
                // A completed download refreshes both grids in the same way, so new gallery photos
                // that pass the location filter appear.
                case descargado:
                    Log.i("BROADCAST", "RESULTADO");
                    Snackbar.make(parentLayout, "SE HA DESCARGADO LA IMAGEN DEL SERVIDOR" , Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    initializeData("");
                    rv.invalidateItemDecorations();
                    rvGallery.invalidateItemDecorations();
                    adapter.newList(pictures);
                    adapterGallery.newList(pictures_gallery);
                    rv.refreshDrawableState();
                    rvGallery.refreshDrawableState();
                    break;
                // Connection and load errors only show a short Snackbar and leave the lists
                // unchanged.
                case connectionError:
                    Snackbar.make(parentLayout, "NO SE PUDO ESTABLECER LA CONEXION" , Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
                    break;
                case loadError:
                    Snackbar.make(parentLayout, "NO SE PUDO OBTENER LA RESPUESTA" , Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
                break;
            }
        }
    };
}
