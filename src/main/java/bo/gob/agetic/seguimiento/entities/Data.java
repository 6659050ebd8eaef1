/*
 * Generic holder of a type tag and seven string slots, each starting as an empty string.
 */
package bo.gob.agetic.seguimiento.entities;

public class Data {
    public String Type = "";
    public String Data1 = "";
    public String Data2 = "";
    public String Data3 = "";
    public String Data4 = "";
    public String Data5 = "";
    public String Data6 = "";
    public String Data7 = "";
}
