/*
 * Declares a public class with no fields or methods.
 */
package bo.gob.agetic.seguimiento.services;

public class Api {
}
