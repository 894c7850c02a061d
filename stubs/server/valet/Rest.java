/*
 * Stand-in for the app's backend (a plain local server for runs and tests), not the real backend:
 * the JSON APIs (v1/Mobile/*, SpeedCheck, the logger and the server-status message).
 */
package server.valet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import server.valet.Store.Location;

/**
 * Answers {"Success", "Error": {"ErrorCode", "Messages"}, "Data"}; paths are matched by their end,
 * whatever host and base path they came on.
 */
final class Rest {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final Store store;
    /** Log lines the app uploaded (LogAPKMessages). */
    final JsonArray logs = new JsonArray();

    Rest(Store store) {
        this.store = store;
    }

    /** The answer to a POST of a JSON body to a path, or null for a path it does not know. */
    String handle(String path, String body) {
        JsonObject req = body == null || body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String method = path.substring(path.lastIndexOf('/') + 1);
        synchronized (store) {
            if (path.endsWith("GetActiveMessage")) {
                return activeMessage(null, null);
            }
            if (path.contains("/Logger/")) {
                if (req.has("messages")) {
                    logs.addAll(req.getAsJsonArray("messages"));
                }
                return ok(null);
            }
            if (path.contains("/SpeedCheck/")) {
                return speedCheck(method, req);
            }
            if (!path.contains("/Mobile/")) {
                return null;
            }
            Location loc = store.location(str(req, "locationGuid"));
            if (loc == null) {
                return error(2002, "Location not found");
            }
            if (loc.expired) {
                return error(2009, "Service expired");
            }
            return mobile(loc, method, req);
        }
    }

