/*
 * Runs the app's background sync with the server. Static start helpers put an action and its
 * extras into an Intent, onHandleIntent opens the local DataBase and sends the intent to a handler
 * by action, and each handler does its network work on a new Thread. Every worker except the login
 * one first logs in again with the username and password saved in the session, then uses the fresh
 * token for the get, post and put calls. Results are written to the local database, and the
 * outcome goes out as an ACTION_FIN local broadcast whose MESSAGE extra holds a RespuestaEnum
 * value; the service then stops.
 */
package bo.gob.agetic.seguimiento.services;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import bo.gob.agetic.seguimiento.App;
import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.entities.Data;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Items;
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.entities.Project;
import bo.gob.agetic.seguimiento.entities.Supervision;
import bo.gob.agetic.seguimiento.tools.ImageHelper;
import bo.gob.agetic.seguimiento.tools.Util;

import com.diogoduailibe.lzstring4j.LZString;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * get, post and put are reached through Conexion, as are the checked exceptions caught below. The
 * handlers test each JSON reply's finalizado flag to tell success from failure and read the
 * payload from its datos member.
 */
public class Servicio extends Conexion {
    /**
     * The action strings choose the handler in onHandleIntent, and the extra keys name the values
     * each start helper puts into the Intent; only ACTION_DOWNLOAD_PICTURE among the actions is
     * public.
     */
    private static final String ACTION_AUTENTICATE = "bo.gob.agetic.seguimiento.servicios.action.AUTHENTICATE";
    private static final String ACTION_DOWNLOAD = "bo.gob.agetic.seguimiento.servicios.action.DOWNLOAD";
    private static final String ACTION_UPLOAD = "bo.gob.agetic.seguimiento.servicios.action.UPLOAD";
    public static final String ACTION_DOWNLOAD_PICTURE = "bo.gob.agetic.seguimiento.servicios.action.DOWNLOAD_PICTURE";

