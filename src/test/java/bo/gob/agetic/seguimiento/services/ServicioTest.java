/*
 * Robolectric tests of Servicio's jobs (sign-in, download, photo and computo upload, photo
 * download) and of its HTTP helpers. Each job is run through ServicioRunner against the stub
 * server, and the results are checked in DataBase, in SessionManager and in the stub's own
 * answers. Some tests point Servidor.url at a fixed-answer server or at a closed port to reach the
 * refusal and connection-error paths. setUp gives every test a fresh runner and stub, and tearDown
 * stops that stub and any fixed servers the test started.
 */
package bo.gob.agetic.seguimiento.services;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.entities.Data;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.entities.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {
    ServicioRunner runner;
    DataBase db;
    SessionManager session;
    /**
     * Servers created by answering are kept here so that tearDown can stop them.
     */
    final List<HttpServer> fixedServers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        runner = new ServicioRunner();
        db = new DataBase(runner.app);
        session = new SessionManager(runner.app);
    }

    @After
    public void tearDown() {
        runner.server.stop();
        for (HttpServer fixed : fixedServers) fixed.stop(0);
    }

    /** A server on loopback that gives every request the same 200 answer; returns its address. */
    private String answering(String contentType, String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the address is built.
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType);
            // The length is counted in bytes, not characters, so accented text such as
            // "Excavación" is framed correctly.
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        fixed.start();
        fixedServers.add(fixed);
        return "http://127.0.0.1:" + fixed.getAddress().getPort() + "/";
    }

    private JSONObject serverGet(String url) {
        // A fresh Servicio is used only for its get helper, with the session's token so that the
        // stub's token check passes.
        return new Servicio().get(url, session.getString("token"));
    }

    /** Stores a new computo of item 401, sends the item's computos, expects a refusal and returns its text. */
    private String sendNewComputoRefused(String code, String cantidad) throws InterruptedException {
        // A server id of 0 marks a computo that has not been sent. The cantidad value is inserted
        // into the JSON as given, so an empty string reaches the stub as a non-numeric amount.
        db.newComputoMetrico(202, 401, 0, code, "ACTUALIZADO",
                "{\"descripcion\":\"Acera\",\"cantidad\":\"" + cantidad + "\",\"fid_item\":401,\"fid_supervision\":202}");
        // "202_401" names supervision 202 and item 401; sendAllSends uses "202_0" instead.
        Servicio.startActionUploadCP(runner.app, "202_401", "OBRAS PRELIMINARES", session.getString("token"));
        assertEquals(RespuestaEnum.customError, runner.runStartedService());
        return runner.broadcasts.get(runner.broadcasts.size() - 1).getStringExtra(Servicio.TEXTO);
    }

    @Test
    public void signInKeepsTheSession() throws Exception {
        assertEquals(RespuestaEnum.authenticado, runner.signIn("supervisor", "clave123"));
        assertEquals("Ana Quispe Mamani", session.getString("name"));
        assertEquals("ana.quispe@example.com", session.getString("email"));
        assertEquals(1, session.getInt("id_usuario"));
        assertFalse(session.getString("token").isEmpty());
    }

    @Test
    public void signInRefusesWrongPasswordOtherRoleAndNoServer() throws Exception {
        assertEquals(RespuestaEnum.authenticationError, runner.signIn("supervisor", "mala"));
        assertEquals(RespuestaEnum.authenticationError, runner.signIn("tecnico", "clave456"));
        // Both refusals leave the session token empty.
        assertEquals("", session.getString("token"));
        // Binding to port 0 and closing the socket at once leaves a port that nothing listens on,
        // so the sign-in meets a refused connection and reports connectionError.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        runner.pointAt("http://127.0.0.1:" + closed.getLocalPort() + "/ws/");
        assertEquals(RespuestaEnum.connectionError, runner.signIn("supervisor", "clave123"));
    }

    @Test
    public void downloadStoresProjectsSupervisionsPhotosAndComputos() throws Exception {
        runner.signIn("supervisor", "clave123");
        // The token the download is started with has expired: the job signs in again and uses the new one.
        Servicio.startActionDownload(runner.app, "token-caducado");
        assertEquals(RespuestaEnum.actualizado, runner.runStartedService());
        List<Project> projects = db.getProjects(1);
        assertEquals(2, projects.size());
        Project achocalla = projects.get(0);
        assertEquals(101, achocalla.id);
        assertEquals("EN_SUPERVISOR", achocalla.status);
        assertEquals(2, achocalla.postfix);
        assertEquals("La Paz", achocalla.department);
        assertEquals("REGISTRO_PLANILLA_FDI", projects.get(1).status);
        assertEquals(2, db.getModules(102).size());
        assertEquals("m3", db.getItem(402).measurement);
        assertEquals(1450.0, db.getItem(404).unit_price, 0.001);
        // Project 103 is not stored, and getProject returns a Project with id 0 rather than null.
        assertEquals(0, db.getProject(103).id);
        List<Picture> photos = db.getPictures(101, 201, 0);
        assertEquals(1, photos.size());
        assertEquals("EN SERVIDOR", photos.get(0).status);
        assertEquals(501, photos.get(0).id);
        List<Data> computos = db.getComputosMetricos(202, 401);
        // Data1 holds the computo's server id as text.
        assertEquals("601", computos.get(0).Data1);
    }

    @Test
    public void anUpgradeRecreatesEveryTable() throws Exception {
        runner.signInAndDownload();
        // Calling onUpgrade directly from version 1 to 2 must recreate the tables, so the
        // downloaded rows are gone afterwards.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.getProjects(1).size());
        assertEquals(0, db.getComputosMetricos(202, 401).size());
    }

    @Test
    public void anAnswerWithoutCharsetIsReadAsUtf8() throws Exception {
        // The content type names no charset, so each of get, post and put has to decode the body
        // as UTF-8 to keep the accented letter.
        String url = answering("application/json", "{\"finalizado\":true,\"datos\":\"Excavación\"}");
        Servicio servicio = new Servicio();
        assertEquals("Excavación", servicio.get(url, "t").getString("datos"));
        assertEquals("Excavación", servicio.post(url, new JSONObject(), "t").getString("datos"));
        assertEquals("Excavación", servicio.put(url, new JSONObject(), "t").getString("datos"));
    }

    @Test
    public void aNonJsonErrorShowsTheUnexpectedErrorMessage() throws Exception {
        runner.signIn("supervisor", "clave123");
        // A rest prefix that the stub does not serve makes the download fail. Servidor.url is
        // cleared so that the new prefix takes effect.
        PreferenceManager.getDefaultSharedPreferences(runner.app).edit().putString("rest", "api/v9/").commit();
        Servidor.url = null;

        Servicio.startActionDownload(runner.app, session.getString("token"));
        assertEquals(RespuestaEnum.customError, runner.runStartedService());
        assertEquals(runner.app.getString(R.string.error_inesperado),
                runner.broadcasts.get(runner.broadcasts.size() - 1).getStringExtra(Servicio.TEXTO));
    }

    @Test
    public void uploadedPhotoIsKeptByTheServer() throws Exception {
        runner.signInAndDownload();
        Picture picture = new Picture("foto.jpg", "c0ffee00-1111-4222-8333-444455556666",
                Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        picture.id_supervision = 201;
        picture.type = "TF_SUPERVISION";
        picture.status = "ACTIVO";
        picture.location = "{\"type\":\"Point\",\"coordinates\":[-68.16,-16.57]}";
        db.newPicture(1, 101, picture);

        Servicio.startActionUpload(runner.app, picture.code, session.getString("token"));
        assertEquals(RespuestaEnum.enviado, runner.runStartedService());

        Picture stored = db.getPicture(picture.code);
        assertEquals("SUBIDO", stored.status);
        // The stub's id counter starts at 1000, so an id of at least 1000 shows that the server
        // assigned it.
        assertTrue(stored.id >= 1000);
        JSONArray list = serverGet(Servidor.getFotoSupervisiones() + "/201").getJSONArray("datos");
        // The stub appends the new photo after the one already held for supervision 201 and names
        // it "201_" plus the code, hence index 1.
        assertEquals("201_" + picture.code, list.getJSONObject(1).getString("path_fotografia"));
        assertEquals(stored.id, list.getJSONObject(1).getInt("id_foto_supervision"));
    }

    @Test
    public void aPhotoOrComputoTheServerDoesNotTakeIsNotReportedAsSent() throws Exception {
        runner.signInAndDownload();
        Picture picture = new Picture("foto.jpg", "c0ffee00-2222", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        picture.id_supervision = 201;
        picture.status = "ACTIVO";
        db.newPicture(1, 101, picture);
        // From here every request is answered with finalizado false, so both the photo and the
        // computo are refused with this message.
        Servidor.url = answering("application/json; charset=utf-8", "{\"finalizado\":false,\"mensaje\":\"Rechazado.\"}");

        Servicio.startActionUpload(runner.app, picture.code, session.getString("token"));
        assertEquals(RespuestaEnum.customError, runner.runStartedService());
        assertEquals("Rechazado.", runner.broadcasts.get(runner.broadcasts.size() - 1).getStringExtra(Servicio.TEXTO));
        // The picture keeps its local status, so it can be sent again later.
        assertEquals("ACTIVO", db.getPicture(picture.code).status);

        String text = sendNewComputoRefused("nuevo-4", "2");
        assertTrue(text, text.contains("Rechazado."));
    }

    @Test
    public void downloadedPhotoReplacesThePlaceholder() throws Exception {
        runner.signInAndDownload();
        Picture onServer = db.getPictures(101, 201, 0).get(0);

        Servicio.startActionDownloadPicture(runner.app, onServer.code, session.getString("token"));
        assertEquals(RespuestaEnum.descargado, runner.runStartedService());

        Picture stored = db.getPicture(onServer.code);
        assertEquals("SUBIDO", stored.status);
        // An 8 by 6 icon shows that the placeholder gave way to the downloaded image.
        assertEquals(8, stored.icon.getWidth());
        assertEquals(6, stored.icon.getHeight());
    }

    @Test
    public void itemComputosReachTheServer() throws Exception {
        runner.signInAndDownload();
        db.newComputoMetrico(202, 401, 0, "nuevo-1", "ACTUALIZADO",
                "{\"descripcion\":\"Acera\",\"cantidad\":\"2\",\"largo\":\"3\",\"alto\":\"1.5\",\"fid_item\":401,\"fid_supervision\":202,\"orden\":0}");
        Data old = db.getComputoMetrico(601, "");
        // Computo 601 from the download is stored again with state ELIMINADO, and its JSON estado
        // is switched as well so the request carries it. The stub leaves ELIMINADO entries out of
        // its list, so only the new computo remains, giving a length of 1.
        db.newComputoMetrico(202, 401, 601, old.Data2, "ELIMINADO", old.Data5.replace("\"ACTIVO\"", "\"ELIMINADO\""));

        Servicio.startActionUploadCP(runner.app, "202_401", "OBRAS PRELIMINARES", session.getString("token"));
        assertEquals(RespuestaEnum.enviadoCP, runner.runStartedService());

        Data nuevo = db.getComputoMetrico(0, "nuevo-1");
        // Once sent, the computo has a stub-assigned id of 1000 or more and is marked ACTIVO.
        assertTrue(Integer.parseInt(nuevo.Data1) >= 1000);
        assertEquals("ACTIVO", nuevo.Data6);
        JSONArray onServer = serverGet(Servidor.getComputosMetricosSupervision() + "/202").getJSONArray("datos");
        assertEquals(1, onServer.length());
        assertEquals("Acera", onServer.getJSONObject(0).getString("descripcion"));
    }

    @Test
    public void sendAllSendsTheComputosOfTheSupervisionsItemsOnly() throws Exception {
        runner.signInAndDownload();
        String json = "{\"descripcion\":\"D\",\"cantidad\":\"1\",\"largo\":\"2\",\"fid_supervision\":202,\"fid_item\":";
        db.newComputoMetrico(202, 403, 0, "tubo", "ACTUALIZADO", json + "403}");
        db.newComputoMetrico(202, 404, 0, "compuerta", "ACTUALIZADO", json + "404}");
        db.newComputoMetrico(202, 405, 0, "ajeno", "ACTUALIZADO", json + "405}");

        // Item 0 in "202_0" covers all of the supervision's items. Only computos whose items
        // belong to that supervision are sent, so "ajeno" on item 405 keeps id 0, and the count of
        // three on the server includes the two just sent.
        Servicio.startActionUploadCP(runner.app, "202_0", "", session.getString("token"));
        assertEquals(RespuestaEnum.enviadoCPS, runner.runStartedService());

        assertTrue(Integer.parseInt(db.getComputoMetrico(0, "tubo").Data1) >= 1000);
        assertTrue(Integer.parseInt(db.getComputoMetrico(0, "compuerta").Data1) >= 1000);
        assertEquals("0", db.getComputoMetrico(0, "ajeno").Data1);
        assertEquals(3, serverGet(Servidor.getComputosMetricosSupervision() + "/202").getJSONArray("datos").length());
    }

    @Test
    public void computoThatCannotReachTheServerIsReportedAsNotSent() throws Exception {
        runner.signInAndDownload();
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // A closed port makes the computo request fail to connect. The job reports this as
        // customError, with the connection message in its text, not as connectionError.
        Servidor.url = "http://127.0.0.1:" + closed.getLocalPort() + "/ws/api/v1/";

        String text = sendNewComputoRefused("nuevo-3", "2");
        assertTrue(text, text.contains("No se pudo establecer conexión con el servidor."));
        assertEquals("0", db.getComputoMetrico(0, "nuevo-3").Data1);
    }

    @Test
    public void computoWithoutNumericCantidadComesBackWithTheServersMessage() throws Exception {
        runner.signInAndDownload();
        // An empty cantidad fails the stub's Double.parseDouble check, which answers with that
        // message. The app passes the message on and keeps the local id at 0.
        String text = sendNewComputoRefused("nuevo-2", "");
        assertTrue(text, text.contains("La cantidad debe ser un valor numérico."));
        assertEquals("0", db.getComputoMetrico(0, "nuevo-2").Data1);
    }
}
