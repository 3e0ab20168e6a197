/*
 * Holds the changes requested for an already resolved permission. PermissionsFragment builds it
 * from a list item's "edicion" object and keeps it in PermissionItem.edit.
 */
package api;

import java.util.Date;

/**
 * Cambios pedidos sobre un permiso ya resuelto, pendientes de aprobar.
 */
public final class PermissionEdit {
    public final Date start;
    public final Date end;
    public final String notes;
    public final boolean openEnded;

    public PermissionEdit(Date start, Date end, String notes, boolean openEnded) {
        this.start = start;
        this.end = end;
        this.notes = notes;
        this.openEnded = openEnded;
    }
}
