/*
 * Mutable record of a numbered supervision with start and end text, two status strings and an
 * observation.
 */
package bo.gob.agetic.seguimiento.entities;

public class Supervision {
    public int id = 0;
    public int number = 0;
    public String starts = "";
    public String ends = "";
    public String status1 = "";
    public String status2 = "";
    public String observation = "";
}
