/*
 * One permission as parsed by PermissionsFragment.showPermissions. start and end are null when
 * missing or unparseable, and status indexes the permission_status labels.
 */
package model;

import java.util.Date;

import api.PermissionEdit;

/**
 * Un permiso del usuario. {@code status} 0 es pendiente; {@code edit} es la edicion pendiente de un
 * permiso ya resuelto, o null.
 */
public final class PermissionItem {
    public final long id;
    public final int status;
    public final Date start;
    public final Date end;
    public final String notes;
    public final PermissionEdit edit;

    public PermissionItem(long id, int status, Date start, Date end, String notes, PermissionEdit edit) {
        this.id = id;
        this.status = status;
        this.start = start;
        this.end = end;
        this.notes = notes;
        this.edit = edit;
    }
}
