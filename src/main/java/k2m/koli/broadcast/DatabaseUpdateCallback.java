/*
 * Single callback run when the database has been updated.
 */
package k2m.koli.broadcast;

public interface DatabaseUpdateCallback {

    void onDatabaseUpdated();
}
