package bo.gob.agetic.seguimiento.services;

/**
 * Result codes sent by the background services. Each constant's value equals its ordinal, so a
 * receiver may index values() with the int it is sent.
 */
public enum RespuestaEnum {
    authenticado(0),
    actualizado(1),
    sincronizado(2),
    authenticationError(3),
    connectionError(4),
    loadError(5),
    dataBaseError(6),
    enviado(7),
    validationError(8),
    enviadoCP(9),
    enviadoCPS(10),
    customError(11),
    customErrorS(12),
    descargado(13);


    private final int value;

    RespuestaEnum(final int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
