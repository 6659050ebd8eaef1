/*
 * Static helpers that report network state, read user preferences and build endpoint URLs. Every
 * method takes App's context lazily if none has been set. getHost reads the default
 * SharedPreferences each time it is called. getUrl computes host plus REST prefix once and caches
 * it in a static field, so later changes to "host" or "rest" do not reach the getUrl-based
 * endpoints in the same process. getAutenticar, which calls getHost directly, does pick up such
 * changes.
 */
package bo.gob.agetic.seguimiento.services;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import bo.gob.agetic.seguimiento.App;

public class Servidor {
    protected static Context context;

    private static ConnectivityManager manager;


    protected static String host;
    protected static String url;


    /**
     * Returns true only when ACCESS_NETWORK_STATE is granted and an active network is connected
     * and available; any missing piece yields false.
     */
    public static boolean conexionDisponible() {
        if(context == null)
            context = App.getContext();
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if(ni != null && ni.isConnected() && ni.isConnectedOrConnecting() && ni.isAvailable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Image downloading is off unless the "imagenes" preference is set; location checking in
     * verificarUbicacion is on unless "geolocalization" is cleared.
     */
    public static Boolean permitirDescargarImagenes(){
        if(context == null)
            context = App.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("imagenes", false);
    }
    public static Boolean verificarUbicacion(){
        if(context == null)
            context = App.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("geolocalization", true);
    }
    public static String getHost(){
        if(context == null)
            context = App.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        host =  Constantes.HOST;
        // The stored "host" is used only while "customhost" is true; otherwise, or if "host" is
        // unset, the default from Constantes applies.
        if(sharedPref.getBoolean("customhost", false)) {
            host = sharedPref.getString("host", Constantes.HOST);
        }
        // Any host containing "fdi" anywhere is replaced by the default.
        if(host.indexOf("fdi") >= 0){
            host = Constantes.HOST;
        }
        return host;
    }

    public static String getUrl(){
        // Once url is set, preferences are not read again. For example, with the defaults this is
        // HOST followed by "api/v1/".
        if(url == null) {
            if (context == null)
                context = App.getContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            url = getHost();
            url += sharedPref.getString("rest", Constantes.REST);
        }
        return url;
    }

    /**
     * Built on the host alone, so it skips the REST prefix. With the defaults this gives HOST plus
     * "autenticar", while getProyecto gives HOST plus "api/v1/proyectos/procesados/".
     */
    public static String getAutenticar(){
        return getHost()+"autenticar";
    }

    public static String getProyecto(){
        return getUrl()+"proyectos/procesados/";
    }

    public static String getParametricas() {
        return getUrl() + "parametricas";
    }

    public static String getModulo() {
        return getUrl() + "modulos";
    }

    public static String getSupervision(){
        return getUrl()+"supervisiones";
    }

    public static String getFotoSupervision(){
        return getUrl()+"fotos";
    }

    public static String getFotoSupervisiones(){
        return getUrl()+"fotos/supervision";
    }

    public static String getFotoSupervisionItem(){
        return getUrl()+"fotos/items";
    }


    public static String getComputosMetricosSupervision() {
        return getUrl() + "computos_metricos/supervision";
    }

    public static String getComputosMetricos() {
        return getUrl() + "computos_metricos";
    }



}
