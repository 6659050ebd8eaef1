/*
 * Mutable project record whose position field holds JSON text. getPosition parses that text into a
 * new JSONObject on every call, and returns null when the text is null or is not valid JSON.
 */
package bo.gob.agetic.seguimiento.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Project {
    public int id = 0;
    public String name = "";
    public String code = "";
    public int idUsuario = 0;
    public String position = "";
    public String department = "";
    public String province = "";
    public String locality = "";
    public String status = "";
    public int postfix = 0;
    public int photoId;

    public JSONObject getPosition() {
        if(position==null) return null;
        try {
            return new JSONObject(position);
        } catch (JSONException e) {
            return null;
        }
    }
}