    private String mobile(Location loc, String method, JsonObject req) {
        JsonObject data = new JsonObject();
        switch (method) {
            case "GetVipData": {
                long number = req.has("VALVipCardNumber") ? req.get("VALVipCardNumber").getAsLong() : 0;
                JsonObject vip = loc.vipData.get(number);
                if (vip == null) {
                    vip = new JsonObject();
                    vip.addProperty("VALVipId", 0);
                    vip.addProperty("DictCardStatus", "0");
                    vip.addProperty("SendCoupons", false);
                }
                return ok(vip);
            }
            case "EditVipCard":
            case "ActivateVipCard": {
                long number = req.has("VALVipCardNumber") ? req.get("VALVipCardNumber").getAsLong() : 0;
                JsonObject vip = new JsonObject();
                long id = req.has("VALVipId") && req.get("VALVipId").getAsLong() > 0 ? req.get("VALVipId").getAsLong() : store.newId();
                vip.addProperty("VALVipId", id);
                vip.addProperty("DictCardStatus", "1");
                for (String k : new String[]{"PhoneNumber", "FirstName", "LastName", "Email"}) {
                    vip.add(k, req.get(k));
                }
                vip.addProperty("PartnerName", loc.name);
                vip.add("SendCoupons", req.get("SendCoupons"));
                loc.vipData.put(number, vip);
                return ok(null);
            }
            case "GetLockerBoxState":
                data.add("LockerBoxes", loc.lockerBoxes);
                return ok(data);
            case "UpdateLockerBoxState":
                if (req.has("LockerBoxes")) {
                    for (JsonElement box : req.getAsJsonArray("LockerBoxes")) {
                        JsonObject b = box.getAsJsonObject();
                        for (int i = loc.lockerBoxes.size() - 1; i >= 0; i--) {
                            JsonObject old = loc.lockerBoxes.get(i).getAsJsonObject();
                            if (old.get("LockerId").equals(b.get("LockerId")) && old.get("LockerBoxId").equals(b.get("LockerBoxId"))) {
                                loc.lockerBoxes.remove(i);
                            }
                        }
                        loc.lockerBoxes.add(b);
                    }
                }
                return ok(null);
            case "PendingBagsQueue":
                // the data file's bags waiting for a bellman, less those checked in since
                data.add("PendingBags", loc.json.has("pendingBags") ? loc.json.get("pendingBags") : new JsonArray());
                return ok(data);
            case "GetTenants": {
                // the tenants saved with a sticker whose phone, last name, plate or unit (SearchMode 1-4) holds the query
                JsonArray tenants = new JsonArray();
                String query = str(req, "SearchQuery") == null ? "" : str(req, "SearchQuery").toUpperCase();
                for (java.util.Map.Entry<Long, JsonObject> e : loc.vipCards.entrySet()) {
                    JsonObject t = e.getValue().getAsJsonObject("Tenant");
                    if (t != null && tenantMatches(t, str(req, "SearchMode"), query)) {
                        JsonObject car = new JsonObject();
                        car.add("Id", e.getValue().get("Id"));
                        car.addProperty("NfcTag", e.getKey());
                        JsonObject item = new JsonObject();
                        item.add("Tenant", t);
                        item.add("VipCar", car);
                        tenants.add(item);
                    }
                }
                data.add("Tenants", tenants);
                return ok(data);
            }
            case "GetPendingTenants": {
                JsonArray pending = new JsonArray();
                for (JsonElement e : loc.pendingTenants) {
                    JsonObject t = e.getAsJsonObject();
                    JsonObject driver = t.getAsJsonArray("Drivers").get(0).getAsJsonObject();
                    JsonObject item = new JsonObject();
                    item.add("VALVipRegisterId", t.get("VALVipRegisterId"));
                    item.add("VTagNumber", t.get("VTagNumber"));
                    item.add("LastName", driver.get("LastName"));
                    item.add("PhoneNo", driver.get("PhoneNo"));
                    item.add("UnitNumber", t.get("UnitNumber"));
                    item.add("Plate", t.get("Plate"));
                    pending.add(item);
                }
                data.add("PendingTenants", pending);
                return ok(data);
            }
            case "GetPendingTenant":
            case "RegisterPendingTenant": {
                // registering gives the pending tenant the sticker (NFCTag) and makes it a tenant
                for (int i = 0; i < loc.pendingTenants.size(); i++) {
                    JsonObject t = loc.pendingTenants.get(i).getAsJsonObject();
                    if (t.get("VALVipRegisterId").equals(req.get("VALVipRegisterId"))) {
                        if (method.equals("GetPendingTenant")) {
                            data.add("PendingTenant", t);
                            return ok(data);
                        }
                        long tag = Long.parseLong(str(req, "NFCTag"));
                        JsonObject vip = new JsonObject();
                        vip.addProperty("Id", store.newId());
                        vip.add("Plate", t.get("Plate"));
                        vip.add("Tenant", t);
                        loc.vipCards.put(tag, vip);
                        loc.pendingTenants.remove(i);
                        return ok(null);
                    }
                }
                return error(2083, "Tenant not found");
            }
            case "GetVipCarsByPhone": {
                // the VIP cars (stickers) whose VIPs have the phone, in the shape of GetVipCar
                JsonArray list = new JsonArray();
                String wanted = String.valueOf(str(req, "phone")).replaceAll("[^0-9]", "");
                for (JsonObject vipCar : loc.vipCards.values()) {
                    boolean match = false;
                    for (JsonElement vip : vipCar.has("Vips") ? vipCar.getAsJsonArray("Vips") : new JsonArray()) {
                        match |= !wanted.isEmpty() && wanted.equals(String.valueOf(str(vip.getAsJsonObject(), "Phone")).replaceAll("[^0-9]", ""));
                    }
                    if (match) {
                        JsonObject car = pick(vipCar, "Id", "NFCTag", "Plate");
                        car.add("Values", vipCar.has("Values") ? vipCar.get("Values") : new JsonArray());
                        car.add("AssignedVips", vipCar.get("Vips"));
                        JsonObject item = new JsonObject();
                        item.add("Car", car);
                        item.add("CarDamageDesc", new JsonArray());
                        item.add("CarDamageHistory", new JsonArray());
                        list.add(item);
                    }
                }
                data.add("VipCarList", list);
                return ok(data);
            }
            case "CheckoutBags": {
                // the bags leave: each one's check-out date is set
                int found = 0;
                for (Store.Car car : loc.cars.values()) {
                    for (int i = 0; i < car.bags.size(); i++) {
                        String[] bag = car.bags.get(i).split("\\|", -1);
                        for (JsonElement id : req.has("valBagIds") ? req.getAsJsonArray("valBagIds") : new JsonArray()) {
                            if (bag[0].equals(id.getAsString()) && bag.length > 7) {
                                bag[7] = Store.now();
                                car.bags.set(i, String.join("|", bag));
                                car.modified = System.currentTimeMillis();
                                found++;
                            }
                        }
                    }
                }
                return found > 0 ? ok(null) : error(2007, "Bag not found");
            }
            case "ReSendLockerBoxMessage": {
                // the customer of a car whose keys are in a locker box is texted the box again
                Store.Car car = loc.cars.get(req.has("VALCarId") ? req.get("VALCarId").getAsLong() : 0);
                for (JsonElement box : loc.lockerBoxes) {
                    if (car != null && String.valueOf(car.id).equals(str(box.getAsJsonObject(), "VALCarId"))) {
                        Map<String, String> m = new LinkedHashMap<>();
                        m.put("Message", "Your keys are in locker " + str(box.getAsJsonObject(), "LockerId") + ", box "
                                + str(box.getAsJsonObject(), "LockerBoxId") + ".");
                        m.put("Employee", "");
                        m.put("MessageType", "2");
                        m.put("MessageDate", Store.now());
                        car.messages.add(m);
                        return ok(null);
                    }
                }
                return error(2006, "Car not in a locker box");
            }
            default:
                // a path with no handler: HTTP 404
                return null;
        }
    }

