/*
 * Describes an employee's session and notification settings and carries them between Android
 * components as a Parcelable. Static helpers do linear searches over the employee lists from
 * CompanyData, the full list or the active list, and look employees up by id or by PIN, returning
 * the first match or a null or -1 result. The Parcel constructor and writeToParcel must list the
 * same fields in the same order, and neither covers the roles or the email. updateWORoles
 * refreshes an existing object's scalar fields while keeping its roles.
 */
package k2m.koli.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.utils.Utils;

public class ModelEmployee implements Parcelable {

    public boolean honk;
    public long id;
    public boolean isCashier;
    /**
     * A string flag rather than a boolean; isLoggedIn() treats only "1" as logged in.
     */
    public String isLoggedIn = "0";
    public String name;
    public String pin;
    public boolean rehonk;
    public long reHonkInterval;
    public int role_id;
    public String role_name;
    public boolean showMarkAsPaid;
    public String token;
    public boolean vibration;
    /**
     * Both start at -1 rather than 0 and keep that value until they are assigned.
     */
    public long loggedAreaId = -1;
    public long loggedLocationId = -1;
    public ArrayList<Long> bellmanAreaIds = new ArrayList<Long>();

    /**
     * Not written to the parcel and not touched by updateWORoles, so it survives a refresh but not
     * a parcel round trip.
     */
    ArrayList<ModelEmployeeRole> modelEmployeeRoles = new ArrayList<>();
    public String email;

    public ModelEmployee() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The roles and email are not
     * in the parcel, so the new object starts with an empty role list and a null email, and
     * bellmanAreaIds is replaced by the list read from the parcel.
     */
    public ModelEmployee(Parcel in) {
        this.honk = Utils.readBoolean(in);
        this.id = in.readLong();
        this.isCashier = Utils.readBoolean(in);
        this.isLoggedIn = in.readString();
        this.name = in.readString();
        this.pin = in.readString();
        this.rehonk = Utils.readBoolean(in);
        this.reHonkInterval = in.readLong();
        this.role_id = in.readInt();
        this.role_name = in.readString();
        this.showMarkAsPaid = Utils.readBoolean(in);
        this.token = in.readString();
        this.vibration = Utils.readBoolean(in);
        this.loggedAreaId = in.readLong();
        this.loggedLocationId = in.readLong();
        this.bellmanAreaIds = in.readArrayList(Long.class.getClassLoader());
    }

    public static final Creator<ModelEmployee> CREATOR = new Creator<ModelEmployee>() {
        @Override
        public ModelEmployee createFromParcel(Parcel in) {
            return new ModelEmployee(in);
        }

        @Override
        public ModelEmployee[] newArray(int size) {
            return new ModelEmployee[size];
        }
    };

    public boolean isLoggedIn() {
        // Any value other than "1", including the default "0", gives false.
        return this.isLoggedIn.equals("1");
    }

    /**
     * Copies every scalar field, id included, but leaves modelEmployeeRoles, bellmanAreaIds and
     * email as they were, so a refreshed employee keeps its existing roles.
     */
    public void updateWORoles(ModelEmployee toCopyFrom) {
        this.honk = toCopyFrom.honk;
        this.id = toCopyFrom.id;
        this.isCashier = toCopyFrom.isCashier;
        this.isLoggedIn = toCopyFrom.isLoggedIn;
        this.name = toCopyFrom.name;
        this.pin = toCopyFrom.pin;
        this.rehonk = toCopyFrom.rehonk;
        this.reHonkInterval = toCopyFrom.reHonkInterval;
        this.role_id = toCopyFrom.role_id;
        this.role_name = toCopyFrom.role_name;
        this.showMarkAsPaid = toCopyFrom.showMarkAsPaid;
        this.token = toCopyFrom.token;
        this.vibration = toCopyFrom.vibration;
        this.loggedAreaId = toCopyFrom.loggedAreaId;
        this.loggedLocationId = toCopyFrom.loggedLocationId;
    }

    /**
     * Returns null when the list is null or no id matches. The size is read once, and the list is
     * fetched again from CompanyData on each step.
     */
    public static String findNameById(long id) {
        ArrayList<ModelEmployee> employees = CompanyData.getEmployees();
        if (employees == null) {
            return null;
        }

        String name = null;
        int size = CompanyData.getEmployees().size();
        for (int i = 0; i < size; i++) {
            if (CompanyData.getEmployees().get(i).id == id) {
                name = CompanyData.getEmployees().get(i).name;
                break;
            }
        }
        return name;
    }

    /**
     * Returns the instance held in the CompanyData list itself rather than a copy, so changes to
     * it show up there; findEmpById below runs the same loop.
     */
    public static ModelEmployee getEmpById(long id) {
        if (CompanyData.getEmployees() != null) {
            int size = CompanyData.getEmployees().size();
            for (int i = 0; i < size; i++) {
                if (CompanyData.getEmployees().get(i).id == id) {
                    return CompanyData.getEmployees().get(i);
                }
            }
        }
        return null;
    }

