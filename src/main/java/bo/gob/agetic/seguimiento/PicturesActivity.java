/*
 * Shows the pictures stored for one project supervision in a two-column grid and adds new ones
 * taken with the device camera app. The photo button checks runtime permissions and refreshes the
 * GPS tracker. It then has the camera write into a uniquely named JPEG in the app's external
 * pictures directory. When the capture returns, onActivityResult decodes that file at reduced size
 * and has signPicture stamp it with the date and the coordinates shown on screen. The picture gets
 * a GeoJSON point, is appended to the adapter and is saved through DataBase. The photo path and
 * name fields carry state from openCamera to onActivityResult, and tipo must select the same
 * capture mode in both.
 */
package bo.gob.agetic.seguimiento;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bo.gob.agetic.seguimiento.adapters.RVPictureAdapter;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.entities.Project;
import bo.gob.agetic.seguimiento.entities.Supervision;
import bo.gob.agetic.seguimiento.services.GPSTracker;
import bo.gob.agetic.seguimiento.services.SessionManager;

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

public class PicturesActivity extends AppCompatActivity {
    /**
     * Request code for file-based captures; it is the only code whose result onActivityResult
     * processes.
     */
    static final int CAPTURE_IMAGE_REQUEST = 1;
    private List<Picture> pictures;
    /**
     * Prefix passed to createImageFile, later stored as the picture's code; kept in saved state
     * with the photo path.
     */
    String imageFileName;
    RecyclerView rv;
    RVPictureAdapter adapter;
    ProgressDialog progressDialog;
    /**
     * Freshly constructed in onCreate; its id filters the database query and is passed to
     * newPicture, while supervision.id labels each new picture.
     */
    Project item;
    Supervision supervision;
    DataBase db;
    /**
     * Replaced on every getLocation call, after the previous tracker is stopped, so each read
     * comes from a new tracker.
     */
    GPSTracker gps;
    /**
     * Their text, such as "Lat: -16.5", is what signPicture paints onto each photo, so changing
     * the label format changes the stamp.
     */
    protected TextView textViewLat, textViewLon;
    SessionManager session;

