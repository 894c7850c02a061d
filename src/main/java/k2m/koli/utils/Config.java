package k2m.koli.utils;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelHost;
import pl.selvario.model.PhotoData;

/**
 * Static settings of the app: the SOAP/HTTP host table, the addresses built from the selected
 * host, the theme and the run-time flags that screens share.
 *
 * Hosts come in environments, each chosen by a 4-digit host PIN typed in the service mode of
 * EnterGuidActivity; an environment has four servers A-D (indexes 0-3). The lookup of a location
 * GUID tries all four and keeps the server that answered (setHostByPINAndServer).
 */
public class Config {

    private static final int PRODUCTION = 1;

    /**
     * Row 0 holds the host PINs by environment: [0][0] Alpha, [0][1] production (the default
     * PIN), [0][2] Staging.
     */
    public static final String[][] HOST_PINS = {{"1111", "0000", "2222"}};

    private static final String[] ENVIRONMENT_NAMES = {"Alpha", "Production", "Staging"};

    /**
     * Hosts by environment (the column of its PIN) and server A-D. The test environments have one
     * host for all four servers.
     */
    private static final String[][] HOSTS = {
            {"http://mobilews.test1.parkdesk.example", "http://mobilews.test1.parkdesk.example",
                    "http://mobilews.test1.parkdesk.example", "http://mobilews.test1.parkdesk.example"},
            {"https://mobilews2.parkdesk.example", "https://mobilews2-b.parkdesk.example",
                    "https://mobilews2-c.parkdesk.example", "https://mobilews2-d.parkdesk.example"},
            {"https://mobilews.staging.parkdesk.example", "https://mobilews.staging.parkdesk.example",
                    "https://mobilews.staging.parkdesk.example", "https://mobilews.staging.parkdesk.example"}
    };

    /**
     * Server names as the GetLocationInfo2 redirect (2071) gives them, by server index.
     */
    private static final String[] SERVER_NAMES = {"a", "b", "c", "d"};

    private static final String SOAP_SERVICE = "/Vallet2.asmx?WSDL";

    /** Base address of the selected host, without a trailing slash. */
    public static String HOST_URL = HOSTS[PRODUCTION][0];
    /** SOAP address of the selected host; kept equal to getWsdl(). */
    public static String wsdl = HOST_URL + SOAP_SERVICE;

    /** Set from the location's CurrentAppUrl before the APK download starts. */
    public static String APK_SERVER_URL = "";
    public static final String SERVER_CRASH_HOST = "https://status.parkdesk.example/api/";
    public static final String HTTP_AGENT = "ParkDesk Android";

    /**
     * Base64 DES keys of the NFC stickers and key chains. A tag records the index of the key it
     * was written with; new tags are always written with the last one.
     */
    public static final String[] vipKey = {"fB2u/3akRfc=", "2RmFD/EclFo=", "Bu/LijMsMsI="};

    /** R.style id of the current theme (Theme_Dark or Theme_Light). */
    public static int THEME = R.style.Theme_Dark;

    /** Milliseconds the server clock is ahead of this device. */
    public static long SERVER_TIME_DIFFERENCE = 0;
    public static long BOOT_ELAPSED_TIME_DIFFERENCE = 0;

    /** Offline requests sent in one batch; TicketsFragment doubles or halves it (1..128). */
    public static int MAX_REQUEST_SEND_COUNT = 16;
    public static int carListErrorCount = 0;
    public static int CAR_STATUSES_INDEX = 0;
    public static boolean fromTezCardScan = false;
    public static boolean IsDimActive = false;
    public static boolean successBlock = false;
    /** Ticket number of a car whose assignment request must not scroll the ticket board. */
    public static String scrollBlock = "";
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /** Callback a recreated CustomDialogFragment/CashierLogoutDialogFragment takes back. */
    public static CustomDialogFragment.CustomDialogFragmentCallback temporaryDialogCallback;

    public static int getTheme() {
        return THEME;
    }

    public static int getThemeDialog() {
        return THEME == R.style.Theme_Dark ? R.style.Theme_Dark_Dialog : R.style.Theme_Light_Dialog;
    }

    public static String getHost_Url() {
        return HOST_URL;
    }

    public static String getWsdl() {
        return HOST_URL + SOAP_SERVICE;
    }

    public static String getCarListCommon5() {
        return HOST_URL + "/GetCarListCommon5.ashx?";
    }

    public static String getCarListKeyController() {
        return HOST_URL + "/GetCarListKeyController.ashx?";
    }

    public static String getCarListPGA() {
        return HOST_URL + "/GetCarListPGA.ashx?";
    }

    public static String getCarListSearch3() {
        return HOST_URL + "/GetCarListSearch3.ashx?";
    }

    /**
     * Address of a damage photo kept on the server.
     */
    public static String getUrl(PhotoData photo) {
        return HOST_URL + "/GetCarPhoto.ashx?locguid=" + CompanyData.getlocGUID()
                + "&pin=" + CompanyData.getPin() + "&Id=" + photo.getId();
    }

    /**
     * Selects server A of the environment of a host PIN. Returns null, and changes nothing, for a
     * PIN that names no environment.
     */
    public static ModelHost setHostByPIN(String pin) {
        if (environmentOf(pin) < 0) return null;
        ModelHost host = getHostByPINAndServer(pin, 0);
        setHost(host.getHost());
        return host;
    }

    /**
     * The host of server 0-3 of the environment of a host PIN. An unknown PIN gives production,
     * and an index out of range server A.
     */
    public static ModelHost getHostByPINAndServer(String pin, int server) {
        int environment = environmentOf(pin);
        if (environment < 0) environment = PRODUCTION;
        if (server < 0 || server >= SERVER_NAMES.length) server = 0;
        String host = HOSTS[environment][server];
        return new ModelHost(host, HOST_PINS[0][environment], ENVIRONMENT_NAMES[environment] + ": " + host);
    }

    public static void setHostByPINAndServer(String pin, int server) {
        setHost(getHostByPINAndServer(pin, server).getHost());
    }

    /**
     * The server name ("a".."d") of a host address, or "" for an address not in the table.
     */
    public static String getHostPartByHostUrl(String hostUrl) {
        for (String[] servers : HOSTS) {
            for (int i = 0; i < servers.length; i++) {
                if (servers[i].equals(hostUrl)) return SERVER_NAMES[i];
            }
        }
        return "";
    }

    private static int environmentOf(String pin) {
        for (int i = 0; i < HOST_PINS[0].length; i++) {
            if (HOST_PINS[0][i].equals(pin)) return i;
        }
        return -1;
    }

    private static void setHost(String host) {
        HOST_URL = host;
        wsdl = getWsdl();
    }
}
