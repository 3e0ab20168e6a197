/*
 * Empty settings marker; the private constructor keeps DEFAULT the only instance.
 */
package app.client;

/**
 * Ajustes del cliente de ubicacion; {@link #DEFAULT} son los de por defecto.
 */
public final class ClientSettings {
    public static final ClientSettings DEFAULT = new ClientSettings();

    private ClientSettings() {
    }
}