    View parentLayout;
    /**
     * Request code for thumbnail captures, used only when tipo is "BITMAP".
     */
    private final int requestCode=20;


/**
 * Matched in onRequestPermissionsResult to recognise the answer to RequestMultiplePermission.
 */
protected final int REQUEST_PERMISIONS=102;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        outState.putString("imageFileName", imageFileName);
    }

    @Override
    public void onDestroy() {

        if(gps!=null)
        gps.stopUsingGPS();

        super.onDestroy();

    }




    /**
     * Requests all six permissions in one dialog. The array order fixes the result indices read in
     * onRequestPermissionsResult. On API 19 and below nothing is requested, matching
     * CheckingPermissionIsEnabledOrNot, which reports true there.
     */
    private void RequestMultiplePermission() {

        // Creating String Array with Permissions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ActivityCompat.requestPermissions(PicturesActivity.this, new String[]
                    {
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.INTERNET

                    }, REQUEST_PERMISIONS);
        }
    }

    /**
     * Loads the stored pictures for item.id and supervision.id with a fixed 0 argument; the
     * returned list becomes the adapter's backing list, replacing the empty ArrayList.
     */
    private void initializeData() {
        pictures = new ArrayList<>();
        pictures = db.getPictures(item.id, supervision.id, 0);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures);
        // A capture in progress when the system recreated this screen keeps its file and code.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            imageFileName = savedInstanceState.getString("imageFileName");
        }

        item = new Project();
        supervision = new Supervision();
        session = new SessionManager(PicturesActivity.this);
        db = new DataBase(this);

        parentLayout = findViewById(android.R.id.content);

        textViewLat = (TextView) findViewById(R.id.textViewLat);
        textViewLon = (TextView) findViewById(R.id.textViewLon);

        progressDialog = new ProgressDialog(this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Obteniendo ubicación...");


        FloatingActionButton fabImage = (FloatingActionButton) findViewById(R.id.photo_button);
        fabImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With every permission granted the camera opens at once; otherwise permissions
                // are requested and the user must tap again, because the permission callback only
                // shows a toast.
                if(CheckingPermissionIsEnabledOrNot()){

                    PicturesActivity.this.openCamera();
                    return;
                }


                RequestMultiplePermission();

            }
        });



        initializeData();
        rv = (RecyclerView) findViewById(R.id.rvPictures);
        rv.setHasFixedSize(true);
        GridLayoutManager llm = new GridLayoutManager(this, 2);
        rv.setLayoutManager(llm);
        adapter = new RVPictureAdapter(pictures);
        rv.setAdapter(adapter);
         getLocation();

        Log.v("API ", String.valueOf(Build.VERSION.SDK_INT));
    }


    /**
     * Builds a new tracker and, if permissions allow, writes its coordinates to the two text
     * views. If GPS is off it offers a link to the location settings; without permissions it
     * requests them instead.
     */
    public void getLocation() {

        if(gps!=null)
        gps.stopUsingGPS();

        gps = new GPSTracker(getApplication(), progressDialog);

        if(CheckingPermissionIsEnabledOrNot()) {

            double latitude;
            double longitude;
            if (gps.canGetLocation()) {

                latitude = gps.getLatitude();
                longitude = gps.getLongitude();


                // These labels are later copied into the photo stamp by signPicture.
                textViewLat.setText("Lat: " + latitude);
                textViewLon.setText("Lng: " + longitude);
                Log.i("Location", "Your Location is - \nLat: " + latitude + "\nLong: " + longitude);

                // Wait for a fix while no coordinates are available yet
                if (latitude == 0 || longitude == 0) {
                    progressDialog.show();
                }

            } else {

                Log.i("Location", "Can't get location");
                Snackbar.make(parentLayout, "POR FAVOR HABILITE SU GPS", Snackbar.LENGTH_LONG)
                        .setAction("HABILITAR", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Code 3 is not handled on return, so coming back from settings
                                // changes nothing until the next getLocation call.
                                startActivityForResult(mIntent, 3);

                            }
                        }).show();
            }
        }else{
            RequestMultiplePermission();

        }


    }


    String mCurrentPhotoPath;

    File photoFile = null;

    /**
     * File.createTempFile appends its own digits to the prefix, giving a name like
     * "<uuid><digits>.jpg". That is why mCurrentPhotoPath, and not imageFileName, is the path read
     * back after capture.
     */
    private File createImageFile() throws IOException {

        imageFileName = UUID.randomUUID().toString();
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Either "FILE" or "BITMAP"; openCamera, onActivityResult and signPicture each branch on it
     * and must agree.
     */
    String tipo = "FILE";

    /**
     * Refreshes the location first and launches the camera only when the tracker can locate and
     * checkAllowedLocation passes. When canGetLocation is false, only getLocation's prompt is
     * shown.
     */
    public void openCamera() {

        getLocation();

        if (gps.canGetLocation()) {

            if(checkAllowedLocation()){
                // Ensure that there's a camera activity to handle the intent

                if (tipo.equals("BITMAP")) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(takePictureIntent, this.requestCode);
                }

                if (tipo.equals("FILE")) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // With no app able to handle the capture intent, nothing is launched and no
                    // message is shown.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        try {
                            photoFile = createImageFile();
                            Log.i("Tobin", photoFile.getAbsolutePath());
                            // Continue only if the File was successfully created
                            if (photoFile != null) {

                                // The authority string must match the FileProvider declared for
                                // the app, or getUriForFile throws and the capture is skipped
                                // through the catch below.
                                Uri photoURI = FileProvider.getUriForFile(this, "bo.gob.agetic.seguimiento.upre.fileprovider", photoFile);
                                // On API 19 and below a plain file Uri replaces the content Uri
                                // built above.
                                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT){
                                    photoURI = Uri.fromFile(photoFile);

                                }
                                Log.v("RUTA FINAL", photoURI.toString());

                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                // The camera writes the full-size image to photoURI, and
                                // onActivityResult later reads it back from mCurrentPhotoPath.
                                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_REQUEST);
                            }
                        } catch (Exception ex) {
                            // Any failure creating the file or Uri only logs the message; the
                            // camera is not opened.
                            Log.i("TOBIN", ex.getMessage());
                            // Error occurred while creating the File

                        }
                    }
                }
            }else{

                Snackbar.make(parentLayout, "USTED SE ENCUENTRA FUERA DEL AREA PERMITIDA", Snackbar.LENGTH_LONG)
                        .setActionTextColor(getResources().getColor(R.color.primary_darker))
                        .setAction("Action", null).show();

            }

        }

    }


    /**
     * The only test is on the current fix: it returns false when latitude or longitude is exactly
     * 0, or when reading the location throws, for example on a null location. With latitude -16.5
     * and longitude -68.1 it returns true; with latitude 0 it returns false.
     */
    public Boolean checkAllowedLocation(){
        //TODO para verificar la ubicacion
        Toast.makeText(PicturesActivity.this,"NOTA.- NO SE ESTA VERIFICANDO LA UBICACION",Toast.LENGTH_SHORT).show();
        boolean response=true;
        try {
            Location location = gps.getLocation();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            if (latitude == 0 || longitude == 0) {
                response=false;

            }

        }catch (Exception ex){
            response=false;
        }
        return response;
    }

    @Override
    public void onRequestPermissionsResult(int RC, String per[], int[] PResult) {

        switch (RC) {

            case REQUEST_PERMISIONS:

                // An interrupted request delivers empty result arrays, in which case nothing is
                // shown.
                if (PResult.length > 0) {

                    boolean CameraPermission = PResult[0] == PackageManager.PERMISSION_GRANTED;
                    boolean FineLocationPermission = PResult[1] == PackageManager.PERMISSION_GRANTED;
                    boolean CoarseLocationPermission = PResult[2] == PackageManager.PERMISSION_GRANTED;
                     boolean WriteStoragePermission = PResult[3] == PackageManager.PERMISSION_GRANTED;
                     boolean ReadStoragePermission = PResult[4] == PackageManager.PERMISSION_GRANTED;
                    boolean InternetPermission = PResult[5] == PackageManager.PERMISSION_GRANTED;

                    if (CameraPermission && FineLocationPermission && CoarseLocationPermission && WriteStoragePermission && ReadStoragePermission) {
                        Toast.makeText(PicturesActivity.this, "Permisos Concedidos", Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(PicturesActivity.this, "Permisos Denegados", Toast.LENGTH_LONG).show();
                    }
                }

                break;
        }
    }


    /**
     * On API 19 and below this returns true without checking anything; above it, all six
     * permissions must be granted.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

            int CameraPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int FineLocationPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int CoarseLocationPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int WriteStoragePermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int ReadStoragePermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int InternetPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);


            return CameraPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    FineLocationPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    CoarseLocationPermissionResult == PackageManager.PERMISSION_GRANTED &&
                    WriteStoragePermissionResult == PackageManager.PERMISSION_GRANTED &&
                    ReadStoragePermissionResult == PackageManager.PERMISSION_GRANTED &&
                    InternetPermissionResult == PackageManager.PERMISSION_GRANTED;


        }

        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            Log.i("RESULT", "" + requestCode + ", " + resultCode + " => " + RESULT_OK);
            // Only results for CAPTURE_IMAGE_REQUEST get past this check. Results for
            // this.requestCode (20) or the settings screen (3) fall through.
            if (requestCode == CAPTURE_IMAGE_REQUEST && resultCode == RESULT_OK) {
                Log.i("LOG", "ingreso por aca");
                getLocation();


                if (gps.canGetLocation()) {
                    if(checkAllowedLocation()){

                        Bitmap icon = null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 4 decodes every fourth pixel in each direction, so a
                        // 4000x3000 photo becomes 1000x750, one sixteenth of the pixels.
                        options.inSampleSize = 4;


                        if (tipo.equals("BITMAP")) {

                            // In this mode the camera returns only a small bitmap in the "data"
                            // extra; it is re-encoded as JPEG at quality 90 and decoded again.
                            Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            byte[] byteArray = out.toByteArray();
                            icon = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        }


                        if (tipo.equals("FILE")) {

                            // Reads the file written by the camera; mCurrentPhotoPath comes from
                            // createImageFile or from saved state after recreation.
                            Log.i("RUTA", mCurrentPhotoPath.toString());
                            // MANTEMIENTO Y ESCALADO

                            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            byte[] byteArray = out.toByteArray();
                            icon = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                        }

                        // The same tracker fills the GeoJSON below; if location is null, the inner
                        // catch skips the location and the picture is still saved.
                        Location location = gps.getLocation();
                        if (gps.canGetLocation() == true)
                            Log.i("LOCATION", "Se puede Acceder a la ubicacion");
                        else
                            Log.i("LOCATION", "NO Se puede Acceder a la ubicacion");
                        // Stamping happens before the location is attached, and the stamp text
                        // comes from the text views set by getLocation above.
                        Picture picture = signPicture(icon);
                        try{
                            JSONObject geoJson=new JSONObject();
                            // GeoJSON lists longitude before latitude, giving for example
                            // {"type":"Point","coordinates":[-68.1,-16.5]}.
                            geoJson.put("type","Point");
                            geoJson.put("coordinates",new JSONArray());
                            geoJson.getJSONArray("coordinates").put(location.getLongitude());
                            geoJson.getJSONArray("coordinates").put(location.getLatitude());
                            picture.location=geoJson.toString();
                        }catch (Exception error){
                            Log.i("ERROR", error.getMessage());

                        }
                        Log.i("IMAGEN", "AGREGANDO AL RECYCLER");
                        rv.invalidateItemDecorations();
                        // The picture is shown first and then stored under the session's
                        // "id_usuario" and item.id; a failure in newPicture is caught by the outer
                        // handler after the grid already shows it.
                        adapter.insertItem(picture);
                        rv.refreshDrawableState();
                        db.newPicture(session.getInt("id_usuario"), item.id, picture);
                    }else{
                        Snackbar.make(parentLayout, "LA FOTO SE TOMO FUERA DEL AREA PERMITIDA", Snackbar.LENGTH_LONG)
                                .setActionTextColor(getResources().getColor(R.color.primary_darker))
                                .setAction("Action", null).show();

                    }


                }
            }
        } catch (Exception error) {
            Log.v("ERROR", error.getMessage());
        }

    }

    /**
     * Builds the Picture record. In FILE mode its name is the full photo path; in BITMAP mode it
     * is a random UUID name. Its code is whatever imageFileName last held. The bitmap is stamped
     * with the current date and the two coordinate labels.
     */
    public Picture signPicture(Bitmap icon) {
        String nombreAleatorio = UUID.randomUUID().toString() + ".jpg";
        String ruta = nombreAleatorio;
        if (tipo.equals("FILE")) {
            ruta = mCurrentPhotoPath;

        }

        Picture myPicture = new Picture();
        myPicture.code = imageFileName;
        myPicture.name = ruta;
        myPicture.type = "TF_SUPERVISION";
        myPicture.id_supervision = supervision.id;
        myPicture.id_item = 0;
        myPicture.icon = icon;
        myPicture.status = "ACTIVO";


        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String formattedDate = sdf.format(new Date());

         // writeText returns a mutable ARGB_8888 copy, which the Canvas below needs; a Canvas on
         // an immutable decoded bitmap would throw.
         myPicture.icon = writeText(myPicture.icon, 5, 12, formattedDate);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(myPicture.icon);


        paint.setColor(Color.BLACK);
        paint.setAlpha(128);
        // This second translucent band covers rows 12 to 40, overlapping the first band's 0 to 40,
        // so the coordinate area ends up darker than the date line.
        canvas.drawRect(0, 12, 160, 40, paint);

        paint.setTextSize(12);
        //Sets the text size in pixels
        paint.setTextScaleX(1.0f);
        // setAlpha comes after setColor because setColor replaces the alpha too; the same order
        // sets the 128 alpha on black above.
        paint.setAlpha(0xFF);
        paint.setAntiAlias(true);
        //Save the anti aliasing information in the paint
        paint.setColor(Color.WHITE);
        // Baselines at 24 and 36 put the two 12-pixel lines under the date drawn at baseline 12,
        // all inside the 160x40 box.
        canvas.drawText(textViewLat.getText().toString(), 5, 24, paint);
        canvas.drawText(textViewLon.getText().toString(), 5, 36, paint);


        return myPicture;
    }

    /**
     * Copies src, darkens a 160x40 box at the top-left corner with 50 percent black, and draws
     * content in white with its baseline at (x, y). The source bitmap is left unchanged.
     */
    public Bitmap writeText(Bitmap src, int x, int y, String content) {
        Bitmap alteredBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(alteredBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(128);
        canvas.drawRect(0, 0, 160, 40, paint);

        paint.setTextSize(12);
        //Sets the text size in pixels
        paint.setTextScaleX(1.0f);
        paint.setAlpha(0xFF);
        paint.setAntiAlias(true);
        //Save the anti aliasing information in the paint
        paint.setColor(Color.WHITE);
        canvas.drawText(content, x, y, paint);
        return alteredBitmap;

    }


    /**
     * Maps EXIF orientation ROTATE_90, ROTATE_180 and ROTATE_270 to 90, 180 and 270 degrees. Any
     * other value gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }


}
