/*
 * Stand-in for the ID TECH UniMag SDK (vendor library, not served by any registry); not that SDK.
 * Only the type the app's callback signature names.
 */
package IDTech.MSR;

public class XMLManager {
    /** Reader settings found by auto-configuration; never produced by this stand-in. */
    public static class StructConfigParameters {
    }
}
