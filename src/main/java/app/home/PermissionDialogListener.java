/*
 * Hands the dialog its PermissionsFragment host, which savePermission and loadPermissions need to
 * save and reload.
 */
package app.home;

/**
 * Enlace del dialogo de permisos con la pantalla que lo abrio, que guarda y recarga la lista.
 */
public final class PermissionDialogListener {
    public final PermissionsFragment host;

    public PermissionDialogListener(PermissionsFragment host) {
        this.host = host;
    }
}