    private static boolean tenantMatches(JsonObject tenant, String mode, String query) {
        java.util.List<String> values = new java.util.ArrayList<>();
        if ("3".equals(mode) || "4".equals(mode)) {
            values.add(str(tenant, "3".equals(mode) ? "Plate" : "UnitNumber"));
        } else {
            for (JsonElement d : tenant.getAsJsonArray("Drivers")) {
                values.add("2".equals(mode) ? str(d.getAsJsonObject(), "LastName")
                        : String.valueOf(str(d.getAsJsonObject(), "PhoneNo")).replaceAll("[^0-9]", ""));
            }
        }
        for (String v : values) {
            if (v != null && v.toUpperCase().contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SpeedCheck, the vehicle history of the location named by User (PIN as Password): the visits
     * of its data file ("speedCheck": Id, Plate, MakeId, ColorId, the person, LastVisit, Damages).
     * A phone is found by its first digits (the app asks early with part of the number).
     */
    private String speedCheck(String method, JsonObject req) {
        Location loc = store.location(str(req, "User"));
        if (loc == null || loc.expired || loc.employeeByPin(String.valueOf(str(req, "Password"))) == null) {
            return error(401, "Unauthorized");
        }
        JsonArray visits = loc.json.has("speedCheck") ? loc.json.getAsJsonArray("speedCheck") : new JsonArray();
        Map<String, JsonObject> found = new LinkedHashMap<>();
        JsonObject data = new JsonObject();
        for (JsonElement e : visits) {
            JsonObject v = e.getAsJsonObject();
            switch (method) {
                case "SearchByPhone":
                    if (Objects.equals(str(v, "CountryCode"), str(req, "CountryCode")) && str(req, "Phone") != null
                            && String.valueOf(str(v, "Phone")).startsWith(str(req, "Phone"))) {
                        JsonObject phone = found.computeIfAbsent(str(v, "CountryCode") + "." + str(v, "Phone"), k -> pick(v, "FirstName", "LastName", "CountryCode", "Phone", "Email"));
                        add(phone, "Cars", pick(v, "Id", "Plate", "MakeId", "ColorId"));
                    }
                    break;
                case "SearchByPlate":
                    if (plate(str(v, "Plate")).equals(plate(str(req, "Plate")))) {
                        JsonObject car = found.computeIfAbsent(plate(str(v, "Plate")), k -> pick(v, "Plate", "MakeId", "ColorId"));
                        add(car, "Phones", pick(v, "Id", "FirstName", "LastName", "CountryCode", "Phone", "Email"));
                    }
                    break;
                case "GetDamages":
                case "GetAdditionalData":
                    if (Objects.equals(str(v, "Id"), str(req, "Id"))) {
                        found.put("visit", v);
                    }
                    break;
                default:
                    return null;
            }
        }
        JsonArray list = new JsonArray();
        found.values().forEach(list::add);
        JsonObject visit = found.get("visit");
        switch (method) {
            case "SearchByPhone": data.add("Phones", list); break;
            case "SearchByPlate": data.add("Cars", list); break;
            case "GetDamages": data.add("CarDamages", visit != null && visit.has("Damages") ? visit.get("Damages") : new JsonArray()); break;
            default: data.addProperty("LastVisit", visit != null && visit.has("LastVisit") ? str(visit, "LastVisit") : "0001-01-01T00:00:00");
        }
        return ok(data);
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, from.has(k) ? from.get(k) : null);
        }
        return o;
    }

    private static void add(JsonObject to, String list, JsonElement item) {
        if (!to.has(list)) {
            to.add(list, new JsonArray());
        }
        to.getAsJsonArray(list).add(item);
    }

    /** A plate as compared: letters and digits only, upper case. */
    private static String plate(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    /** The status host's GetActiveMessage answer: the outage notice, or no message (null). */
    String activeMessage(String title, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", "OK");
        o.addProperty("StatusCode", 2000);
        JsonObject m = null;
        if (message != null) {
            m = new JsonObject();
            m.addProperty("Title", title);
            m.addProperty("Message", message);
        }
        o.add("Message", m);
        return GSON.toJson(o);
    }

    private static String ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("Success", true);
        o.add("Error", null);
        o.add("Data", data);
        return GSON.toJson(o);
    }

    private static String error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", code);
        JsonArray messages = new JsonArray();
        messages.add(message);
        error.add("Messages", messages);
        JsonObject o = new JsonObject();
        o.addProperty("Success", false);
        o.add("Error", error);
        o.add("Data", null);
        return GSON.toJson(o);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
