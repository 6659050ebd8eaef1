/*
 * Mutable record of an id, name and status, zero or empty by default.
 */
package bo.gob.agetic.seguimiento.entities;

public class Module {
    public int id = 0;
    public String name = "";
    public String status = "";
}
