/*
 * Mutable item record with public fields for unit, counts, prices and text attributes, each
 * starting at zero or empty string.
 */
package bo.gob.agetic.seguimiento.entities;

public class Items {
    public int id = 0;
    public String name = "";
    public String measurement = "";
    public int nro_item = 0;
    public int quantity = 0;
    public double unit_price = 0.00;
    public int time_execution = 0;
    public double total_advancement = 0.00;
    public String specifications = "";
    public String pricing_analysis = "";
    public String status = "";
    public String info = "";
}
