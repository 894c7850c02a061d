/*
 * Stand-in for the app's backend (a plain local server for runs and tests), not the real backend:
 * the locations of its data file and, in memory, what the app has sent since it started.
 */
package server.valet;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Store {

    /** Location GUID (digits only) to location. */
    final Map<String, Location> locations = new LinkedHashMap<>();
    private long nextId = 70001;

    synchronized long newId() {
        return nextId++;
    }

    Store(File dataFile) throws Exception {
        JsonObject root;
        try (Reader r = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
        Map<String, JsonObject> byGuid = new LinkedHashMap<>();
        for (JsonElement e : root.getAsJsonArray("locations")) {
            byGuid.put(e.getAsJsonObject().get("guid").getAsString(), e.getAsJsonObject());
        }
        for (JsonObject json : byGuid.values()) {
            if (json.has("base")) {
                inherit(json, byGuid.get(json.get("base").getAsString()), true);
            }
            Location l = new Location(json);
            locations.put(l.guid, l);
        }
    }

    /**
     * A location naming a "base" takes the base's members it lacks; of an object member both
     * have (locationInfo, login, ...) it takes the inner members it lacks.
     */
    private static void inherit(JsonObject json, JsonObject base, boolean deep) {
        for (Map.Entry<String, JsonElement> e : base.entrySet()) {
            if (!json.has(e.getKey())) {
                json.add(e.getKey(), e.getValue().deepCopy());
            } else if (deep && e.getValue().isJsonObject() && json.get(e.getKey()).isJsonObject()) {
                inherit(json.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject(), false);
            }
        }
    }

    /** The location of a GUID as the app sends it ("123-456-789" or digits), or null. */
    Location location(String guid) {
        return guid == null ? null : locations.get(guid.replaceAll("[^0-9]", ""));
    }

    /** The bytes of an app build the stand-in serves at .../apk/<name> (made up from the name). */
    static byte[] apk(String name) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 16384) {
            sb.append("stand-in build ").append(name).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** MD5 as lowercase hex. */
    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    /** UTC yyyy-MM-ddTHH:mm:ss, the date form of every answer. */
    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseDate(String s) {
        if (s == null) {
            return 0;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s).getTime();
            } catch (Exception ignored) {
                // next pattern
            }
        }
        return 0;
    }

    static final class Employee {
        long id;
        String name;
        String pin;
        List<Integer> roles = new ArrayList<>();
        /** Area logged in to, or 0. */
        long loggedArea;
        long clockIn;
        String token;
        /** The employee's data-file entry (its login flags: EnableHonk, ShowMarkAsPaid, ...). */
        JsonObject json = new JsonObject();
    }

    static final class Car {
        final long id;
        /** The car-list record's key=value fields (see k2m.koli.CarData). */
        final Map<String, String> rec = new LinkedHashMap<>();
        final List<String> services = new ArrayList<>();
        final List<String> addFields = new ArrayList<>();
        /** Bags checked in with the car: id|tag|androidGuid|colorId|typeId|sizeId|requestDate|checkOutDate|deliveryPoint|removed. */
        final List<String> bags = new ArrayList<>();
        final List<Map<String, String>> payments = new ArrayList<>();
        final List<Map<String, String>> messages = new ArrayList<>();
        final List<Map<String, String>> damages = new ArrayList<>();
        long modified = System.currentTimeMillis();
        long checkIn = System.currentTimeMillis();

        Car(long id) {
            this.id = id;
            rec.put("id", String.valueOf(id));
        }

        String status() {
            return rec.getOrDefault("status", "2");
        }

        void set(String key, Object value) {
            rec.put(key, value == null ? "" : value.toString());
            modified = System.currentTimeMillis();
        }

        int paid() {
            int sum = 0;
            for (Map<String, String> p : payments) {
                sum += toInt(p.get("Amount"));
            }
            return sum;
        }

        /** The record of the car-list feed: key=value pairs, values percent-encoded. */
        String record() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : rec.entrySet()) {
                sb.append(e.getKey()).append('=').append(encode(e.getValue())).append(';');
            }
            sb.append("services=").append(encodeList(services)).append(';');
            sb.append("addFields=").append(encodeList(addFields));
            if (!bags.isEmpty()) {
                sb.append(";baggage=").append(encodeList(bags));
            }
            return sb.toString();
        }
    }

    static final class Shift {
        long id;
        long areaId;
        long start;
        long end;
        long endEmployeeId = -1;
        StringBuilder notes = new StringBuilder();
        String depositNumber = "";
        /** Closed with no new shift after it (the clock-out path): the area has none open until a login. */
        boolean noneAfter;
    }

    static final class Location {
        final String guid;
        final long id;
        final String name;
        final boolean expired;
        final JsonObject json;
        final Map<Long, JsonObject> areas = new LinkedHashMap<>();
        final Map<Long, Employee> employees = new LinkedHashMap<>();
        final Map<Long, Car> cars = new LinkedHashMap<>();
        final List<Shift> shifts = new ArrayList<>();
        final List<Map<String, String>> chat = new ArrayList<>();
        final Map<String, String> eventInfo = new LinkedHashMap<>();
        final Map<String, String> areaMessages = new LinkedHashMap<>();
        /** Special-event schedule rows (one per employee and time): area, ids, role, start, end. */
        final List<Map<String, String>> schedule = new ArrayList<>();
        /** NFC tag to the VIP car saved with it (SaveVipObject, SaveTenant). */
        final Map<Long, JsonObject> vipCards = new LinkedHashMap<>();
        /** VIP card number to its holder (v1/Mobile VIP cards). */
        final Map<Long, JsonObject> vipData = new LinkedHashMap<>();
        /** Tenants who registered themselves and wait for a sticker (v1/Mobile pending tenants). */
        final JsonArray pendingTenants = new JsonArray();
        final JsonArray lockerBoxes = new JsonArray();
        /** Actions the office sent to devices (GetAndroidActions): data-file items, sent when the stand-in started. */
        final JsonArray androidActions = new JsonArray();
        long androidActionsSent = System.currentTimeMillis();
        /** Until when the front desk's chat messages have been read on a device (MarkHotelChatAsRead). */
        long hotelChatRead;
        final List<String> tezCards = new ArrayList<>();
        /** When the TEZ card inventory was last saved, for the car-list flag. */
        long tezCardsChanged;
        /** TEZ cards reported as misused (SendTezCardCodeAlert): area|code|employee|date. */
        final List<String> tezCardAlerts = new ArrayList<>();
        /** Overnight reports e-mailed (SendOvernightReport): address|tickets|date. */
        final List<String> overnightReports = new ArrayList<>();
        final Map<Long, byte[]> photos = new LinkedHashMap<>();
        boolean carRequestEnabled = true;
        /** Hotel auto-pay (room charges) suppressed until then, since then, by whom (SuppressAutoPay). */
        long autoPayLockUntil, autoPayLockDate;
        String autoPayLockedBy;
        /** When the configuration (car request option) last changed, for the car-list flag. */
        long configurationChanged;
        /** When a VIP car or tenant was last saved (LastVipCarModification). */
        long vipModified = System.currentTimeMillis();
        /** When the employee list last changed (a login or logout), for the car-list flag. */
        long employeesChanged = System.currentTimeMillis();

        Location(JsonObject json) {
            this.json = json;
            guid = json.get("guid").getAsString().replaceAll("[^0-9]", "");
            id = json.get("id").getAsLong();
            name = json.get("name").getAsString();
            expired = json.has("expired") && json.get("expired").getAsBoolean();
            if (json.has("areas")) {
                for (JsonElement a : json.getAsJsonArray("areas")) {
                    areas.put(a.getAsJsonObject().get("Id").getAsLong(), a.getAsJsonObject());
                }
                for (Long areaId : areas.keySet()) {
                    Shift s = new Shift();
                    s.id = 9000 + shifts.size() + 1;
                    s.areaId = areaId;
                    s.start = System.currentTimeMillis();
                    shifts.add(s);
                }
            }
            if (json.has("employees")) {
                for (JsonElement e : json.getAsJsonArray("employees")) {
                    JsonObject o = e.getAsJsonObject();
                    Employee emp = new Employee();
                    emp.id = o.get("id").getAsLong();
                    emp.name = o.get("name").getAsString();
                    emp.pin = o.get("pin").getAsString();
                    emp.json = o;
                    for (JsonElement r : o.getAsJsonArray("roles")) {
                        emp.roles.add(r.getAsInt());
                    }
                    employees.put(emp.id, emp);
                }
            }
            if (json.has("eventInfo")) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("eventInfo").entrySet()) {
                    eventInfo.put(e.getKey(), e.getValue().getAsString());
                }
            }
            if (json.has("schedule")) {
                // the event's schedule as the back office set it (its supervisors among it)
                for (JsonElement e : json.getAsJsonArray("schedule")) {
                    Map<String, String> r = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                        r.put(f.getKey(), f.getValue().getAsString());
                    }
                    schedule.add(r);
                }
            }
            if (json.has("cars")) {
                // cars already parked when the stand-in starts: record fields as in k2m.koli.CarData
                for (JsonElement e : json.getAsJsonArray("cars")) {
                    JsonObject o = e.getAsJsonObject();
                    Car car = new Car(o.get("id").getAsLong());
                    // parked the minutes until now, or until its checkout for a car that has left
                    long until = o.has("dateOut") ? parseDate(o.get("dateOut").getAsString()) : System.currentTimeMillis();
                    car.checkIn = until - o.get("minutesParked").getAsLong() * 60000;
                    car.set("status", "2");
                    car.set("dateIn", date(car.checkIn));
                    car.set("guid", car.id);
                    car.set("paid", "0");
                    car.set("assignedEmployeeId", "-1");
                    car.set("employeeId", "-1");
                    for (Map.Entry<String, JsonElement> field : o.entrySet()) {
                        if (field.getKey().equals("payments")) {
                            // payments taken before the stand-in started, as GetCarPayment lists them
                            for (JsonElement pay : field.getValue().getAsJsonArray()) {
                                Map<String, String> p = new LinkedHashMap<>();
                                for (Map.Entry<String, JsonElement> f : pay.getAsJsonObject().entrySet()) {
                                    p.put(f.getKey(), f.getValue().getAsString());
                                }
                                car.payments.add(p);
                            }
                        } else if (!field.getKey().equals("id") && !field.getKey().equals("minutesParked")) {
                            car.set(field.getKey(), field.getValue().getAsString());
                        }
                    }
                    cars.put(car.id, car);
                }
            }
            if (json.has("vipCars")) {
                // VIP stickers the server already knows: NFCTag, Id, Plate, Vips, Values, Messages
                for (JsonElement e : json.getAsJsonArray("vipCars")) {
                    vipCards.put(e.getAsJsonObject().get("NFCTag").getAsLong(), e.getAsJsonObject().deepCopy());
                }
            }
            if (json.has("androidActions")) {
                androidActions.addAll(json.getAsJsonArray("androidActions").deepCopy());
            }
            if (json.has("hotelChat")) {
                // the front desk's messages so far, minutesAgo before the stand-in started
                for (JsonElement e : json.getAsJsonArray("hotelChat")) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("Id", String.valueOf(62600 + chat.size() + 1));
                    m.put("Message", e.getAsJsonObject().get("Message").getAsString());
                    m.put("IsValetMessage", "false");
                    m.put("MessageDate", date(System.currentTimeMillis() - e.getAsJsonObject().get("minutesAgo").getAsLong() * 60000) + ".000");
                    chat.add(m);
                }
            }
            if (json.has("pendingTenants")) {
                pendingTenants.addAll(json.getAsJsonArray("pendingTenants").deepCopy());
            }
            if (json.has("vipCardData")) {
                // VIP cards handed out (v1/Mobile GetVipData): VALVipCardNumber, DictCardStatus, holder
                for (JsonElement e : json.getAsJsonArray("vipCardData")) {
                    vipData.put(e.getAsJsonObject().get("VALVipCardNumber").getAsLong(), e.getAsJsonObject().deepCopy());
                }
            }
        }

        /** The actions for the employee of the PIN (or for any) sent at or after the time. */
        List<JsonObject> androidActions(String pin, long since) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : androidActions) {
                JsonObject a = e.getAsJsonObject();
                if (androidActionsSent >= since && (!a.has("ForPin") || a.get("ForPin").getAsString().equals(pin))) {
                    list.add(a);
                }
            }
            return list;
        }

        /** Whether a front desk message came after the chat was last read. */
        boolean unreadDeskMessage() {
            for (Map<String, String> m : chat) {
                if ("false".equals(m.get("IsValetMessage")) && parseDate(m.get("MessageDate")) > hotelChatRead) {
                    return true;
                }
            }
            return false;
        }

        Employee employeeByPin(String pin) {
            for (Employee e : employees.values()) {
                if (e.pin.equals(pin)) {
                    return e;
                }
            }
            return null;
        }

        String roleName(int roleId) {
            JsonObject roles = json.getAsJsonObject("roles");
            return roles != null && roles.has(String.valueOf(roleId)) ? roles.get(String.valueOf(roleId)).getAsString() : "Role " + roleId;
        }

        /**
         * The open shift of an area, opening a new one after a close; after a close with no new
         * shift, that closed shift.
         */
        Shift openShift(long areaId) {
            Shift last = null;
            for (Shift s : shifts) {
                if (s.areaId == areaId && s.end == 0) {
                    return s;
                }
                last = s.areaId == areaId ? s : last;
            }
            if (last != null && last.noneAfter) {
                return last;
            }
            Shift s = new Shift();
            s.id = 9000 + shifts.size() + 1;
            s.areaId = areaId;
            s.start = System.currentTimeMillis();
            shifts.add(s);
            return s;
        }

        Car carByTicket(String ticket) {
            for (Car c : cars.values()) {
                if (ticket != null && ticket.equals(c.rec.get("ticket")) && !"1".equals(c.status())) {
                    return c;
                }
            }
            return null;
        }

        JsonObject login() {
            return json.has("login") ? json.getAsJsonObject("login") : new JsonObject();
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encodeList(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(encode(item));
        }
        return sb.toString();
    }

    static int toInt(String s) {
        try {
            return s == null ? 0 : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long toLong(String s, long def) {
        try {
            return s == null || s.trim().isEmpty() ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