    /**
     * Matching uses each listed employee's pin.equals(pin), so it is case-sensitive and a null
     * argument never matches.
     */
    public static ModelEmployee findEmpByPin(String pin) {
        if (CompanyData.getEmployees() != null) {
            int size = CompanyData.getEmployees().size();
            for (int i = 0; i < size; i++) {
                if (CompanyData.getEmployees().get(i).pin.equals(pin)) {
                    return CompanyData.getEmployees().get(i);
                }
            }
        }
        return null;
    }

    public static ModelEmployee findEmpById(long id) {
        if (CompanyData.getEmployees() != null) {
            int size = CompanyData.getEmployees().size();
            for (int i = 0; i < size; i++) {
                if (CompanyData.getEmployees().get(i).id == id) {
                    return CompanyData.getEmployees().get(i);
                }
            }
        }
        return null;
    }

    /**
     * Checks the full employee list, so an employee who is not active still passes;
     * isPinCorrectAndEmpIsActive checks the active list instead.
     */
    public static boolean isPinCorrect(String pin) {
        if (CompanyData.getEmployees() == null) {
            return false;
        }

        int size = CompanyData.getEmployees().size();
        for (int i = 0; i < size; i++) {
            if (CompanyData.getEmployees().get(i).pin.equals(pin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same PIN test as isPinCorrect but over CompanyData.getActiveEmployees(), with a verbose log
     * line naming the matched employee.
     */
    public static boolean isPinCorrectAndEmpIsActive(String pin) {

        if (CompanyData.getActiveEmployees() == null) {
            return false;
        }

        int size = CompanyData.getActiveEmployees().size();
        for (int i = 0; i < size; i++) {
            if (CompanyData.getActiveEmployees().get(i).pin.equals(pin)) {
                Log.v("GetEmployees", "employee: " + CompanyData.getActiveEmployees().get(i).name + " isLoggedIn: " + CompanyData.getActiveEmployees().get(i).isLoggedIn);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the first active employee whose PIN matches, or -1 when there is no match
     * or the active list is null; e.g. PIN "1234" held by active employee 7 gives 7.
     */
    public static long getActiveEmpFromPin(String pin) {
        if (CompanyData.getActiveEmployees() != null) {
            int size = CompanyData.getActiveEmployees().size();
            for (int i = 0; i < size; i++) {
                if (CompanyData.getActiveEmployees().get(i).pin.equals(pin)) {
                    Log.v("getActiveEmpFromPin", "employee: " + CompanyData.getActiveEmployees().get(i).name + " isLoggedIn: " + CompanyData.getActiveEmployees().get(i).isLoggedIn);
                    return CompanyData.getActiveEmployees().get(i).id;
                }
            }
        }
        return -1;
    }

    /**
     * Same as getActiveEmpFromPin but searches all employees, so an inactive employee's id can be
     * returned.
     */
    public static long getEmpFromPin(String pin) {
        if (CompanyData.getEmployees() != null) {
            int size = CompanyData.getEmployees().size();
            for (int i = 0; i < size; i++) {
                if (CompanyData.getEmployees().get(i).pin.equals(pin)) {
                    Log.v("getEmpFromPin", "employee: " + CompanyData.getEmployees().get(i).name + " isLoggedIn: " + CompanyData.getEmployees().get(i).isLoggedIn);
                    return CompanyData.getEmployees().get(i).id;
                }
            }
        }
        return -1;
    }

    public ArrayList<ModelEmployeeRole> getModelEmployeeRoles() {
        return modelEmployeeRoles;
    }

    /**
     * Stores the caller's list itself, so later addModelEmployeeRole calls append to that same
     * list.
     */
    public void setModelEmployeeRoles(ArrayList<ModelEmployeeRole> modelEmployeeRoles) {
        this.modelEmployeeRoles = modelEmployeeRoles;
    }

    public void addModelEmployeeRole(ModelEmployeeRole modelEmployeeRole) {
        modelEmployeeRoles.add(modelEmployeeRole);
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String toString() {
        // Produces "name: pin", with the PIN in plain text.
        return name + ": " + pin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Utils.writeBoolean(this.honk, dest);
        dest.writeLong(this.id);
        Utils.writeBoolean(this.isCashier, dest);
        dest.writeString(this.isLoggedIn);
        dest.writeString(this.name);
        dest.writeString(this.pin);
        Utils.writeBoolean(this.rehonk, dest);
        dest.writeLong(this.reHonkInterval);
        dest.writeInt(this.role_id);
        dest.writeString(this.role_name);
        Utils.writeBoolean(this.showMarkAsPaid, dest);
        dest.writeString(this.token);
        Utils.writeBoolean(this.vibration, dest);
        dest.writeLong(this.loggedAreaId);
        dest.writeLong(this.loggedLocationId);
        dest.writeList(this.bellmanAreaIds);
    }
}
