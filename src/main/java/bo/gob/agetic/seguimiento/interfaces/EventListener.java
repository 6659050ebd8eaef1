/*
 * Declares a single callback that takes one String.
 */
package bo.gob.agetic.seguimiento.interfaces;

public interface EventListener {
    void sendDataToActivity(String data);
}
