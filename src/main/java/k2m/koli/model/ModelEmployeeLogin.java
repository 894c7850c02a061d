/*
 * Records one employee action (employee, area, role, cashier flag, action type and time) as a row
 * in the employeelogin ORMLite table. saveOffline stores the row and then queues an offline
 * request of type LOGIN_HISTORY that points at it. compareTo orders records by actionTime.
 */
package k2m.koli.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import k2m.koli.utils.DatabaseHelper;

/**
 * This class is for offline mode when employee login and logouts are saved here
 */
@DatabaseTable(tableName = "employeelogin")
public class ModelEmployeeLogin implements Comparable {

    /**
     * Generated by ORMLite when the row is first saved.
     */
    @DatabaseField(generatedId = true)
    private int dbId;
    @DatabaseField
    public long employeeId;
    @DatabaseField
    public long areaId;
    @DatabaseField
    public long actionTime;

    @DatabaseField
    public int roleId;
    @DatabaseField
    public int actionType;
    @DatabaseField
    public boolean isCashier;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public boolean isCashier() {
        return isCashier;
    }

    public void setCashier(boolean cashier) {
        isCashier = cashier;
    }

    /**
     * The row must be saved before the request is built, because the value returned by
     * saveLoginHistory becomes the request id that links the queued request back to this record;
     * the car id is fixed at 0.
     */
    public void saveOffline(Context context) {
        ModelOfflineRequest modelOfflineRequest = new ModelOfflineRequest();
        modelOfflineRequest.setRequestType(ModelOfflineRequest.RequestType.LOGIN_HISTORY);
        modelOfflineRequest.setCarId(0L);
        modelOfflineRequest.setRequestId(DatabaseHelper.getInstance(context).saveLoginHistory(this));
        DatabaseHelper.getInstance(context).saveOfflineRequest(modelOfflineRequest);
    }

    /**
     * Uses the raw Comparable, so comparing with anything other than a ModelEmployeeLogin throws
     * ClassCastException. It orders by ascending actionTime, e.g. 100 against 200 gives -1, and
     * explicit comparisons are used instead of subtracting the longs.
     */
    @Override
    public int compareTo(Object another) {
        ModelEmployeeLogin ana = (ModelEmployeeLogin) another;
        if (this.actionTime > ana.actionTime)
            return 1;
        if (this.actionTime < ana.actionTime)
            return -1;
        return 0;
    }
}
