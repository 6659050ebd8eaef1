/*
 * Holds the default server base address and REST path prefix that Servidor falls back to, plus the
 * XML file names.
 */
package bo.gob.agetic.seguimiento.services;

public class Constantes {
    public static final String HOST = "http://203.0.113.10/ws/";
    public static final String REST = "api/v1/";
    public static final String XML_PRIVATE = "seguimiento.xml";
    public static final String XML_PUBLIC = "seguimiento.xml";
}
