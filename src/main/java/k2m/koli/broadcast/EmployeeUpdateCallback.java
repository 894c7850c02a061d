/*
 * Callbacks for when an employee list refresh begins and when it ends.
 */
package k2m.koli.broadcast;

public interface EmployeeUpdateCallback {

    void onEmployeeListUpdatePreExecute();

    void onEmployeeListUpdateSuccess();
}