    private static final String USERNAME = "bo.gob.agetic.seguimiento.servicios.extra.USERNAME";
    private static final String PASSWORD = "bo.gob.agetic.seguimiento.servicios.extra.PASSWORD";
    private static final String TOKEN = "bo.gob.agetic.seguimiento.servicios.extra.TOKEN";
    /**
     * Extra key for the readable text that goes with customError and customErrorS results, such as
     * the server's mensaje or the list of errors.
     */
    public static final String TEXTO = "";
    private static final String CODE = "bo.gob.agetic.seguimiento.servicios.extra.CODE";
    /**
     * Action of every result broadcast; receivers registered for it through LocalBroadcastManager
     * read MESSAGE and, for some results, TEXTO, ID and INFO.
     */
    public static final String ACTION_FIN = "bo.gob.agetic.seguimiento.servicios.action.FIN";
    public static final String MESSAGE = "bo.gob.agetic.seguimiento.servicios.extra.MESSAGE";
    /**
     * A new DataBase replaces this on every handled intent, and the worker threads read it through
     * this field, so a thread uses whichever instance the latest intent created.
     */
    DataBase db;
    /**
     * Overwritten by each handler with the worker it starts; within this class it is only
     * assigned, never joined or read.
     */
    Thread thread;
    public Servicio() {
        super("Servicio");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The database is opened before the switch so that db is ready when the handler
            // threads and descargarImagen run.
            db = new DataBase(getApplicationContext());
            final String action = intent.getAction();
            // The handlers receive the TOKEN extra, but their requests use the token that
            // Authenticate stores in the session.
            String token = "";
            switch (action) {
                case ACTION_AUTENTICATE:
                    final String username = intent.getStringExtra(USERNAME);
                    final String password = intent.getStringExtra(PASSWORD);
                    handleActionAuthenticate(username, password);
                    break;
                case ACTION_UPLOAD:
                    token = intent.getStringExtra(TOKEN);
                    final String code = intent.getStringExtra(CODE);
                    handleActionUpload(code,token);
                    break;

                case ACTION_DOWNLOAD_PICTURE:
                    token = intent.getStringExtra(TOKEN);
                    final String code2 = intent.getStringExtra(CODE);
                    handleActionDownloadPicture(code2,token);
                    break;

                case ACTION_DOWNLOAD:
                    token = intent.getStringExtra(TOKEN);
                    handleActionDownload(token);
                    break;

                case ACTION_UPLOAD_CP:
                    token = intent.getStringExtra(TOKEN);
                    final String id = intent.getStringExtra(ID);
                    // The ID extra has the form "supervision_item": "12_34" gives supervision 12
                    // and item 34, and "12_0" selects every item of supervision 12. A value with
                    // no "_" makes ids[1] throw, and a part that is not a number makes parseInt
                    // throw.
                    String[] ids = id.split("_");
                    final String info = intent.getStringExtra(INFO);
                    handleActionUploadCP(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]),info,token);
                    break;
            }
        }
    }

    /**
     * ID and INFO are public so receivers can read back the item id and the caller's info that the
     * enviadoCP broadcast echoes.
     */
    public static final String ACTION_UPLOAD_CP = "bo.gob.agetic.seguimiento.servicios.action.ACTION_UPLOAD_CP";
    public static final String ID = "bo.gob.agetic.seguimiento.servicios.extra.ID";
    public static final String INFO = "bo.gob.agetic.seguimiento.servicios.extra.INFO";


    /**
     * Asks for an interactive login; the answer comes as ACTION_FIN carrying authenticado,
     * authenticationError or connectionError.
     */
    public static void startActionAuthenticate(Context context, String username, String password) {
        Intent intent = new Intent(context, Servicio.class);
        intent.setAction(ACTION_AUTENTICATE);
        intent.putExtra(USERNAME, username);
        intent.putExtra(PASSWORD, password);
        context.startService(intent);
    }

    /**
     * Asks for the full download of approved projects, their supervisions, photos, metric
     * computations, modules and items; actualizado is reported on success.
     */
    public static void startActionDownload(Context context, String token) {
        Intent intent = new Intent(context, Servicio.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(TOKEN, token);
        context.startService(intent);
    }

    /**
     * code is the local picture code looked up in db. The upload creates or replaces the photo on
     * the server and marks the local picture SUBIDO.
     */
    public static void startActionUpload(Context context, String code, String token) {
        Intent intent = new Intent(context, Servicio.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(TOKEN, token);
        intent.putExtra(CODE, code);
        context.startService(intent);
    }


    /**
     * Fetches the full image of a stored picture by its local code and reports descargado.
     */
    public static void startActionDownloadPicture(Context context, String code, String token) {
        Intent intent = new Intent(context, Servicio.class);
        intent.setAction(ACTION_DOWNLOAD_PICTURE);
        intent.putExtra(TOKEN, token);
        intent.putExtra(CODE, code);
        context.startService(intent);
    }

    /**
     * id must have the "supervision_item" form that onHandleIntent splits; info is not read by the
     * worker and is returned with enviadoCP.
     */
    public static void startActionUploadCP(Context context, String id, String info, String token) {
        Intent intent = new Intent(context, Servicio.class);
        intent.setAction(ACTION_UPLOAD_CP);
        intent.putExtra(TOKEN, token);
        intent.putExtra(ID, id);
        intent.putExtra(INFO, info);
        context.startService(intent);
    }

    /**
     * Fetches one picture's full image during the bulk download and stores it with status SUBIDO,
     * keeping the current code in code_old. Every listed failure is caught and dropped with no log
     * or broadcast. One failed image therefore leaves the picture with its placeholder and EN
     * SERVIDOR status while the surrounding download goes on. It runs on the download thread and
     * uses db from the field.
     */
    private void descargarImagen(String code, Bitmap icon, String token){
        Boolean hasContent = false;
        try {
            SessionManager session = new SessionManager(getApplicationContext());
            Picture picture = db.getPicture(code);
            Log.v("IMAGEN", "DESCARGANDO IMAGEN: "+picture.id+" => "+picture.code);

            // Because lz is "?lz=utf1", lz.contains("utf16") below is false, so datos is the
            // reply's datos string as received and LZString decompression is skipped. The same
            // suffix is appended to the request URL as a query string.
            String lz = "?lz=utf1";
            JSONObject respuestaM = get(Servidor.getFotoSupervision() + "/" + picture.id + lz, token);
            if (respuestaM.getBoolean("finalizado")) {
                String value = respuestaM.optString("datos");
                final String datos;
                if(lz.contains("utf16")){
                    datos = LZString.decompressFromUTF16(respuestaM.optString("datos"));
                }else{
                    datos = respuestaM.optString("datos");
                }
                picture.code_old = picture.code;
                picture.icon = ImageHelper.Base64ToBitmap(datos);
                picture.status = "SUBIDO";
                Log.i("RES1",respuestaM.toString());
                // The session user id and the picture's code pick the row, and the picture object
                // carries the decoded bitmap, the SUBIDO status and code_old.
                db.updatePictureIcon(session.getInt("id_usuario"), picture.code, picture);
            }else{
                Log.i("RES",respuestaM.toString());
            }
        } catch (Conexion.LoadException e) {
        } catch (JSONException e) {
        } catch (Conexion.AuthorizationException e) {
        } catch (Conexion.ParseException e) {
        } catch (Conexion.ConnectionException e) {
        } catch (Conexion.ValidationException e) {
        } catch (Conexion.CustomException e) {
        }
    }
    /**
     * Logs in synchronously and, on success, rewrites the session with the full name, email, user
     * id, role id, password and new token. The download and upload workers call it first and then
     * read the token back from the session. It returns false when finalizado is not true, when any
     * expected field is missing, or when building the body or the post throws, since the outer
     * catch takes every Exception. Unlike handleActionAuthenticate, it accepts any role.
     */
    private Boolean Authenticate(String username, String password) {
        Boolean autenticado = false;

        try {

            JSONObject data_autenticar = new JSONObject();
            data_autenticar.put("username", username);
            data_autenticar.put("password", password);

            Log.i("URL", Servidor.getAutenticar());
            JSONObject respuesta = post(Servidor.getAutenticar(), data_autenticar, "");
            if (respuesta.getBoolean("finalizado")) {
                SessionManager session = new SessionManager(this);
                try {
                    String usuario = respuesta.getJSONObject("datos").getJSONObject("usuario").getString("usuario");
                    // The display name joins nombres and apellidos with one space: "X" and "Y"
                    // give "X Y".
                    String nombres = respuesta.getJSONObject("datos").getJSONObject("usuario").getString("nombres") + " " + respuesta.getJSONObject("datos").getJSONObject("usuario").getString("apellidos");
                    String correo = respuesta.getJSONObject("datos").getJSONObject("usuario").getString("email");
                    int idUsuario = respuesta.getJSONObject("datos").getJSONObject("usuario").getInt("id_usuario");
                    int rol = respuesta.getJSONObject("datos").getJSONObject("usuario").getJSONObject("rol").getInt("id_rol");
                    String token = respuesta.getString("token");
                    session.createLoginSession(nombres, correo);
                    session.setString("usuario", usuario);
                    session.setString("clave", password);
                    session.setInt("id_usuario", idUsuario);
                    session.setInt("id_rol", rol);
                    session.setString("token", token);
                    autenticado = true;
                } catch (JSONException e) {
                    //login no valido
                    autenticado = false;
                }
            } else {//login no valido
                autenticado = false;
            }

        } catch (Exception e) {
            //login no valido
            autenticado = false;
        }
        return autenticado;
    }
    /**
     * Runs the interactive login on a new thread and answers with one ACTION_FIN broadcast per
     * handled outcome. authenticado is sent when finalizado is true and the role id is 9.
     * authenticationError is sent for any other role, a false finalizado, or JSON, authorization
     * or parse failures. connectionError is sent for connection failures. The session is written
     * only for role 9.
     */
    private void handleActionAuthenticate(final String username, final String password) {
        thread = new Thread() {
            @Override
            public void run() {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_FIN);
                try {
                    JSONObject data_autenticar = new JSONObject();
                    data_autenticar.put("username", username);
                    data_autenticar.put("password", password);

                    Log.i("URL", Servidor.getAutenticar());
                    JSONObject respuesta = post(Servidor.getAutenticar(), data_autenticar, "");
                    if (respuesta.getBoolean("finalizado")) {
                        // The role is read before anything is stored, so a user with another role
                        // leaves the session as it was; a reply without datos.usuario.rol throws
                        // JSONException and ends as authenticationError.
                        int rol = respuesta.getJSONObject("datos").getJSONObject("usuario").getJSONObject("rol").getInt("id_rol");
                        if(rol == 9){
                            SessionManager session = new SessionManager(Servicio.this);
                            try {
                                String usuario = respuesta.getJSONObject("datos").getJSONObject("usuario").getString("usuario");
                                String nombres = respuesta.getJSONObject("datos").getJSONObject("usuario").getString("nombres") + " " + respuesta.getJSONObject("datos").getJSONObject("usuario").getString("apellidos");
                                String correo = respuesta.getJSONObject("datos").getJSONObject("usuario").getString("email");
                                int idUsuario = respuesta.getJSONObject("datos").getJSONObject("usuario").getInt("id_usuario");
                                int rol2 = respuesta.getJSONObject("datos").getJSONObject("usuario").getJSONObject("rol").getInt("id_rol");
                                String token = respuesta.getString("token");
                                session.createLoginSession(nombres, correo);
                                session.setString("usuario", usuario);
                                session.setString("clave", password);
                                session.setInt("id_usuario", idUsuario);
                                session.setInt("id_rol", rol2);
                                session.setString("token", token);
                            } catch (JSONException e) {
                                //login no valido
                            }
                            localIntent.putExtra(MESSAGE, RespuestaEnum.authenticado.getValue());
                            LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                        }else{
                            localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                            LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                        }
                    }else{
                        //login no valido
                        localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                        LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    }
                } catch (JSONException e) {
                    // JSON, authorization and parse failures all map to authenticationError; only
                    // ConnectionException gives connectionError.
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.AuthorizationException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ParseException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ConnectionException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.connectionError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } finally {
                    // stopSelf in finally stops the service once the worker ends, after either a
                    // success or an error broadcast.
                    stopSelf();
                }
            }
        };
        thread.start();


    }
    /**
     * Copies server data into the local database in two passes. The first pass, for each approved
     * project, stores the project and its active supervisions. By supervision state it also stores
     * company photos and metric computations (REGISTRO_PLANILLA_FDI) or supervisor photos
     * (EN_SUPERVISOR). The second pass replaces the modules and items of each stored project of
     * this user whose status is REGISTRO_PLANILLA_FDI. A caught failure ends the remaining steps
     * with one error broadcast, while a failed supervision or module reply for one project is only
     * logged.
     */
    private void handleActionDownload(final String token) {
        thread = new Thread() {
            @Override
            public void run() {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_FIN);
                try {
                    SessionManager session = new SessionManager(getApplicationContext());
                    // Logging in again refreshes the session token, and token2, read just after,
                    // is used by every request below. A false result sends customError with a
                    // fixed credentials text, and nothing is downloaded.
                    if(Authenticate(session.getString("usuario"),session.getString("clave"))){
                        final String token2 = session.getString("token");
                        Log.i("URL",Servidor.getProyecto()+"");
                        // Only projects with estado_proyecto=APROBADO are requested, and the
                        // reply's datos.rows array is walked in order.
                        JSONObject respuestaProyectos = get(Servidor.getProyecto()+"?estado_proyecto=APROBADO", token2);
                        if (respuestaProyectos.getBoolean("finalizado")) {
                            Log.i("REST",respuestaProyectos.toString());
                            JSONObject infoProyectos = respuestaProyectos.getJSONObject("datos");
                            JSONArray proyectos = infoProyectos.getJSONArray("rows");
                            for (int i = 0; i < proyectos.length(); i++) {
                                JSONObject jsonObject = proyectos.getJSONObject(i);
                                Log.i("DATOS", jsonObject.optString("nro_convenio") + jsonObject.optString("nombre"));
                                final Project proyecto = new Project();
                                proyecto.id = jsonObject.optInt("id_proyecto");
                                proyecto.name = jsonObject.optString("nombre");
                                Log.i("RESULTADOS", "=================================");
                                Log.i("RESULTADOS", "PROYECTO [" + proyecto.id + "]: " + proyecto.name);
                                Log.i("RESULTADOS", "=================================");
                                proyecto.code = jsonObject.optString("nro_convenio");

                                // municipio, provincia and departamento are nested. A missing
                                // level gives null from optJSONObject, and the
                                // NullPointerException that follows is swallowed, leaving
                                // department, province and locality unset while the project is
                                // still saved.
                                try {
                                    JSONObject municipio = jsonObject.optJSONObject("municipio");
                                    JSONObject provincia = municipio.optJSONObject("provincia");
                                    JSONObject departamento = provincia.optJSONObject("departamento");
                                    proyecto.department = departamento.optString("nombre");
                                    proyecto.province = provincia.optString("nombre");
                                    proyecto.locality = municipio.optString("nombre");
                                }catch (Exception e){}
                                proyecto.position = jsonObject.optString("coordenadas");
                                Log.i("COORDENADAS PROYECTO ("+proyecto.name+")",proyecto.position);
                                // The project is tagged with the session user id, which
                                // db.getProjects uses after the loop to read this user's projects
                                // back.
                                proyecto.idUsuario = session.getInt("id_usuario");
                                db.newProject(proyecto);
                                //---------------------------------------------
                                //DESCARGAR TODAS LAS PLANILLAS
                                //---------------------------------------------
                                Log.i("URL",Servidor.getSupervision() + "?origen=aplicacion&fid_proyecto="+proyecto.id+"&estado=ACTIVO");
                                // Supervisions are requested per project with origen=aplicacion
                                // and estado=ACTIVO; when finalizado is false the reply is logged
                                // and the loop goes to the next project.
                                JSONObject respuestaSupervisionP = get(Servidor.getSupervision() + "?origen=aplicacion&fid_proyecto="+proyecto.id+"&estado=ACTIVO", token2);
                                Log.i("RESULTADOS", "SUPERVISIONES");
                                if (respuestaSupervisionP.getBoolean("finalizado")) {
                                    Log.i("REST",respuestaSupervisionP.toString());
                                    JSONObject infoSupervisionesP = respuestaSupervisionP.getJSONObject("datos");
                                    JSONArray supervisionesP = infoSupervisionesP.getJSONArray("rows");
                                    for(int j = 0; j < supervisionesP.length(); j++) {
                                        JSONObject infoSupervisionP = supervisionesP.getJSONObject(j);
                                        Supervision supervision = new Supervision();
                                        supervision.id = infoSupervisionP.optInt("id_supervision");
                                        supervision.number = infoSupervisionP.optInt("nro_supervision");
                                        supervision.starts = infoSupervisionP.optString("fecha_inicio");
                                        supervision.ends = infoSupervisionP.optString("fecha_fin");
                                        // status1 holds estado and status2 holds
                                        // estado_supervision; only status2 chooses the branches
                                        // below.
                                        supervision.status1 = infoSupervisionP.optString("estado");
                                        supervision.status2 = infoSupervisionP.optString("estado_supervision");
                                        Log.i("SUPERVISION",supervision.id+" => "+supervision.status1+" , "+supervision.status2);
                                        // The supervision is stored under its project before its
                                        // photos, which then carry its id in id_supervision.
                                        db.newSupervision(proyecto.id,supervision);

                                        // Company photos, of type TF_EMPRESA and tied to an item,
                                        // are fetched only for supervisions in state
                                        // REGISTRO_PLANILLA_FDI.
                                        if(supervision.status2.equals("REGISTRO_PLANILLA_FDI")) {
                                            Log.i("RESULTADOS", "DESCARGANDO FOTOS (ITEMS)");
                                            JSONObject respuestaFP = get(Servidor.getFotoSupervisionItem() + "/" + supervision.id, token2);
                                            if (respuestaFP.getBoolean("finalizado")) {
                                                Log.i("REST",respuestaFP.toString());
                                                JSONArray fotos = respuestaFP.getJSONArray("datos");
                                                List<Integer> imagenes = new ArrayList<Integer>();
                                                for (int k = 0; k < fotos.length(); k++) {
                                                    JSONObject objeto = fotos.getJSONObject(k);
                                                    Picture picture = new Picture();
                                                    // path_fotografia must contain at least one
                                                    // underscore, or ik[1] throws
                                                    // ArrayIndexOutOfBoundsException. The new code is
                                                    // the second part, an underscore, fid_item and a
                                                    // random UUID with no separator between them: for
                                                    // "p_q_r.jpg" and fid_item 7, ik[1] is "q" and the
                                                    // code begins "q_7".
                                                    String[] ik = objeto.optString("path_fotografia").split("_");
                                                    picture.code = ik[1] + "_" + objeto.optInt("fid_item") + UUID.randomUUID().toString();
                                                    picture.name = objeto.optString("path_fotografia");
                                                    picture.id_supervision = supervision.id;
                                                    picture.id = objeto.optInt("id_foto_supervision");
                                                    picture.id_item = objeto.optInt("fid_item");
                                                    picture.type = "TF_EMPRESA";
                                                    // imagenes collects the server id of every photo in
                                                    // this reply and is passed, with the project id, to
                                                    // eliminarFotosProyecto after the loop.
                                                    imagenes.add(picture.id);
                                                    // A local picture with the same supervision, item
                                                    // and path part is treated as the same photo: its
                                                    // bitmap is kept and its code goes into code_old
                                                    // before the new row is written.
                                                    List<Picture> ips = db.getPicturesByCode(supervision.id, picture.id_item, ik[1]);
                                                    //Actualiza o crea Imagen
                                                    if (ips.size() > 0) {
                                                        picture.icon = ips.get(0).icon;
                                                        picture.code_old = ips.get(0).code;
                                                        if (ips.get(0).status != "SUBIDO") {
                                                            picture.status = ips.get(0).status;
                                                        }
                                                        db.newPicture(session.getInt("id_usuario"), proyecto.id, picture);
                                                    } else {
                                                        // A photo not yet on the device gets the bundled
                                                        // document_ready_white drawable as a placeholder and
                                                        // status EN SERVIDOR, which marks it for the
                                                        // download step below.
                                                        picture.icon = BitmapFactory.decodeResource(getResources(), R.drawable.document_ready_white);
                                                        picture.status = "EN SERVIDOR";
                                                        db.newPicture(session.getInt("id_usuario"), proyecto.id, picture);
                                                    }
                                                    // The picture is read again by its new code, so the
                                                    // id and status tested next are the values the
                                                    // database holds after newPicture.
                                                    picture = db.getPicture(picture.code);
                                                    // The full image is fetched only when Servidor
                                                    // allows image downloads, the stored id is above 0
                                                    // and the status is still EN SERVIDOR; otherwise the
                                                    // placeholder or the kept bitmap stays.
                                                    if(Servidor.permitirDescargarImagenes()) {
                                                        if (picture.id > 0) {
                                                            if (picture.status.equals("EN SERVIDOR")) {
                                                                descargarImagen(picture.code, picture.icon, token2);
                                                            } else {
                                                                Log.v("IMAGEN","IMAGEN DESCARGADA ANTERIORMENTE");
                                                            }
                                                        }
                                                    }
                                                }

                                                // Runs after every photo of this reply has been
                                                // stored, with the ids just collected.
                                                db.eliminarFotosProyecto(proyecto.id,imagenes);
                                            }
                                        }

                                        //---------------------------------------------
                                        if(supervision.status2.equals("EN_SUPERVISOR")) {
                                            //---------------------------------------------
                                            //DESCARGA LAS IMAGENES DE SUPERVISION
                                            //---------------------------------------------
                                            Log.i("RESULTADOS", "DESCARGANDO FOTOS SUPERVISIONES");
                                            // Supervisor photos, of type TF_SUPERVISION, for
                                            // EN_SUPERVISOR supervisions follow the same steps as
                                            // the item photos, but id_item is fixed at 0, so the
                                            // local match in getPicturesByCode uses item 0.
                                            JSONObject respuestaS = get(Servidor.getFotoSupervisiones() + "/" + supervision.id, token2);
                                            if (respuestaS.getBoolean("finalizado")) {
                                                Log.i("REST",respuestaS.toString());
                                                JSONArray fotos = respuestaS.getJSONArray("datos");
                                                List<Integer> imagenes = new ArrayList<Integer>();
                                                for (int k = 0; k < fotos.length(); k++) {
                                                    JSONObject objeto2 = fotos.getJSONObject(k);
                                                    Picture picture = new Picture();
                                                    String[] ik2 = objeto2.optString("path_fotografia").split("_");
                                                    picture.code = ik2[1] + "_" + objeto2.optInt("fid_item") + UUID.randomUUID().toString();
                                                    picture.name = objeto2.optString("path_fotografia");
                                                    picture.id_supervision = supervision.id;
                                                    picture.id = objeto2.optInt("id_foto_supervision");
                                                    picture.id_item = 0;
                                                    picture.type = "TF_SUPERVISION";
                                                    imagenes.add(picture.id);
                                                    List<Picture> ips2 = db.getPicturesByCode(supervision.id, picture.id_item, ik2[1]);
                                                    if (ips2.size() > 0) {
                                                        picture.icon = ips2.get(0).icon;
                                                        picture.code_old = ips2.get(0).code;
                                                        if (ips2.get(0).status != "SUBIDO") {
                                                            picture.status = ips2.get(0).status;
                                                        }
                                                        db.newPicture(session.getInt("id_usuario"), proyecto.id, picture);
                                                    } else {
                                                        picture.icon = BitmapFactory.decodeResource(getResources(), R.drawable.document_ready_white);
                                                        picture.status = "EN SERVIDOR";
                                                        db.newPicture(session.getInt("id_usuario"), proyecto.id, picture);
                                                    }
                                                    picture = db.getPicture(picture.code);
                                                    if(Servidor.permitirDescargarImagenes()) {
                                                        if (picture.id > 0) {
                                                            if (picture.status.equals("EN SERVIDOR")) {
                                                                descargarImagen(picture.code, picture.icon, token2);
                                                            } else {
                                                                Log.v("IMAGEN","IMAGEN DESCARGADA ANTERIORMENTE");
                                                            }
                                                        }
                                                    }
                                                }
                                                db.eliminarFotosProyecto(proyecto.id,imagenes);
                                            }
                                            //---------------------------------------------
                                            //FIN IMAGENES DE SUPERVISION
                                            //---------------------------------------------
                                        }
                                        // This tests the same state as the company photo block, so
                                        // a supervision in REGISTRO_PLANILLA_FDI gets its photos
                                        // first and then its metric computations.
                                        if(supervision.status2.equals("REGISTRO_PLANILLA_FDI")) {
                                            //---------------------------------------------
                                            //DESCARGA LOS COMPUTOS METRICOS
                                            //---------------------------------------------
                                            Log.i("RESULTADOS", "DESCARGANDO COMPUTOS METRICOS");
                                            Log.i("URL",Servidor.getComputosMetricosSupervision() + "/" + supervision.id);
                                            JSONObject respuestaS2 = get(Servidor.getComputosMetricosSupervision() + "/" + supervision.id, token2);
                                            if (respuestaS2.getBoolean("finalizado")) {
                                                Log.i("REST",respuestaS2.toString());
                                                JSONArray computos = respuestaS2.getJSONArray("datos");
                                                for (int k = 0; k < computos.length(); k++) {
                                                    JSONObject objeto2 = computos.getJSONObject(k);
                                                    // Each computation is stored with its server id, its
                                                    // estado and its whole JSON as text. getInt and
                                                    // getString throw JSONException when fid_item,
                                                    // id_computo_metrico or estado is missing, which
                                                    // ends the download with authenticationError.
                                                    db.newComputoMetrico(supervision.id,objeto2.getInt("fid_item"),objeto2.getInt("id_computo_metrico"),"", objeto2.getString("estado"), objeto2.toString());
                                                }
                                            }
                                            //---------------------------------------------
                                            //FIN COMPUTOS METRICOS
                                            //---------------------------------------------
                                        }
                                    }
                                }else{
                                    Log.i("REST",respuestaSupervisionP.toString());
                                }
                            }
                        }else{
                            Log.i("REST",respuestaProyectos.toString());
                            localIntent.putExtra(MESSAGE, RespuestaEnum.loadError.getValue());
                            LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                            // Returning here still runs the finally block, so the service stops
                            // after the loadError broadcast.
                            return;
                        }
                        // The second pass reads projects back from the database rather than from
                        // the reply, so it sees only rows stored for this user id, and only those
                        // whose status is REGISTRO_PLANILLA_FDI get modules.
                        List<Project> proyectos = db.getProjects(session.getInt("id_usuario"));
                        for(int i2 = 0; i2 < proyectos.size(); i2++) {
                            Log.i("PROYECTO", proyectos.get(i2).id + " - : " + proyectos.get(i2).name+"=>"+proyectos.get(i2).status);
                            //---------------------------------------------
                            //DESCARGA LOS MODULOS DE LA SUPERVISION
                            //---------------------------------------------
                            if(proyectos.get(i2).status.equals("REGISTRO_PLANILLA_FDI")) {
                                Log.i("RESULTADOS", "DESCARGANDO MODULOS");
                                Log.i("URL",Servidor.getModulo() + "?fid_proyecto=" + proyectos.get(i2).id);
                                // Modules are fetched per project; a reply with finalizado false
                                // is logged and the next project is tried.
                                JSONObject respuestaM = get(Servidor.getModulo() + "?fid_proyecto=" + proyectos.get(i2).id, token2);
                                if (respuestaM.getBoolean("finalizado")) {
                                    Log.i("REST",respuestaM.toString());
                                    JSONObject info_modulos = respuestaM.getJSONObject("datos");
                                    JSONArray modulos = info_modulos.getJSONArray("rows");
                                    for (int i3 = 0; i3 < modulos.length(); i3++) {
                                        JSONObject jsonObject = modulos.getJSONObject(i3);
                                        bo.gob.agetic.seguimiento.entities.Module modulo = new bo.gob.agetic.seguimiento.entities.Module();
                                        modulo.id = jsonObject.optInt("id_modulo");
                                        modulo.name = jsonObject.optString("nombre");
                                        modulo.status = jsonObject.optString("estado");
                                        db.newModule(modulo, proyectos.get(i2).id);
                                        //---------------------------------------------
                                        //DESCARGA LOS ITEMS DEL MODULO
                                        //---------------------------------------------
                                        db.deleteItems(modulo.id);
                                        // db.deleteItems runs just before this check, so a module
                                        // whose items are null or missing is left with none, and
                                        // otherwise its list matches the reply.
                                        if (!jsonObject.isNull("items")) {
                                            JSONArray items = jsonObject.getJSONArray("items");
                                            for (int i4 = 0; i4 < items.length(); i4++) {
                                                JSONObject jsonObject2 = items.getJSONObject(i4);
                                                Items item = new Items();
                                                item.id = jsonObject2.optInt("id_item");
                                                item.name = jsonObject2.optString("nombre");
                                                item.nro_item = jsonObject2.optInt("nro_item");
                                                item.measurement = jsonObject2.optString("unidad_medida");
                                                // optInt turns a numeric cantidad into an int, so
                                                // 2.5 is stored as 2.
                                                item.quantity = jsonObject2.optInt("cantidad");
                                                item.unit_price = jsonObject2.optDouble("precio_unitario");
                                                item.specifications = jsonObject2.optString("especificaciones");
                                                item.pricing_analysis = jsonObject2.optString("analisis_precios");
                                                item.status = jsonObject2.optString("estado");
                                                db.newItem(item, modulo.id);
                                            }
                                        }
                                        //---------------------------------------------
                                        //FIN ITEMS DEL MODULO
                                        //---------------------------------------------
                                    }
                                }else{
                                    Log.i("REST",respuestaM.toString());
                                }
                            }
                        }
                        // actualizado is sent only after both passes finish.
                        localIntent.putExtra(MESSAGE, RespuestaEnum.actualizado.getValue());
                        LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                        //---------------------------------------------
                        //FIN MODULOS
                        //---------------------------------------------
                    } else {
                        localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                        localIntent.putExtra(TEXTO, "NO SE PUDO VERIFICAR LAS CREDENCIALES");
                        LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    }

                } catch (Conexion.LoadException e) {
                    // Each caught failure sends exactly one broadcast; JSON and parse failures are
                    // reported as authenticationError, not as their own kind.
                    localIntent.putExtra(MESSAGE, RespuestaEnum.loadError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (JSONException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.AuthorizationException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ParseException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ConnectionException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.connectionError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (SQLiteConstraintException e){
                    // A constraint violation in any insert ends the download with dataBaseError,
                    // and rows already written stay in place.
                    localIntent.putExtra(MESSAGE, RespuestaEnum.dataBaseError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.CustomException e) {
                    // The exception message is parsed as JSON and its mensaje is sent in TEXTO;
                    // when it has no mensaje, the app's error_inesperado string is sent instead.
                    JSONObject res = Util.getJSON(e.getMessage());
                    Log.i("ERROR", "custom: " + e.getMessage() + "=>" + res.optString("mensaje"));
                    localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                    String message = res.optString("mensaje");
                    if(message.equals("")) {
                        message = App.getContext().getResources().getString(R.string.error_inesperado);
                    }
                    localIntent.putExtra(TEXTO, message);
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                } finally {
                    stopSelf();
                }
            }
        };
        thread.start();
    }

    /**
     * Sends one local picture to the server: a PUT to its id when it already has a server id above
     * 0, a POST otherwise. On a finalizado reply, the server's id_foto_supervision is written
     * back, the picture is marked SUBIDO and enviado is broadcast. A reply with finalizado false
     * becomes a CustomException that carries the reply, so its mensaje reaches the user through
     * TEXTO.
     */
    private void handleActionUpload(final String code, final String token) {
        thread = new Thread(){
            @Override
            public void run() {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_FIN);
                try {
                    SessionManager session = new SessionManager(getApplicationContext());
                    if (Authenticate(session.getString("usuario"), session.getString("clave"))) {

                        final String token2 = session.getString("token");

                        // The picture must exist under code. Its id, item, supervision, type,
                        // status, location, hash and bitmap form the body, and the code itself is
                        // sent as path_fotografia.
                        Picture iQ = db.getPicture(code);
                        JSONObject jsonBody = new JSONObject();
                        // id_foto_supervision goes into the body only for a picture the server
                        // already knows.
                        if (iQ.id > 0) {
                            jsonBody.put("id_foto_supervision", iQ.id);
                        }
                        // fid_item carries a positive item id, and 0 or less puts null, as for
                        // supervisor photos whose id_item is 0.
                        jsonBody.put("fid_item", ((iQ.id_item > 0) ? iQ.id_item : null));
                        jsonBody.put("fid_supervision", iQ.id_supervision);
                        jsonBody.put("tipo", iQ.type);
                        jsonBody.put("estado", iQ.status);
                        // Coordinates are sent for every type except TF_EMPRESA.
                        if(!iQ.type.equals("TF_EMPRESA")) {
                            jsonBody.put("coordenadas", iQ.location);
                        }
                        jsonBody.put("hash", iQ.hash);
                        jsonBody.put("path_fotografia", iQ.code);
                        // "?lz=0" does not contain "utf16", so the Base64 text is sent without
                        // LZString compression; the suffix is appended to both the PUT and the
                        // POST URL.
                        String lz = "?lz=0";
                        // ImageHelper turns the bitmap into bytes, which are encoded with
                        // Base64.DEFAULT, a mode that also inserts line breaks.
                        String Imagen64 = Base64.encodeToString(ImageHelper.BitmapToByte(iQ.icon), Base64.DEFAULT);
                        if(lz.contains("utf16")) {
                            Imagen64 = LZString.compressToUTF16(Imagen64);
                        }
                        jsonBody.put("base64", Imagen64);

                        JSONObject respuestaFT = new JSONObject();
                        if(iQ.id > 0) {
                            Log.i("URL",Servidor.getFotoSupervision() + "/" + iQ.id + lz);
                            respuestaFT = put(Servidor.getFotoSupervision() + "/" + iQ.id + lz, jsonBody, token2);
                        }else{
                            Log.i("URL",Servidor.getFotoSupervision() + lz);
                            respuestaFT = post(Servidor.getFotoSupervision() + lz, jsonBody, token2);
                        }
                        if (respuestaFT.getBoolean("finalizado")) {
                            Log.i("RES",respuestaFT.toString());
                            JSONObject respuestap = respuestaFT.getJSONObject("datos");
                            // The server id is stored along with SUBIDO, so a picture created by
                            // POST takes the PUT path on a later upload.
                            db.updatePictureId(code, respuestap.optInt("id_foto_supervision"));
                            db.updatePicture(code, "SUBIDO");
                        }else{
                            Log.i("RES",respuestaFT.toString());
                            // Throwing here sends the server's reply to the CustomException catch
                            // below, which shows its mensaje.
                            throw new CustomException(respuestaFT.toString());
                        }

                        localIntent.putExtra(MESSAGE, RespuestaEnum.enviado.getValue());
                        LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);

                    } else {
                        localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                        localIntent.putExtra(TEXTO, "NO SE PUDO VERIFICAR LAS CREDENCIALES");
                        LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    }
                } catch (Conexion.LoadException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.loadError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (JSONException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.AuthorizationException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ParseException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ConnectionException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.connectionError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ValidationException e) {
                    // ValidationException is handled like CustomException: mensaje from the
                    // message JSON, or error_inesperado when there is none.
                    JSONObject contentm = Util.getJSON(e.getMessage());
                    String me = contentm.optString("mensaje");
                    if(me.equals("")) {
                        me = App.getContext().getResources().getString(R.string.error_inesperado);
                    }
                    localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                    localIntent.putExtra(TEXTO, me);
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);

                    e.printStackTrace();
                } catch (Conexion.CustomException e) {
                    Log.i("ERROR", "custom: :" + e.getMessage());
                    JSONObject contentv = Util.getJSON(e.getMessage());
                    String mv = contentv.optString("mensaje");
                    if(mv.equals("")) {
                        mv = App.getContext().getResources().getString(R.string.error_inesperado);
                    }
                    localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                    localIntent.putExtra(TEXTO, mv);
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                } finally {
                    stopSelf();
                }
            }
        };
        thread.start();
    }

    /**
     * Fetches a stored picture's full image on demand, with the same "?lz=utf1" GET as
     * descargarImagen. It also logs in first, writes SUBIDO through updatePicture, and reports
     * descargado or an error broadcast instead of dropping failures. The code must exist in db,
     * and the id from that row goes into the URL as it is.
     */
    private void handleActionDownloadPicture(final String code, final String token) {
        thread = new Thread() {
            @Override
            public void run() {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_FIN);
                try {
                    SessionManager session = new SessionManager(getApplicationContext());
                    if(Authenticate(session.getString("usuario"),session.getString("clave"))) {
                        final String token2 = session.getString("token");
                        Picture iQ = db.getPicture(code);
                        final String lz = "?lz=utf1";
                        JSONObject respuestaM = get(Servidor.getFotoSupervision() + "/" + iQ.id + lz, token2);
                        if (respuestaM.getBoolean("finalizado")) {
                            String value = respuestaM.optString("datos");
                            final String datos;
                            if (lz.contains("utf16")) {
                                datos = LZString.decompressFromUTF16(respuestaM.optString("datos"));
                            } else {
                                datos = respuestaM.optString("datos");
                            }
                            iQ.code_old = iQ.code;
                            iQ.icon = ImageHelper.Base64ToBitmap(datos);
                            iQ.status = "SUBIDO";
                            db.updatePicture(iQ.code, iQ.status);
                            Log.i("RES2", respuestaM.toString());
                            db.updatePictureIcon(session.getInt("id_usuario"), iQ.code, iQ);
                        } else {
                            Log.i("RES", respuestaM.toString());
                            // A finalizado false reply is rethrown with its text, so the
                            // CustomException catch can pull mensaje from it.
                            throw new CustomException(respuestaM.toString());
                        }
                        localIntent.putExtra(MESSAGE, RespuestaEnum.descargado.getValue());
                        LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    } else {
                        localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                        localIntent.putExtra(TEXTO, "NO SE PUDO VERIFICAR LAS CREDENCIALES");
                        LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    }
                } catch (Conexion.LoadException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.loadError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (JSONException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.AuthorizationException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ParseException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ConnectionException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.connectionError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ValidationException e) {
                    JSONObject contentm = Util.getJSON(e.getMessage());
                    String me = contentm.optString("mensaje");
                    if(me.equals("")) {
                        me = App.getContext().getResources().getString(R.string.error_inesperado);
                    }
                    localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                    localIntent.putExtra(TEXTO, me);
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.CustomException e) {
                    Log.i("ERROR", "custom: "+(e.getCause()==null ? "null" : e.getCause().toString())+":"+e.getMessage());
                    JSONObject contentv = Util.getJSON(e.getMessage());
                    String mv = contentv.optString("mensaje");
                    if(mv.equals("")) {
                        mv = App.getContext().getResources().getString(R.string.error_inesperado);
                    }
                    localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                    localIntent.putExtra(TEXTO, mv);
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                } finally {
                    stopSelf();
                }
            }
        };
        thread.start();
    }

    /**
     * Sends the metric computations of one item (id_item above 0) or of every item of the
     * supervision (id_item 0 or less). Each computation is sent on its own, and a failure adds an
     * HTML line to errores instead of stopping the rest. The final broadcast depends on both
     * errors and scope: customError or customErrorS with the joined errors, or enviadoCP with ID
     * and INFO echoed, or enviadoCPS.
     */
    private void handleActionUploadCP(final int id_supervision, final int id_item, final String info, final String token) {
        thread = new Thread() {
            @Override
            public void run() {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_FIN);
                List<String> errores = new ArrayList<String>();
                try {

                    SessionManager session = new SessionManager(getApplicationContext());
                    if (Authenticate(session.getString("usuario"), session.getString("clave"))) {
                        //ENVIO DE COMPUTOS METRICOS
                        final String token2 = session.getString("token");
                        // items holds only the given item or is replaced by the supervision's item
                        // ids from the database.
                        List<Integer> items = new ArrayList<>();
                        if(id_item>0) {
                            items.add(id_item);
                        }else{
                            items = db.getItemsSupervision(id_supervision);
                        }
                        for(int i2 = 0; i2 < items.size() ; i2++) {
                            int id_item2 = items.get(i2);
                            // Deleted computations come first and current ones after, so removals
                            // reach the server before new or changed rows of the same item.
                            List<Data> computos = db.getDeletedComputosMetricos(id_supervision, id_item2);
                            List<Data> nuevos = db.getComputosMetricos(id_supervision, id_item2);
                            computos.addAll(nuevos);
                            Log.i("URL", "TOTAL COMPUTOS: " + computos.size());
                            for (int i3 = 0; i3 < computos.size(); i3++) {
                                // Data5 holds the stored computation JSON; below, Data1 is its
                                // server id, Data2 its local code, Data3 its item id and Data6 its
                                // status.
                                JSONObject jsonObject = Util.getJSON(computos.get(i3).Data5);
                                // The item is read again for each computation; its measurement
                                // picks which fields are trimmed, and its name labels any error
                                // line.
                                Items item = db.getItem(id_item2);
                                try {
                                    // Creation, modification and uuid fields of the stored copy
                                    // are dropped before sending.
                                    jsonObject.remove("_usuario_creacion");
                                    jsonObject.remove("fecha_creacion");
                                    jsonObject.remove("_fecha_creacion");
                                    jsonObject.remove("_usuario_modificacion");
                                    jsonObject.remove("fecha_modificacion");
                                    jsonObject.remove("_fecha_modificacion");
                                    jsonObject.remove("uuid");
                                    // Fields kept by unit: "m" keeps largo and volumen of the
                                    // measures, "m2" keeps factor_forma, largo, alto and area,
                                    // "m3" keeps all, and any other unit keeps only volumen.
                                    switch (item.measurement) {
                                        case "m":
                                            jsonObject.remove("factor_forma");
                                            jsonObject.remove("ancho");
                                            jsonObject.remove("alto");
                                            jsonObject.remove("area");
                                            break;
                                        case "m2":
                                            jsonObject.remove("ancho");
                                            jsonObject.remove("volumen");
                                            break;
                                        case "m3":
                                            break;
                                        default:
                                            jsonObject.remove("factor_forma");
                                            jsonObject.remove("largo");
                                            jsonObject.remove("ancho");
                                            jsonObject.remove("alto");
                                            jsonObject.remove("area");
                                            break;
                                    }
                                }catch (Exception e){}

                                // An object with no keys left is skipped without a request or an
                                // error line.
                                if(jsonObject.length() > 0) {
                                    // Data1 holds the server id as text; 0 marks a computation not
                                    // yet created there.
                                    int id_computo_metrico = Integer.parseInt(computos.get(i3).Data1);
                                    Log.i("URL", id_computo_metrico+" => "+computos.get(i3).Data5);
                                    try {
                                        JSONObject respuestaC = new JSONObject();
                                        // A computation never created on the server is sent by
                                        // POST; one with a server id is updated by PUT at that id.
                                        if (id_computo_metrico == 0) {
                                            Log.i("URL", Servidor.getComputosMetricos());
                                            respuestaC = post(Servidor.getComputosMetricos(), jsonObject, token2);
                                        } else {
                                            Log.i("URL", Servidor.getComputosMetricos() + "/" + id_computo_metrico);
                                            respuestaC = put(Servidor.getComputosMetricos() + "/" + id_computo_metrico, jsonObject, token2);
                                        }
                                        if (respuestaC.getBoolean("finalizado")) {
                                            Log.i("RES", respuestaC.toString());
                                            JSONObject object2 = respuestaC.getJSONObject("datos");
                                            // For a new computation the server's id is put into
                                            // the JSON and onto the local row found by its code,
                                            // so a later send takes the PUT path.
                                            if (id_computo_metrico == 0) {
                                                id_computo_metrico = object2.optInt("id_computo_metrico");
                                                jsonObject.put("id_computo_metrico", id_computo_metrico);
                                                db.updateComputoMetricoByCode(computos.get(i3).Data2, object2.optInt("id_computo_metrico"));
                                            }
                                            // The local copy is stored again with the trimmed
                                            // JSON, and its status becomes ACTIVO unless Data6 is
                                            // ELIMINADO, which is kept.
                                            db.newComputoMetrico(id_supervision, Integer.parseInt(computos.get(i3).Data3), id_computo_metrico, computos.get(i3).Data2, (!computos.get(i3).Data6.equals("ELIMINADO"))?"ACTIVO":computos.get(i3).Data6, jsonObject.toString());
                                        }else{
                                            Log.i("RES",respuestaC.toString());
                                            throw new CustomException(respuestaC.toString());
                                        }
                                    } catch (Conexion.LoadException | JSONException | Conexion.AuthorizationException | Conexion.ParseException | Conexion.ConnectionException e) {
                                        // se anota el error de este computo y se continua con el siguiente
                                        errores.add("<strong>"+item.name+"</strong>: "+e.getMessage()+"<br>");
                                    } catch (Conexion.ValidationException | Conexion.CustomException e) {
                                        JSONObject contentm = Util.getJSON(e.getMessage());
                                        String me = contentm.optString("mensaje");
                                        if(me.equals("")) {
                                            me = App.getContext().getResources().getString(R.string.error_inesperado);
                                        }
                                        errores.add("<strong>"+item.name+"</strong>: "+me+"<br>");
                                    }
                                }
                            }
                            //FIN COMPUTOS METRICOS
                        }
                        Log.i("ITEMS","=>"+id_item);
                        // The lines are joined with "<br>", and each already ends with one, so two
                        // errors give "<strong>A</strong>: x<br><br><strong>B</strong>: y<br>".
                        if(errores.size()>0) {
                            // id_item picks the variant: a single-item send reports customError or
                            // enviadoCP, a whole-supervision send reports customErrorS or
                            // enviadoCPS.
                            if (id_item > 0) {
                                Log.i("ITEMS","=>customeError => "+id_item);
                                localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                                localIntent.putExtra(TEXTO, TextUtils.join("<br>", errores));
                                LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                            } else {
                                Log.i("ITEMS","=>customeErrorS => "+id_item);
                                localIntent.putExtra(MESSAGE, RespuestaEnum.customErrorS.getValue());
                                localIntent.putExtra(TEXTO, TextUtils.join("<br>", errores));
                                LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                            }
                        }else{
                            if (id_item > 0) {
                                localIntent.putExtra(MESSAGE, RespuestaEnum.enviadoCP.getValue());
                                // The item id goes back as plain text under ID, not in the
                                // "supervision_item" form it arrived in, along with the caller's
                                // info.
                                localIntent.putExtra(ID, "" + id_item);
                                localIntent.putExtra(INFO, info);
                                LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                            } else {
                                localIntent.putExtra(MESSAGE, RespuestaEnum.enviadoCPS.getValue());
                                LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                            }
                        }
                    }else{
                        localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                        localIntent.putExtra(TEXTO, "NO SE PUDO VERIFICAR LAS CREDENCIALES");
                        LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    }
                } catch (Conexion.LoadException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.loadError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.AuthorizationException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ParseException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.authenticationError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ConnectionException e) {
                    localIntent.putExtra(MESSAGE, RespuestaEnum.connectionError.getValue());
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.ValidationException e) {
                    // Validation and custom errors that reach this level send their mensaje
                    // without the error_inesperado fallback used elsewhere in this class.
                    JSONObject contentm = Util.getJSON(e.getMessage());
                    localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                    localIntent.putExtra(TEXTO, contentm.optString("mensaje"));
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                    e.printStackTrace();
                } catch (Conexion.CustomException e) {
                    JSONObject res = Util.getJSON(e.getMessage());
                    Log.i("ERROR", "custom: " + e.getMessage() + "=>" + res.optString("mensaje"));
                    localIntent.putExtra(MESSAGE, RespuestaEnum.customError.getValue());
                    localIntent.putExtra(TEXTO, res.optString("mensaje"));
                    LocalBroadcastManager.getInstance(Servicio.this).sendBroadcast(localIntent);
                } finally {
                    stopSelf();
                }
            }
        };
        thread.start();
    }
}
