/*
 * Empty options marker; the private constructor keeps NONE the only instance.
 */
package app.client;

/**
 * Opciones del cliente de ubicacion; {@link #NONE} no lleva ninguna.
 */
public final class ClientOptionsHolder {
    public static final ClientOptionsHolder NONE = new ClientOptionsHolder();

    private ClientOptionsHolder() {
    }
}
