/*
 * Mutable image record with ids, codes, hash, location and type strings plus an in-memory Bitmap
 * icon. Status starts as "EMPTY", and the second constructor sets only name, code and icon.
 */
package bo.gob.agetic.seguimiento.entities;

import android.graphics.Bitmap;

public class Picture{
    public int id = 0;
    public String code_old = "";
    public String name = "";
    public String code = "";
    public String hash = "";
    public String location = "";
    public int id_supervision = 0;
    public int id_item = 0;
    public String type = "";
    public String status = "EMPTY";
    public Bitmap icon;

    public Picture() {
    }

    public Picture(String name, String code, Bitmap icon) {
        this.name = name;
        this.code = code;
        this.icon = icon;
    }
}
