/*
 * Stand-in for the app's backend (a plain local server for runs and tests), not the real backend:
 * answers the SOAP methods of Vallet2.asmx in the shape the app's tasks parse.
 */
package server.valet;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;

import server.valet.Store.Car;
import server.valet.Store.Employee;
import server.valet.Store.Location;
import server.valet.Store.Shift;

/**
 * Each answer is {@code <M>Response/<M>Result} with Status and AddData (Status, StatusCode and the
 * method's fields). Methods are matched by the local name of the Body's first element. Business
 * errors answer Status "OK" with their code; a wrong PIN, an unknown location or employee and an
 * expired location answer Status "ERROR" (GetLocationInfo2 always "OK"), as the tasks expect.
 */
final class Soap {
    private static final int OK = 2000, WRONG_PIN = 2001, LOCATION_NOT_FOUND = 2002, EMPLOYEE_NOT_FOUND = 2005,
            TICKET_NOT_FOUND = 2007, TICKET_EXISTS = 2008, SERVICE_EXPIRED = 2009, CAR_NOT_FOUND = 2006,
            TRANSACTION_REJECTED = 2035, OPERA_GUEST_NOT_FOUND = 2233, VIP_NOT_FOUND = 2034, DISABLED_OPERA_CHARGING = 2042;

    private final Store store;

    Soap(Store store) {
        this.store = store;
    }

    /** One call's request and answer. */
    private final class Call {
        final String method;
        final Element req;
        final Location loc;
        String status = "OK";
        int code = OK;
        final Xml addData = new Xml("AddData");
        /** Result children placed before Status (GetCarStatistic). */
        final List<Xml> before = new ArrayList<>();
        /** The fault's text, for a method the stand-in has no handler for (answered as a SOAP Fault). */
        String fault;

        Call(String method, Element req, Location loc) {
            this.method = method;
            this.req = req;
            this.loc = loc;
        }

        String s(String name) {
            String v = Xml.text(req, name);
            if (v == null && name.length() > 0) {
                String other = Character.isUpperCase(name.charAt(0))
                        ? Character.toLowerCase(name.charAt(0)) + name.substring(1)
                        : Character.toUpperCase(name.charAt(0)) + name.substring(1);
                v = Xml.text(req, other);
            }
            return v;
        }

        long l(String name, long def) {
            return Store.toLong(s(name), def);
        }

        Call fail(int errorCode) {
            code = errorCode;
            boolean statusError = errorCode == WRONG_PIN || errorCode == LOCATION_NOT_FOUND
                    || errorCode == EMPLOYEE_NOT_FOUND || errorCode == SERVICE_EXPIRED;
            // EmployeeLogOut tells a wrong PIN with Status OK (Logout.kt reads 2001/2005 there)
            status = statusError && !method.equals("GetLocationInfo2")
                    && !(method.equals("EmployeeLogOut") && errorCode != SERVICE_EXPIRED) ? "ERROR" : "OK";
            return this;
        }

        Call add(String name, Object value) {
            addData.add(name, value);
            return this;
        }

        /** The car named by carId (or valCarId), or null after answering 2007. */
        Car car() {
            long id = l("carId", l("valCarId", 0));
            Car car = loc.cars.get(id);
            if (car == null) {
                fail(TICKET_NOT_FOUND);
            }
            return car;
        }

        Employee employee() {
            return loc.employeeByPin(s("pin"));
        }

        long employeeId() {
            Employee e = employee();
            return e == null ? 0 : e.id;
        }

        String answer() {
            if (fault != null) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                        + "<faultcode>soap:Client</faultcode><faultstring>" + fault + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
            }
            Xml result = new Xml(method + "Result");
            result.children.addAll(before);
            result.add("Status", status);
            Xml data = new Xml("AddData");
            data.add("Status", code == OK ? "OK" : "ERROR");
            data.add("StatusCode", code);
            data.children.addAll(addData.children);
            result.add(data);
            Xml response = new Xml(method + "Response").attr("xmlns", "http://tempuri.org/").add(result);
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                    + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
            response.write(sb);
            return sb.append("</soap:Body></soap:Envelope>").toString();
        }
    }

    /** The answer envelope for a SOAP request body. */
    String handle(InputStream body) throws Exception {
        Element req = Xml.method(body);
        String method = req == null ? "Unknown" : Xml.localName(req);
        synchronized (store) {
            Location loc = store.location(Xml.text(req, "locationGuid"));
            Call c = new Call(method, req, loc);
            if (loc == null) {
                c.fail(LOCATION_NOT_FOUND);
            } else if (loc.expired) {
                c.fail(SERVICE_EXPIRED);
            } else {
                dispatch(c);
            }
            return c.answer();
        }
    }

    private void dispatch(Call c) {
        Location loc = c.loc;
        switch (c.method) {
            // ---- session, location, configuration ----
            case "GetLocationInfo2": locationInfo(c); break;
            case "EmployeeLogInWithData3": loginWithData(c); break;
            case "EmployeeLogIn": {
                Employee e = login(c);
                if (e != null) {
                    employeeLogIn(c.addData, e, false);
                }
                break;
            }
            case "EmployeeLogOut": {
                Employee e = c.employee();
                if (e == null) {
                    c.fail(WRONG_PIN);
                } else {
                    e.loggedArea = 0;
                    loc.employeesChanged = System.currentTimeMillis();
                }
                break;
            }
            case "SaveEmployeeLogin":
                for (Element item : Xml.items(Xml.child(c.req, "employeeLoginHistory"))) {
                    Employee e = loc.employees.get(Store.toLong(Xml.text(item, "EmployeeId"), 0));
                    if (e != null) {
                        boolean in = "1".equals(Xml.text(item, "ActionType"));
                        e.loggedArea = in ? Store.toLong(Xml.text(item, "AreaId"), 0) : 0;
                        loc.employeesChanged = System.currentTimeMillis();
                    }
                }
                break;
            case "GetConfiguration": configuration(c, c.addData); break;
            case "GetLocationConfig":
                c.add("CouponPaymentDefinitions", json(loc.login().get("CouponPaymentDefinitions")));
                c.add("PriceLists", json(priceLists(loc)));
                c.add("AreaWithOpenShiftList", openShifts(loc));
                break;
            case "GetLocationTermsAndConditions":
                c.add("ContentHtml", str(loc.json, "termsHtml", "<html><body></body></html>"));
                break;
            case "GetAndroidActions": {
                // the actions the office sent to the employee's device since the device last asked
                List<Xml> actions = new ArrayList<>();
                for (JsonObject a : loc.androidActions(c.s("pin"), Store.parseDate(c.s("timestamp")) + 1)) {
                    Xml item = new Xml("Item");
                    for (String k : new String[]{"ActionGuid", "DictAndroidActionType", "ActionStatus", "ObjectId", "Header", "Body"}) {
                        if (a.has(k)) {
                            item.add(k, a.get(k).getAsString());
                        }
                    }
                    actions.add(item);
                }
                c.add("Timestamp", Store.now()).add("AndroidActionList", Xml.list("x", actions));
                break;
            }
            case "MarkHotelChatAsRead":
                loc.hotelChatRead = Math.max(loc.hotelChatRead, Store.parseDate(c.s("readDateUtc")));
                break;
            case "GetSpecialEventInfo": c.addData.add(eventInfo(c, "EventInfo")); break;
            case "SaveScheduledEmployeesInArea":
                // each item carries the employee's whole schedule: it replaces what was kept
                for (Element item : Xml.items(Xml.child(c.req, "scheduledEmployees"))) {
                    long given = Store.toLong(Xml.text(item, "ScheduledEmployeeId"), 0);
                    String id = String.valueOf(given > 0 ? given : store.newId());
                    loc.schedule.removeIf(r -> r.get("SpecialEventEmployeeId").equals(id));
                    if ("1".equals(Xml.text(item, "IsDeleted"))) {
                        continue;
                    }
                    for (Element time : Xml.items(Xml.child(item, "ScheduleList"))) {
                        if ("1".equals(Xml.text(time, "IsDeleted"))) {
                            continue;
                        }
                        long timeId = Store.toLong(Xml.text(time, "Id"), 0);
                        Map<String, String> r = new HashMap<>();
                        r.put("area", String.valueOf(c.l("areaId", 0)));
                        r.put("SpecialEventEmployeeId", id);
                        r.put("EmployeeId", Xml.text(item, "EmployeeId"));
                        r.put("EmployeeRole", Xml.text(item, "EmployeeRoleId"));
                        r.put("SpecialEventEmployeeTimeId", String.valueOf(timeId > 0 ? timeId : store.newId()));
                        r.put("StartDate", Xml.text(time, "StartDate"));
                        r.put("EndDate", Xml.text(time, "EndDate"));
                        loc.schedule.add(r);
                    }
                }
                break;
            case "SaveAreaMessages":
                for (Element e : Xml.items(Xml.child(c.req, "areaMessages"))) {
                    loc.areaMessages.put(Xml.localName(e), e.getTextContent());
                }
                break;
            case "SaveAreaNote": loc.eventInfo.put("EventNote", nz(c.s("note"))); break;
            case "SaveEnableCarRequest": {
                loc.carRequestEnabled = "true".equalsIgnoreCase(c.s("isEnabled")) || "1".equals(c.s("isEnabled"));
                JsonObject conf = loc.json.getAsJsonObject("configuration");
                if (conf != null) {
                    // the option chosen (0 off, 1 on, 2 by request count) is the location's from now on
                    conf.addProperty("DictCarRequestOption", (int) c.l("isEnabled", 1));
                }
                loc.configurationChanged = System.currentTimeMillis();
                c.add("OffCarRequestCount", conf != null && conf.has("OffCarRequestCount") ? conf.get("OffCarRequestCount").getAsString() : null);
                c.add("OnCarRequestCount", conf != null && conf.has("OnCarRequestCount") ? conf.get("OnCarRequestCount").getAsString() : null);
                break;
            }
            case "SetHonkNotification": {
                // who is alerted (type) and for which spots: the location's from now on
                JsonObject conf = loc.json.getAsJsonObject("configuration");
                if (conf == null) {
                    conf = new JsonObject();
                    loc.json.add("configuration", conf);
                }
                conf.addProperty("DictHonkNotificationType", (int) c.l("dictHonkNotificationType", 0));
                conf.addProperty("HonkStartWith", nz(c.s("honkStartWith")));
                loc.configurationChanged = System.currentTimeMillis();
                break;
            }
            case "PrintTenant": {
                // the NFC programmer prints the label and reports back to the device (action PrintLabelOnNFCProgrammer)
                Element info = Xml.child(c.req, "tenantPrintInfo");
                JsonObject action = new JsonObject();
                action.addProperty("ActionGuid", info == null ? String.valueOf(store.newId()) : Xml.text(info, "ActionGuid"));
                action.addProperty("DictAndroidActionType", 1);
                boolean ready = loc.json.has("nfcProgrammerStatus") && loc.json.get("nfcProgrammerStatus").getAsInt() == 2;
                action.addProperty("ActionStatus", ready ? 1 : 2);
                action.addProperty("ObjectId", c.s("nfcTag"));
                action.addProperty("ForPin", c.s("pin"));
                loc.androidActions.add(action);
                loc.androidActionsSent = System.currentTimeMillis();
                break;
            }
            case "CheckNFCProgramerStatus":
                c.add("DictNFCProgrammerStatus", loc.json.has("nfcProgrammerStatus") ? loc.json.get("nfcProgrammerStatus").getAsInt() : 0);
                break;
            case "GetAddServices":
                c.add("AddServicesList", json(block(loc, "AddServices", "AddServicesList")));
                break;
            case "GetAddFields": c.add("FieldsList", json(block(loc, "AddFields", "FieldsList"))); break;
            case "GetCompanyList": c.add("CompanyList", json(block(loc, "CompanyList", "CompanyList"))); break;
            case "GetPriceList": c.add("PriceLists", json(priceLists(loc))); break;

            // ---- employees, shifts, statistics ----
            case "GetEmployee": c.add("EmployeeList", employeeList(loc, false)); break;
            case "ClockOutAllLoggedEmployee": {
                long area = c.l("areaId", 0);
                for (Employee e : loc.employees.values()) {
                    if (e.loggedArea == area) {
                        e.loggedArea = 0;
                    }
                }
                loc.employeesChanged = System.currentTimeMillis();
                break;
            }
            case "AddShiftNotes": setNotes(loc.openShift(c.l("areaId", 0)), c.s("notes")); break;
            case "CloseShift": {
                // closed now, or at createNewShiftDate (location time, here UTC), where the next shift starts
                Shift s = loc.openShift(c.l("areaId", 0));
                setNotes(s, c.s("notes"));
                s.depositNumber = nz(c.s("depositNumber"));
                s.endEmployeeId = c.employeeId();
                long at = Store.parseDate(c.s("createNewShiftDate"));
                s.end = at > 0 ? at : System.currentTimeMillis();
                s.noneAfter = "0".equals(c.s("createNewShift"));
                if (!s.noneAfter) {
                    loc.openShift(s.areaId).start = s.end;
                }
                break;
            }
            case "GetLastShifts2": lastShifts(c); break;
            case "GetShiftReport": shiftReport(c); break;
            case "GetCarStatistic": statistic(c); break;
            case "GetEmployeeStatsFromCheckin": employeeStats(c); break;
            case "GetLocationReservationList": c.add("ReservationList", json(loc.json.get("reservations"))); break;

            // ---- cars, tickets, queue ----
            case "CarRegistration2": registration(c); break;
            case "AddCarToQueue": {
                Car car = new Car(store.newId());
                car.set("ticket", nz(c.s("tag")));
                car.set("status", "64");
                car.set("queueId", car.id);
                car.set("queueStatus", 1);
                car.set("areaId", c.l("areaId", 0));
                car.set("dateIn", Store.now());
                car.set("guid", System.currentTimeMillis());
                loc.cars.put(car.id, car);
                c.add("CarQueueId", car.id);
                break;
            }
            case "DeleteCarsFromQueue":
                for (Element id : Xml.items(Xml.child(c.req, "carQueueIds"))) {
                    Car car = loc.cars.get(Store.toLong(id.getTextContent(), 0));
                    if (car != null) {
                        car.set("status", "1");
                        car.set("queueStatus", 0);
                        car.set("dateOut", Store.now());
                    }
                }
                break;
            case "CarRequest": {
                Car car = c.car();
                if (car != null) {
                    car.set("status", "16");
                    car.set("dateRequest", Store.now());
                    car.set("ready", "0");
                }
                break;
            }
            case "CarReady": {
                Car car = c.car();
                if (car != null) {
                    car.set("ready", "1");
                }
                break;
            }
            case "CarRepark3":
            case "TransferWithCarRepark": {
                Car car = c.car();
                if (car != null) {
                    long area = c.l("transferingAreaId", c.l("areaId", 0));
                    if (area > 0 && area != Store.toLong(car.rec.get("areaId"), 0)) {
                        car.set("sourceAreaId", car.rec.get("areaId"));
                        car.set("areaId", area);
                    }
                    car.set("status", "2");
                    car.set("ready", "0");
                    car.set("dateRequest", "");
                    long emp = c.l("employeeId", 0);
                    car.set("assignedEmployeeId", emp > 0 ? String.valueOf(emp) : "-1");
                }
                break;
            }
            case "SendReparkWarningMsg":
            case "CallCarEvent":
            case "MarkCarAsWillComeBack":
            case "CustomerHere": {
                Car car = c.car();
                if (car != null && c.method.equals("MarkCarAsWillComeBack")) {
                    car.set("status", "32");
                    car.set("wcbCount", Store.toInt(car.rec.get("wcbCount")) + 1);
                } else if (car != null && c.method.equals("CustomerHere")) {
                    car.set("important", c.l("status", 0) == 1 ? "1" : "0");
                } else if (car != null && c.method.equals("SendReparkWarningMsg")) {
                    // the customer is texted the location's re-park warning
                    carMessage(c, car, str(loc.json.getAsJsonObject("locationInfo"), "ReparkWarningMsg", ""));
                }
                break;
            }
            case "AssignEmployee": {
                Car car = c.car();
                if (car != null) {
                    long emp = c.l("employeeId", -1);
                    car.set("assignedEmployeeId", emp > 0 ? String.valueOf(emp) : "-1");
                }
                break;
            }
            case "AssignBaggageEmployee": {
                Car car = c.car();
                if (car != null) {
                    car.set("assignedBaggageEmployeeId", c.l("employeeId", -1));
                }
                break;
            }
            case "AssignKeysToCar": {
                Car car = c.car();
                if (car != null) {
                    car.set("keysIn", "1");
                }
                break;
            }
            case "CarReturn":
            case "CheckOutWithData": {
                Car car = c.car();
                if (car != null) {
                    for (Element p : Xml.items(Xml.child(c.req, "paymentList"))) {
                        addPayment(c, car, p, false);
                    }
                    if (c.s("emailForReceipt") != null) {
                        car.set("email", c.s("emailForReceipt"));
                    }
                    checkOut(car);
                }
                break;
            }
            case "CarsReturnAsCarStatusReport":
                for (Element id : Xml.items(Xml.child(c.req, "valCarIds"))) {
                    Car car = loc.cars.get(Store.toLong(id.getTextContent(), 0));
                    if (car != null) {
                        checkOut(car);
                    }
                }
                break;
            case "TransferTickets": {
                Car car = c.car();
                if (car != null) {
                    car.set("sourceAreaId", car.rec.get("areaId"));
                    car.set("areaId", c.l("transferingAreaId", 0));
                    if (!nz(c.s("message")).isEmpty()) {
                        carMessage(c, car, c.s("message")); // the customer is told where the car went
                    }
                }
                break;
            }
            case "TransferTickets2": {
                List<String> areas = new ArrayList<>();
                for (Element id : Xml.items(Xml.child(c.req, "areasId"))) {
                    areas.add(id.getTextContent().trim());
                }
                for (Car car : loc.cars.values()) {
                    if (areas.contains(car.rec.get("areaId")) && !car.status().equals("1")) {
                        car.set("sourceAreaId", car.rec.get("areaId"));
                        car.set("areaId", c.l("transferingAreaId", 0));
                    }
                }
                break;
            }
            case "SaveCarFields": {
                Car car = c.car();
                if (car != null) {
                    for (Element f : Xml.items(Xml.child(c.req, "carFields"))) {
                        setField(car, Xml.text(f, "Key"), Xml.text(f, "Value"));
                    }
                }
                break;
            }
            case "SaveCarNonFunctionalFieldsV2": {
                List<Xml> results = new ArrayList<>();
                for (Element f : Xml.items(Xml.child(c.req, "carsFields"))) {
                    long id = Store.toLong(Xml.text(f, "VALCarId"), 0);
                    Car car = loc.cars.get(id);
                    if (car != null) {
                        setField(car, "customerFirstName", Xml.text(f, "FirstName"));
                        setField(car, "customerName", Xml.text(f, "LastName"));
                        setField(car, "room", Xml.text(f, "RoomNumber"));
                        setField(car, "hotelCheckout", Xml.text(f, "CheckoutTimeUTC"));
                    }
                    results.add(new Xml("Item").add("StatusCode", car == null ? TICKET_NOT_FOUND : OK).add("CarId", id));
                }
                c.add("Result", Xml.list("Result", results));
                break;
            }
            case "GetCarMessages": {
                Car car = c.car();
                if (car != null) {
                    List<Xml> items = new ArrayList<>();
                    for (Map<String, String> m : car.messages) {
                        items.add(new Xml("Item").add("Message", "1".equals(m.get("dismissed")) ? "" : m.get("Message"))
                                .add("Employee", m.get("Employee")).add("MessageType", m.get("MessageType"))
                                .add("MessageDate", m.get("MessageDate")));
                    }
                    c.add("Messages", Xml.list("Messages", items));
                }
                break;
            }
            case "DismissCarMessage": {
                Car car = c.car();
                if (car != null) {
                    for (Map<String, String> m : car.messages) {
                        m.put("dismissed", "1");
                    }
                }
                break;
            }
            case "SendDirectSms": {
                String group = nz(c.s("methodType"));
                if (c.l("carId", 0) <= 0 && !group.equals("ResponseToClient")) {
                    // a page to a group of the area's cars: parked, requested, paid, or returned in the last 24 h
                    for (Car car : loc.cars.values()) {
                        String st = car.status();
                        boolean member = group.equals("CurrentlyParked") ? st.equals("2")
                                : group.equals("CurrentlyRequested") ? st.equals("16")
                                : group.equals("CurrentlyPaid") ? "1".equals(car.rec.get("paid")) && !st.equals("1") && !st.equals("32")
                                : group.equals("RecentryReturned24") && st.equals("1")
                                        && System.currentTimeMillis() - Store.parseDate(car.rec.get("dateOut")) < 86_400_000L;
                        if (member && Store.toLong(car.rec.get("areaId"), 0) == c.l("areaId", 0)) {
                            carMessage(c, car, nz(c.s("message")));
                        }
                    }
                    break;
                }
                Car car = c.car();
                if (car != null) {
                    carMessage(c, car, nz(c.s("message")));
                }
                break;
            }
            case "SendDirectSmsForCars":
                for (Element id : Xml.items(Xml.child(c.req, "carIds"))) {
                    Car car = loc.cars.get(Store.toLong(id.getTextContent(), 0));
                    if (car != null) {
                        carMessage(c, car, nz(c.s("message")));
                    }
                }
                break;
            case "SendCarReceipt": {
                Car car = c.car();
                if (car != null) {
                    car.set("email", nz(c.s("email")));
                }
                break;
            }
            case "GetVipCarRequests": {
                // the VIP cars the server requested by itself: the data file's, minutesAgo before now
                List<Xml> items = new ArrayList<>();
                if (loc.json.has("vipCarRequests")) {
                    SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    for (JsonElement e : loc.json.getAsJsonArray("vipCarRequests")) {
                        JsonObject r = e.getAsJsonObject();
                        items.add(new Xml("Item").add("CarId", str(r, "CarId", "0")).add("TicketNo", str(r, "TicketNo", ""))
                                .add("RequestDate", f.format(new java.util.Date(System.currentTimeMillis() - r.get("minutesAgo").getAsLong() * 60000)))
                                .add("Description", str(r, "Description", "")).add("VTagNumber", str(r, "VTagNumber", "")));
                    }
                }
                c.add("CarRequestList", Xml.list("x", items));
                break;
            }

            // ---- damages and photos ----
            case "AddCarDamages": addDamages(c); break;
            case "GetCarDamageDesc": {
                Car car = c.car();
                if (car != null) {
                    List<Xml> items = new ArrayList<>();
                    for (Map<String, String> d : car.damages) {
                        items.add(damage(d));
                    }
                    c.add("CarDamageDesc", Xml.list("x", items));
                    c.add("CarDamageHistory", new Xml("x"));
                    c.add("PhotoHistoryList", new Xml("x"));
                }
                break;
            }
            case "RemoveImageFromCarDamage":
                for (Car car : loc.cars.values()) {
                    for (Map<String, String> d : car.damages) {
                        if (d.get("Id").equals(c.s("carDamageId"))) {
                            List<String> photos = new ArrayList<>(Arrays.asList(d.get("photos").split(",")));
                            photos.remove(c.s("fileId"));
                            d.put("photos", String.join(",", photos));
                        }
                    }
                }
                break;

            // ---- payments ----
            case "GetCarPayment": {
                Car car = c.car();
                if (car != null) {
                    c.add("CarPaymentList", payments(car));
                }
                break;
            }
            case "GetPaymentForCars": {
                List<Xml> items = new ArrayList<>();
                for (String id : nz(c.s("carsId")).split(",")) {
                    Car car = loc.cars.get(Store.toLong(id, 0));
                    items.add(new Xml("Item").add("CarPaymentList", car == null ? new Xml("x") : payments(car)));
                }
                c.add("PaymentCarList", Xml.list("x", items));
                break;
            }
            case "GetCarChargeAmount": {
                Car car = c.car();
                c.add("ChargeAmount", car == null ? 0 : Math.max(0, charge(loc, car) - car.paid()));
                break;
            }
            case "MarkCarAsPaid": {
                Car car = c.car();
                if (car != null) {
                    Map<String, String> p = payment(c, car, 1, 0, Store.toInt(c.s("realChargedAmount")), 0, 0);
                    car.payments.add(p);
                    car.set("paid", "1");
                    car.set("updatePayment", "1");
                }
                break;
            }
            case "MarkCarAsPaidWithPayment": {
                Car car = c.car();
                if (car != null) {
                    Map<String, String> p = addPayment(c, car, c.req, false);
                    c.add("PaymentId", p.get("CarPaymentId"));
                    c.add("CarPaymentId", p.get("CarPaymentId"));
                }
                break;
            }
            case "ReverseCarPaymentTransaction": {
                Car car = c.car();
                if (c.employee() == null) {
                    c.fail(WRONG_PIN); // a reversal is made by an employee of the location
                } else if (car != null) {
                    reverse(car, c.s("carPaymentId"));
                }
                break;
            }
            case "ReversePaymentTransactions": {
                for (Element r : Xml.items(Xml.child(c.req, "reversedTransactions"))) {
                    Car car = loc.cars.get(Store.toLong(Xml.text(r, "CarId"), 0));
                    if (car != null) {
                        reverse(car, Xml.text(r, "CarPaymentId"));
                    }
                }
                for (Element p : Xml.items(Xml.child(c.req, "paymentsToAdd"))) {
                    Car car = loc.cars.get(Store.toLong(Xml.text(p, "CarId"), c.l("carId", 0)));
                    if (car != null) {
                        addPayment(c, car, p, false);
                    }
                }
                c.add("Info", "");
                break;
            }
            case "MakeCreditCardTransaction":
            case "MakeCreditCardTransactionPreAuth":
            case "MakeAuthorizeSwipeTransaction": {
                Car car = c.car();
                if (car != null) {
                    if (!StubServer.cardTransactionsApproved()) {
                        c.fail(TRANSACTION_REJECTED);
                        break;
                    }
                    Element p = Xml.child(c.req, "payment");
                    Map<String, String> pay = addPayment(c, car, p == null ? c.req : p,
                            c.method.equals("MakeCreditCardTransactionPreAuth"));
                    String number = nz(Xml.text(Xml.child(c.req, "creditCard"), "CreditCardNumber"));
                    pay.put("CardNo", number.length() > 4 ? number.substring(number.length() - 4) : number);
                    pay.put("CardAuthCode", "STAND-IN");
                    c.add("CarPaymentId", pay.get("CarPaymentId"));
                }
                break;
            }
            case "CommitCreditCardTransactionPreAuth": {
                if (!StubServer.cardTransactionsApproved()) {
                    c.fail(TRANSACTION_REJECTED);
                    break;
                }
                for (Car car : loc.cars.values()) {
                    for (Map<String, String> p : car.payments) {
                        if (p.get("CarPaymentId").equals(c.s("carPaymentId"))) {
                            p.put("Amount", String.valueOf(Store.toInt(c.s("amount"))));
                            p.put("Tip", String.valueOf(Store.toInt(c.s("tip"))));
                            p.put("IsPreAuth", "0");
                            car.set("updatePayment", "1");
                        }
                    }
                }
                break;
            }
            case "AutoPayStatus":
                if (loc.autoPayLockUntil > System.currentTimeMillis()) {
                    c.add("LockUntilDate", Store.date(loc.autoPayLockUntil)).add("LockDate", Store.date(loc.autoPayLockDate))
                            .add("EmployeeName", loc.autoPayLockedBy);
                }
                break;
            case "SuppressAutoPay": {
                // suppressed for a day, or lifted
                Employee e = loc.employees.get(c.l("employeeId", 0));
                boolean on = "1".equals(c.s("active"));
                loc.autoPayLockDate = System.currentTimeMillis();
                loc.autoPayLockUntil = on ? loc.autoPayLockDate + 24 * 3600_000L : 0;
                loc.autoPayLockedBy = on && e != null ? e.name : null;
                break;
            }
            case "PostNowAutoPay": {
                // the area's overnight guests' parking is posted to their rooms now, unless suppressed
                if (loc.autoPayLockUntil > System.currentTimeMillis()) {
                    c.fail(DISABLED_OPERA_CHARGING);
                    break;
                }
                for (Car car : overnightCars(loc, c.l("areaId", 0))) {
                    int due = charge(loc, car) - car.paid();
                    if (due > 0 && !nz(car.rec.get("room")).isEmpty()) {
                        Map<String, String> p = payment(c, car, 16, 0, due, 0, 0);
                        p.put("_employee", String.valueOf(c.l("employeeId", 0)));
                        car.payments.add(p);
                        car.set("paid", "1");
                        car.set("updatePayment", "1");
                    }
                }
                break;
            }
            case "SendOvernightReport": {
                // the report of the area's overnight cars is e-mailed: kept as sent
                List<String> emails = new ArrayList<>();
                for (Element e : Xml.items(Xml.child(c.req, "emails"))) {
                    emails.add(e.getTextContent().trim());
                }
                List<String> tickets = new ArrayList<>();
                for (Car car : overnightCars(loc, c.l("areaId", 0))) {
                    tickets.add(car.rec.get("ticket"));
                }
                loc.overnightReports.add(String.join(",", emails) + "|" + String.join(",", tickets) + "|" + Store.now());
                break;
            }
            case "CheckIntegrationGuest": {
                // the hotel's guests (data file "guests"): a room and its guest's last name
                JsonObject guest = null;
                for (JsonElement g : loc.json.has("guests") ? loc.json.getAsJsonArray("guests") : new com.google.gson.JsonArray()) {
                    if (str(g.getAsJsonObject(), "RoomNumber", "").equals(nz(c.s("roomNumber")).trim())
                            && str(g.getAsJsonObject(), "LastName", "").equalsIgnoreCase(nz(c.s("guestLastName")).trim())) {
                        guest = g.getAsJsonObject();
                    }
                }
                if (guest == null) {
                    c.fail(OPERA_GUEST_NOT_FOUND);
                } else {
                    c.add("RoomNumber", str(guest, "RoomNumber", "")).add("ReservationNumber", str(guest, "ReservationNumber", ""))
                            .add("LastName", str(guest, "LastName", ""));
                }
                break;
            }

            // ---- VIP, tenants, NFC, TEZ cards ----
            case "GetVipCar": {
                JsonObject vip = loc.vipCards.get(c.l("nfcTag", 0));
                if (vip == null) {
                    c.fail(CAR_NOT_FOUND);
                } else {
                    Xml car = new Xml("Car").add("MessageList", json(vip.get("Messages")))
                            .add("Plate", str(vip, "Plate", "")).add("Id", str(vip, "Id", "0"))
                            .add("AssignedPricingId", "").add("LastContact", Store.now())
                            .add("Values", json(vip.get("Values"))).add("AssignedVips", json(vip.get("Vips")));
                    c.addData.add(car);
                    c.add("CarDamageDesc", new Xml("x")).add("CarDamageHistory", new Xml("x"));
                }
                break;
            }
            case "SaveVipObject":
            case "SaveTenant": {
                Element car = Xml.child(c.req, "car");
                long tag = Store.toLong(Xml.text(car, "NFCTag"), 0);
                if (tag > 0) {
                    JsonObject vip = loc.vipCards.containsKey(tag) ? loc.vipCards.get(tag) : new JsonObject();
                    long id = Store.toLong(Xml.text(car, "Id"), Store.toLong(str(vip, "Id", null), 0));
                    vip.addProperty("Id", id > 0 ? id : store.newId());
                    vip.addProperty("Plate", nz(Xml.text(car, "Plate")));
                    saveVips(vip, car, Xml.child(c.req, "vips"));
                    Element tenant = Xml.child(c.req, "tenant");
                    if (tenant != null) {
                        vip.addProperty("VTag", nz(Xml.text(tenant, "vTagNumber")));
                        vip.addProperty("UnitNumber", nz(Xml.text(tenant, "UnitNumber")));
                        vip.addProperty("DedicatedSpot", nz(Xml.text(tenant, "DedicatedSpot")));
                        vip.add("Tenant", tenant(tenant));
                    }
                    loc.vipCards.put(tag, vip);
                    loc.vipModified = System.currentTimeMillis();
                }
                break;
            }
            case "DismissVipMessage":
                for (Element id : Xml.items(Xml.child(c.req, "messageIds"))) {
                    for (JsonObject vip : loc.vipCards.values()) {
                        JsonArray messages = vip.has("Messages") ? vip.getAsJsonArray("Messages") : new JsonArray();
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            if (id.getTextContent().trim().equals(str(messages.get(i).getAsJsonObject(), "Id", null))) {
                                messages.remove(i);
                            }
                        }
                    }
                }
                break;
            case "GetTenantList": {
                List<Xml> items = new ArrayList<>();
                for (Map.Entry<Long, JsonObject> e : loc.vipCards.entrySet()) {
                    if (e.getValue().has("VTag")) {
                        items.add(new Xml("Item").add("NFCTag", e.getKey()).add("VTag", str(e.getValue(), "VTag", ""))
                                .add("DedicatedSpot", str(e.getValue(), "DedicatedSpot", ""))
                                .add("UnitNumber", str(e.getValue(), "UnitNumber", "")));
                    }
                }
                c.add("TenantList", Xml.list("x", items));
                break;
            }
            case "GetVipParkerCode": {
                // the code of the resident of that unit with that phone (one code per VIP car, made when first asked)
                JsonObject resident = null;
                String phone = nz(c.s("phoneNo")).replaceAll("[^0-9]", "");
                for (JsonObject vip : loc.vipCards.values()) {
                    boolean phoneMatches = false;
                    for (JsonElement v : vip.has("Vips") ? vip.getAsJsonArray("Vips") : new JsonArray()) {
                        phoneMatches |= !phone.isEmpty() && phone.equals(str(v.getAsJsonObject(), "Phone", "").replaceAll("[^0-9]", ""));
                    }
                    if (phoneMatches && str(vip, "UnitNumber", "").equalsIgnoreCase(nz(c.s("unitNumber")).trim())) {
                        resident = vip;
                    }
                }
                if (resident == null) {
                    c.fail(VIP_NOT_FOUND);
                    break;
                }
                if (!resident.has("ParkerCode")) {
                    resident.addProperty("ParkerCode", String.valueOf(100000 + store.newId() % 900000));
                }
                c.add("VipParkerCode", str(resident, "ParkerCode", ""));
                break;
            }
            case "GetVirtualNFCTag": c.add("VirtualNFCTag", 100000000L + store.newId()); break;
            case "GetTezCardCodeInventory": {
                List<Xml> items = new ArrayList<>();
                for (String code : loc.tezCards) {
                    items.add(new Xml("Item").add("TezCardCode", code).add("LastAreaId", c.l("areaId", 0)).add("CurrentCarId", null));
                }
                c.add("TezCardCodeList", Xml.list("x", items));
                break;
            }
            case "GetTezCardLost": c.add("TezCardCodeLostList", new Xml("x")); break;
            case "SaveTezCardCodeInLocation":
                for (Element code : Xml.items(Xml.child(c.req, "tezCardCodeList"))) {
                    if (!loc.tezCards.contains(code.getTextContent().trim())) {
                        loc.tezCards.add(code.getTextContent().trim());
                    }
                }
                loc.tezCardsChanged = System.currentTimeMillis();
                break;
            case "SendTezCardCodeAlert":
                // a TEZ card used where it should not be: the office is alerted (kept)
                loc.tezCardAlerts.add(c.l("areaId", 0) + "|" + nz(c.s("tezCardCode")) + "|" + c.employeeId() + "|" + Store.now());
                break;

            // ---- hotel chat ----
            case "SendHotelChatMessage": {
                Map<String, String> m = new HashMap<>();
                m.put("Id", String.valueOf(store.newId()));
                m.put("Message", nz(c.s("message")));
                m.put("IsValetMessage", "true");
                m.put("MessageDate", chatDate(System.currentTimeMillis()));
                loc.chat.add(m);
                c.add("MessageId", m.get("Id")).add("MessageDate", m.get("MessageDate"));
                break;
            }
            case "GetHotelChatMessages":
            case "GetHotelChatHistory": {
                long after = Store.parseDate(c.s("dateTime"));
                long oldest = c.l("oldestMessageId", 0);
                List<Xml> items = new ArrayList<>();
                for (Map<String, String> m : loc.chat) {
                    boolean take = c.method.equals("GetHotelChatMessages")
                            ? Store.parseDate(m.get("MessageDate")) > after
                            : oldest <= 0 || Long.parseLong(m.get("Id")) < oldest;
                    if (take) {
                        Xml item = new Xml("Item");
                        for (String k : new String[]{"Id", "Message", "IsValetMessage", "MessageDate"}) {
                            item.add(k, m.get(k));
                        }
                        items.add(item);
                    }
                }
                c.add("Messages", Xml.list("x", items));
                break;
            }

            // a method with no handler: a SOAP Fault
            default: c.fault = "Unknown method " + Xml.escape(c.method); break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Session

    private void locationInfo(Call c) {
        Location loc = c.loc;
        c.add("Id", loc.id).add("Name", loc.name);
        if (loc.json.has("pinLength")) {
            c.add("PinLength", loc.json.get("pinLength").getAsString());
        }
        Xml areas = new Xml("AreaList");
        List<Xml> items = new ArrayList<>();
        for (JsonObject a : loc.areas.values()) {
            items.add(Xml.fromJson("Item", a));
        }
        areas.add(Xml.list("AreaList", items));
        c.addData.add(areas);
        List<Xml> employees = new ArrayList<>();
        for (Employee e : loc.employees.values()) {
            Xml item = new Xml("Item").add("Pin", e.pin).add("Roles", roles(loc, e));
            if (e.roles.contains(8)) {
                // a bellman works in every area of the location
                List<Xml> bellmanAreas = new ArrayList<>();
                for (Long areaId : loc.areas.keySet()) {
                    bellmanAreas.add(new Xml("Item").add("Id", areaId));
                }
                item.add("BellmanAreasList", Xml.list("x", bellmanAreas));
            }
            employees.add(item);
        }
        c.add("EmployeeWithRoles", Xml.list("x", employees));
        c.add("LastVipCarModification", Store.date(loc.vipModified));
        c.add("LastTermsAndConditionsModificationDateUTC", str(loc.json, "termsDate", Store.now()));
        c.add("IsVTagEnable", 0).add("EnableDedicatedSpot", 0).add("ReservationEnabled", str(loc.json, "reservationEnabled", "0"));
        c.add("IsSpeedcheckEnabled", str(loc.json, "speedcheckEnabled", "0")).add("IsAdvancedLogsEnabled", 0);
        if (loc.json.has("creditCardSettings")) {
            c.addData.add(Xml.fromJson("CreditCardSettings", loc.json.get("creditCardSettings")));
        }
        // a newer build is offered to an app older than it: its URL and the MD5 of what that URL serves
        JsonObject app = loc.json.has("currentApp") ? loc.json.getAsJsonObject("currentApp") : null;
        if (app != null && c.l("versionCode", 0) < app.get("versionCode").getAsLong()) {
            String url = app.get("url").getAsString();
            c.add("CurrentAppVersion", app.get("versionName").getAsString()).add("CurrentAppUrl", url)
                    .add("CurrentAppCheckSum", app.has("checkSum") ? app.get("checkSum").getAsString()
                            : Store.md5(Store.apk(url.substring(url.lastIndexOf('/') + 1))));
        }
    }

    private Xml roles(Location loc, Employee e) {
        List<Xml> roles = new ArrayList<>();
        for (int r : e.roles) {
            roles.add(new Xml("Item").add("RoleId", r).add("RoleName", loc.roleName(r)));
        }
        return Xml.list("Roles", roles);
    }

    /** Checks the PIN and logs the employee in to the area; null after answering 2001. */
    private Employee login(Call c) {
        Employee e = c.employee();
        if (e == null) {
            c.fail(WRONG_PIN);
            return null;
        }
        e.loggedArea = c.l("areaId", 0);
        for (Shift s : c.loc.shifts) {
            s.noneAfter &= s.areaId != e.loggedArea; // a login opens the area's next shift
        }
        e.clockIn = System.currentTimeMillis();
        e.token = UUID.randomUUID().toString();
        c.loc.employeesChanged = System.currentTimeMillis();
        return e;
    }

    private void employeeLogIn(Xml parent, Employee e, boolean withStatusCode) {
        if (withStatusCode) {
            parent.add("StatusCode", OK);
        }
        parent.add("Id", e.id).add("Token", e.token).add("IsCashier", e.roles.contains(3) ? "true" : "false")
                .add("ShowMarkAsPaid", str(e.json, "ShowMarkAsPaid", "true")).add("EnableHonk", str(e.json, "EnableHonk", "false"))
                .add("EnableReHonk", str(e.json, "EnableReHonk", "false")).add("EnableVibration", str(e.json, "EnableVibration", "false"))
                .add("EnableCarRequest", str(e.json, "EnableCarRequest", "true")).add("ReHonkInterval", str(e.json, "ReHonkInterval", "0"));
    }

    private void loginWithData(Call c) {
        Location loc = c.loc;
        Employee e = login(c);
        if (e == null) {
            return;
        }
        Xml emp = new Xml("EmployeeLogIn");
        employeeLogIn(emp, e, true);
        c.addData.add(emp);

        Xml info = new Xml("LocationInfo").add("StatusCode", OK).add("Id", loc.id).add("Name", loc.name);
        if (loc.json.has("locationInfo")) {
            info.children.addAll(Xml.fromJson("x", loc.json.get("locationInfo")).children);
        }
        c.addData.add(info);
        c.add("AreaWithOpenShiftList", openShifts(loc));
        c.add("EmployeeList", new Xml("x").add("StatusCode", OK).add("EmployeeList", employeeList(loc, true)));
        Xml conf = new Xml("Configuration");
        configuration(c, conf);
        c.addData.add(conf);
        if (c.loc.json.has("eventInfo")) {
            c.addData.add(eventInfo(c, "SpecialEventInfo"));
        }
        for (Map.Entry<String, JsonElement> block : loc.login().entrySet()) {
            c.addData.add(Xml.fromJson(block.getKey(), block.getValue()));
        }
    }

    /** A special event's information, messages and the area's schedule. */
    private static Xml eventInfo(Call c, String name) {
        Xml info = new Xml(name);
        for (Map.Entry<String, String> e : c.loc.eventInfo.entrySet()) {
            info.add(e.getKey(), e.getValue());
        }
        // the event's messages, every one (empty until saved)
        Xml msg = new Xml("SpecialEventMsg");
        for (String k : new String[]{"WelcomeMsg", "CarResponseFreeMsg", "CarResponseAmountMsg", "ReparkWarningMsg",
                "ReparkMessage", "UnrecognizedCommand", "AdvertisementMsg", "SurveyMsg", "SurveyInvitationMsg"}) {
            msg.add(k, c.loc.areaMessages.getOrDefault(k, ""));
        }
        info.add(msg);
        List<Xml> rows = new ArrayList<>();
        for (Map<String, String> r : c.loc.schedule) {
            if (r.get("area").equals(String.valueOf(c.l("areaId", 0)))) {
                Xml row = new Xml("Item");
                for (String k : new String[]{"SpecialEventEmployeeId", "EmployeeId", "EmployeeRole",
                        "SpecialEventEmployeeTimeId", "StartDate", "EndDate"}) {
                    row.add(k, r.get(k));
                }
                rows.add(row);
            }
        }
        info.add(Xml.list("EmployeeScheduleList", rows));
        return info;
    }

    private void configuration(Call c, Xml parent) {
        parent.add("CurrentEnableCarRequest", c.loc.carRequestEnabled ? "1" : "0");
        JsonObject conf = c.loc.json.getAsJsonObject("configuration");
        if (conf != null) {
            parent.children.addAll(Xml.fromJson("x", conf).children);
        }
    }

    private Xml employeeList(Location loc, boolean forLogin) {
        List<Xml> items = new ArrayList<>();
        for (Employee e : loc.employees.values()) {
            int role = e.roles.isEmpty() ? 1 : e.roles.get(0);
            Xml item = new Xml("Item").attr("Id", e.id).attr("Name", e.name).attr("Pin", e.pin)
                    .attr("IsLoggedIn", e.loggedArea != 0 ? "1" : "0")
                    .add("OriginalRoleId", role).add("OriginalRoleName", loc.roleName(role));
            if (!forLogin && e.loggedArea != 0) {
                item.add("LoggedAreaId", e.loggedArea).add("LoggedLocationId", loc.id);
            }
            items.add(item);
        }
        return Xml.list("EmployeeList", items);
    }

    private Xml openShifts(Location loc) {
        List<Xml> items = new ArrayList<>();
        for (Long area : loc.areas.keySet()) {
            if (loc.openShift(area).end == 0) {
                items.add(new Xml("Item").add("Id", area));
            }
        }
        return Xml.list("x", items);
    }

    private static JsonElement block(Location loc, String name, String list) {
        JsonObject b = loc.login().getAsJsonObject(name);
        return b == null ? null : b.get(list);
    }

    private static JsonElement priceLists(Location loc) {
        return block(loc, "PriceList", "PriceLists");
    }

    /** A data-file list as an element (empty when the data file has none). */
    private static Xml json(JsonElement e) {
        return e == null || e.isJsonNull() ? new Xml("x") : Xml.fromJson("x", e);
    }

    /** A saved tenant in the form the v1/Mobile tenant answers give it (ModelTenant). */
    private static JsonObject tenant(Element t) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"Plate", "Company", "UnitNumber", "LandlinePhone", "DedicatedSpot", "CustomField", "TransponderId"}) {
            o.addProperty(k, nz(Xml.text(t, k)));
        }
        o.addProperty("AreaId", Store.toLong(Xml.text(t, "AreaId"), 0));
        o.addProperty("PricingId", Store.toLong(Xml.text(t, "pricingId"), 0));
        o.addProperty("MakeItemId", Store.toLong(Xml.text(t, "MakeItemId"), 0));
        o.addProperty("ColorItemId", Store.toLong(Xml.text(t, "ColorItemId"), 0));
        JsonArray drivers = new JsonArray();
        for (String n : new String[]{"First", "Second", "Third", "Fourth"}) {
            if (Xml.text(t, n + "DriverPhoneNo") != null) {
                JsonObject d = new JsonObject();
                d.addProperty("PhoneNo", Xml.text(t, n + "DriverPhoneNo"));
                d.addProperty("FirstName", nz(Xml.text(t, n + "DriverFirstName")));
                d.addProperty("LastName", nz(Xml.text(t, n + "DriverLastName")));
                drivers.add(d);
            }
        }
        o.add("Drivers", drivers);
        return o;
    }

    /** Keeps a VIP car's values and VIPs as SaveVipObject / SaveTenant send them (IsDeleted 1 removes one). */
    private void saveVips(JsonObject vip, Element car, Element vipList) {
        JsonArray values = new JsonArray();
        for (Element v : Xml.items(Xml.child(car, "Values"))) {
            JsonObject value = new JsonObject();
            value.addProperty("LocalizedDictId", Xml.text(v, "LocalizedDictId"));
            value.addProperty("LocalizedDictItemId", Xml.text(v, "LocalizedDictItemId"));
            values.add(value);
        }
        vip.add("Values", values);
        JsonArray vips = vip.has("Vips") ? vip.getAsJsonArray("Vips") : new JsonArray();
        for (Element v : Xml.items(vipList)) {
            String vipId = Xml.text(v, "VipId");
            for (int i = vips.size() - 1; i >= 0; i--) {
                if (vipId != null && vipId.equals(str(vips.get(i).getAsJsonObject(), "VipId", null))) {
                    vips.remove(i);
                }
            }
            if (!"1".equals(Xml.text(v, "IsDeleted"))) {
                JsonObject saved = new JsonObject();
                saved.addProperty("VipId", vipId != null ? vipId : String.valueOf(store.newId()));
                for (String k : new String[]{"AndroidGuid", "Phone", "Name", "FirstName"}) {
                    saved.addProperty(k, nz(Xml.text(v, k)));
                }
                vips.add(saved);
            }
        }
        vip.add("Vips", vips);
    }

    // ---------------------------------------------------------------------------------------
    // Shifts and statistics

    /** The app sends the shift's whole notes text (the notes it loaded, edited). */
    private static void setNotes(Shift s, String notes) {
        if (notes != null) {
            s.notes.setLength(0);
            s.notes.append(notes);
        }
    }

    private void lastShifts(Call c) {
        long area = c.l("areaId", 0);
        c.loc.openShift(area);
        List<Xml> items = new ArrayList<>();
        for (int i = c.loc.shifts.size() - 1; i >= 0; i--) {
            Shift s = c.loc.shifts.get(i);
            if (s.areaId != area) {
                continue;
            }
            Employee ender = c.loc.employees.get(s.endEmployeeId);
            Xml item = new Xml("Item").add("Id", s.id).add("StartTime", Store.date(s.start))
                    .add("EndTime", s.end == 0 ? null : Store.date(s.end)).add("EndShiftEmployeeId", s.endEmployeeId)
                    .add("DictShiftType", 0);
            if (ender != null) {
                item.add("EndShiftEmployeeName", ender.name);
            }
            items.add(item.add("Notes", s.notes.toString()));
        }
        c.add("LastShifts", Xml.list("x", items));
    }

    private void shiftReport(Call c) {
        Location loc = c.loc;
        Shift s = null;
        for (Shift x : loc.shifts) {
            if (x.id == c.l("valShiftId", -1)) {
                s = x;
            }
        }
        if (s == null) {
            s = loc.openShift(c.l("areaId", 0));
        }
        long end = s.end == 0 ? Long.MAX_VALUE : s.end;
        int in = 0, out = 0, remaining = 0, wcb = 0, cash = 0, card = 0, tip = 0;
        int starting = 0, transferredIn = 0, transferredOut = 0, damaged = 0, delivered = 0, comp = 0, validate = 0, gift = 0;
        long deliverySeconds = 0;
        for (Car car : loc.cars.values()) {
            boolean during = car.modified >= s.start && car.modified < end;
            if (Store.toLong(car.rec.get("sourceAreaId"), 0) == s.areaId && Store.toLong(car.rec.get("areaId"), 0) != s.areaId && during) {
                transferredOut++;
            }
            if (Store.toLong(car.rec.get("areaId"), 0) != s.areaId) {
                continue;
            }
            if (Store.toLong(car.rec.get("sourceAreaId"), 0) > 0 && during) {
                transferredIn++;
            }
            long dateOut = Store.parseDate(car.rec.get("dateOut"));
            if (car.checkIn < s.start && (!car.status().equals("1") || dateOut >= s.start)) {
                starting++;
            }
            if (car.checkIn >= s.start && car.checkIn < end) {
                in++;
                for (Map<String, String> d : car.damages) {
                    if (d.get("DeleteDate").isEmpty()) {
                        damaged++;
                        break;
                    }
                }
            }
            long requested = Store.parseDate(car.rec.get("dateRequest"));
            if (car.status().equals("1") && requested > 0 && dateOut >= requested && dateOut >= s.start && dateOut < end) {
                delivered++;
                deliverySeconds += (dateOut - requested) / 1000;
            }
            if (car.status().equals("1") && car.modified >= s.start && car.modified < end) {
                out++;
            } else if (!car.status().equals("1")) {
                remaining++;
            }
            if (car.status().equals("32")) {
                wcb++;
            }
            for (Map<String, String> p : car.payments) {
                // those made in the shift (dates are to the second)
                long paid = Store.parseDate(p.get("PaymentDate")) / 1000;
                if (paid < s.start / 1000 || paid >= end / 1000) {
                    continue;
                }
                // by the payment's definition: a validation (or coupon), a comp or a gift card by its kind
                JsonObject def = paymentDef(loc, Store.toLong(p.get("PaymentDefId"), 0), Store.toInt(p.get("PaymentType")));
                int amount = Store.toInt(p.get("Amount"));
                if (p.containsKey("CouponId") || def != null && "1".equals(str(def, "IsValidation", "0"))) {
                    validate += amount;
                } else if (def != null && "4".equals(str(def, "IconId", ""))) {
                    comp += amount;
                } else if (def != null && "5".equals(str(def, "IconId", ""))) {
                    gift += amount;
                } else if ("1".equals(p.get("PaymentType"))) {
                    cash += amount;
                } else {
                    card += amount;
                }
                tip += Store.toInt(p.get("Tip"));
            }
        }
        long avg = delivered == 0 ? 0 : deliverySeconds / delivered;
        c.addData.add(new Xml("ShiftInfo").add("Id", s.id).add("StartTime", Store.date(s.start))
                .add("EndTime", s.end == 0 ? null : Store.date(s.end)).add("EndShiftEmployeeId", s.endEmployeeId)
                .add("DictShiftType", 0).add("Notes", s.notes.toString()).add("DepositNumber", s.depositNumber));
        c.addData.add(new Xml("Counters").add("StartingCars", starting).add("CarsCheckedIn", in).add("CarsCheckedOut", out)
                .add("CarsTransferedIn", transferredIn).add("CarsTransferedOut", transferredOut).add("RemainingCars", remaining)
                .add("DamagedCars", damaged).add("WillComeBackCars", wcb).add("MaxCars", in)
                .add("AvgDeliveryTime", String.format(Locale.US, "%d:%02d", avg / 60, avg % 60))
                .add("StartTicketID", "-").add("EndTicketID", "-").add("MaxCarsTime", Store.date(s.start)));
        c.addData.add(new Xml("ShiftPayments").add("EmployeePaymentList", new Xml("x")).add("TotalCash", cash)
                .add("TotalCreditCard", card).add("TotalTip", tip).add("TotalComp", comp).add("TotalValidate", validate)
                .add("TotalGiftCard", gift));
        List<Xml> activity = new ArrayList<>();
        for (Employee e : loc.employees.values()) {
            if (e.clockIn > 0) {
                int role = e.roles.isEmpty() ? 1 : e.roles.get(0);
                activity.add(new Xml("Item").add("EmployeeId", e.id).add("Name", e.name).add("RoleId", role)
                        .add("RoleName", loc.roleName(role)).add("ClockIn", Store.date(e.clockIn)).add("ClockOut", null));
            }
        }
        c.add("EmployeeActivityList", Xml.list("x", activity));
    }

    private void statistic(Call c) {
        Location loc = c.loc;
        long area = c.l("areaId", 0);
        Shift s = loc.openShift(area);
        int requested = 0, checkIn = 0, checkOut = 0, parked = 0, revenue = 0;
        for (Car car : loc.cars.values()) {
            if (Store.toLong(car.rec.get("areaId"), 0) != area) {
                continue;
            }
            String st = car.status();
            if (st.equals("16")) {
                requested++;
            }
            if (!st.equals("1") && !st.equals("64")) {
                parked++;
            }
            if (car.checkIn >= s.start) {
                checkIn++;
            }
            if (st.equals("1") && car.modified >= s.start) {
                checkOut++;
            }
            revenue += car.paid();
        }
        String symbol = loc.json.has("locationInfo") && loc.json.getAsJsonObject("locationInfo").has("CurrencySymbol")
                ? loc.json.getAsJsonObject("locationInfo").get("CurrencySymbol").getAsString() : "$";
        c.before.add(new Xml("Statistic").add("PaperRation", "0").add("Requested", requested).add("CheckIn", checkIn)
                .add("CheckOut", checkOut).add("LateReturn", 0).add("Parked", parked)
                .add("Revenue", symbol + String.format(Locale.US, "%.2f", revenue / 100.0)));
        c.add("PaymentStatistics", new Xml("x"));
    }

    private void employeeStats(Call c) {
        Employee e = c.employee();
        if (e == null) {
            c.fail(EMPLOYEE_NOT_FOUND);
            return;
        }
        int cars = 0, cashCount = 0, cash = 0, cashTip = 0, ccCount = 0, cc = 0, ccTip = 0;
        for (Car car : c.loc.cars.values()) {
            boolean counted = false;
            for (Map<String, String> p : car.payments) {
                if (!String.valueOf(e.id).equals(p.get("_employee")) || Store.parseDate(p.get("PaymentDate")) < e.clockIn - 1000) {
                    continue;
                }
                counted = true;
                if ("1".equals(p.get("PaymentType"))) {
                    cashCount++;
                    cash += Store.toInt(p.get("Amount"));
                    cashTip += Store.toInt(p.get("Tip"));
                } else {
                    ccCount++;
                    cc += Store.toInt(p.get("Amount"));
                    ccTip += Store.toInt(p.get("Tip"));
                }
            }
            cars += counted ? 1 : 0;
        }
        c.add("CarsCollected", cars).add("CashCount", cashCount).add("CashAmount", cash).add("CashTip", cashTip)
                .add("CashTotalAmountExcTips", cash).add("CashTotalAmountIncTips", cash + cashTip)
                .add("CreditCardCount", ccCount).add("CreditCardAmount", cc).add("CreditCardTip", ccTip)
                .add("Revenue", cash + cc).add("TakeCCTipsFromCash", 0).add("ValidationCount", 0)
                .add("ValidationAmount", 0).add("TimeIn", Store.date(e.clockIn)).add("Validations", new Xml("x"));
    }

    // ---------------------------------------------------------------------------------------
    // Cars

    private void registration(Call c) {
        Location loc = c.loc;
        String ticket = nz(c.s("ticket"));
        long androidGuid = c.l("androidGuid", 0);
        Car car = loc.cars.get(c.l("valCarId", 0));
        if (car == null) {
            // "-10"/"-11": no ticket (a virtual or bag-only car), never taken
            Car same = ticket.equals("-10") || ticket.equals("-11") ? null : loc.carByTicket(ticket);
            if (same != null) {
                if (androidGuid == 0 || androidGuid != Store.toLong(same.rec.get("guid"), -1)) {
                    c.fail(TICKET_EXISTS);
                    return;
                }
                car = same;
            } else {
                car = new Car(store.newId());
                long diff = c.l("diffSecondsFromCheckIn", 0);
                car.checkIn = System.currentTimeMillis() - diff * 1000;
                car.set("status", "2");
                car.set("dateIn", Store.date(car.checkIn));
                car.set("guid", androidGuid);
                car.set("paid", "0");
                loc.cars.put(car.id, car);
            }
        }
        JsonElement lists = priceLists(loc);
        long priceList = c.l("priceListId", -1);
        if (priceList <= 0 && lists != null && lists.getAsJsonArray().size() > 0) {
            priceList = lists.getAsJsonArray().get(0).getAsJsonObject().get("@Id").getAsLong();
        }
        car.set("ticket", ticket);
        car.set("plate", nz(c.s("plate")));
        car.set("phone", nz(c.s("phoneNo")));
        car.set("spot", nz(c.s("spot")));
        car.set("pricingId", priceList);
        car.set("areaId", c.l("areaId", 0));
        long employee = c.l("employeeId", c.employeeId());
        car.set("employeeId", employee > 0 ? String.valueOf(employee) : "-1");
        String assigned = c.s("assignedEmployeeId");
        car.set("assignedEmployeeId", assigned == null || assigned.isEmpty() ? "-1" : assigned);
        car.set("customerName", nz(c.s("customerName")));
        car.set("virtual", "true".equals(c.s("isVirtual")) ? 1 : 0);
        Element nfc = Xml.child(c.req, "car");
        if (nfc != null) {
            car.set("nfcTag", nz(Xml.text(nfc, "NFCTag")));
        }
        if (c.s("tezCardCode") != null) {
            car.set("tezCode", c.s("tezCardCode"));
        }
        if (Xml.child(c.req, "addServices") != null) {
            car.services.clear();
            for (Element item : Xml.items(Xml.child(c.req, "addServices"))) {
                car.services.add(Xml.text(item, "ItemKey") + "_" + Xml.text(item, "ItemValue") + "_" + Xml.text(item, "ItemPrice"));
            }
        }
        if (Xml.child(c.req, "addFields") != null) {
            car.addFields.clear();
            for (Element item : Xml.items(Xml.child(c.req, "addFields"))) {
                car.addFields.add(item.getTextContent());
            }
        }
        for (Element p : Xml.items(Xml.child(c.req, "paymentList"))) {
            addPayment(c, car, p, false);
        }
        if (Xml.child(c.req, "baggage") != null) {
            car.bags.clear();
            for (Element b : Xml.items(Xml.child(c.req, "baggage"))) {
                long bagId = Store.toLong(Xml.text(b, "Id"), 0);
                car.bags.add(String.join("|", String.valueOf(bagId > 0 ? bagId : store.newId()), nz(Xml.text(b, "Tag")),
                        nz(Xml.text(b, "AndroidGuid")), nz(Xml.text(b, "ColorId")), nz(Xml.text(b, "TypeId")), nz(Xml.text(b, "SizeId")),
                        "", "", nz(Xml.text(b, "DeliveryPoint")), "true".equals(Xml.text(b, "IsRemoved")) ? "1" : "0"));
            }
        }
        // bags waiting for a bellman (PendingBagsQueue) leave the queue when checked in
        String bagQueueId = c.s("carBaggageQueueId");
        JsonArray pendingBags = loc.json.has("pendingBags") ? loc.json.getAsJsonArray("pendingBags") : new JsonArray();
        for (int i = pendingBags.size() - 1; i >= 0; i--) {
            if (bagQueueId != null && bagQueueId.equals(str(pendingBags.get(i).getAsJsonObject(), "Id", null))) {
                pendingBags.remove(i);
            }
        }
        c.add("CarId", car.id).add("AssignedPriceListId", priceList);
    }

    /** The area's cars still parked on an overnight price list. */
    private static List<Car> overnightCars(Location loc, long area) {
        List<Car> list = new ArrayList<>();
        JsonElement lists = priceLists(loc);
        for (Car car : loc.cars.values()) {
            for (JsonElement p : lists == null ? new JsonArray() : lists.getAsJsonArray()) {
                if (p.getAsJsonObject().get("@Id").getAsString().equals(car.rec.get("pricingId"))
                        && "1".equals(str(p.getAsJsonObject(), "@IsOvernightPricing", "0"))
                        && Store.toLong(car.rec.get("areaId"), 0) == area && !car.status().equals("1")) {
                    list.add(car);
                }
            }
        }
        return list;
    }

    private static void checkOut(Car car) {
        car.set("status", "1");
        car.set("queueStatus", 0);
        car.set("dateOut", Store.now());
        car.set("paid", "1");
    }

    private static void setField(Car car, String key, String value) {
        if (key == null || value == null) {
            return;
        }
        switch (key) {
            case "keyTagTapped": car.set("keysIn", value); break;
            case "hotelGuestName": car.set("guestName", value); break;
            case "roomNumber": car.set("room", value); break;
            default: car.set(key, value);
        }
    }

    private static void carMessage(Call c, Car car, String text) {
        Map<String, String> m = new HashMap<>();
        m.put("Message", text);
        Employee e = c.employee();
        m.put("Employee", e == null ? "" : e.name);
        m.put("MessageType", "2");
        m.put("MessageDate", Store.now());
        car.messages.add(m);
    }

    private void addDamages(Call c) {
        Car car = c.car();
        if (car == null) {
            return;
        }
        SimpleDateFormat f = new SimpleDateFormat("MM/d/yyyy hh:mm:ss a", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Xml> info = new ArrayList<>();
        for (Element d : Xml.items(Xml.child(c.req, "carDamages"))) {
            String id = Xml.text(d, "CarDamageDescId");
            Map<String, String> damage = null;
            for (Map<String, String> old : car.damages) {
                if (old.get("Id").equals(id)) {
                    damage = old;
                }
            }
            if (damage == null) {
                damage = new LinkedHashMap<>();
                damage.put("Id", String.valueOf(store.newId()));
                damage.put("CreateDate", f.format(new java.util.Date()));
                damage.put("DeleteDate", "");
                damage.put("photos", "");
                car.damages.add(damage);
            }
            damage.put("CarDamageType", nz(Xml.text(d, "CarDamageType")));
            damage.put("CarDamageImportant", Xml.text(d, "CarDamageImportant") == null ? "0" : Xml.text(d, "CarDamageImportant"));
            damage.put("CarDamageDescription", nz(Xml.text(d, "CarDamageDesc")));
            damage.put("CoordX", nz(Xml.text(d, "CoordX")));
            damage.put("CoordY", nz(Xml.text(d, "CoordY")));
            if ("1".equals(Xml.text(d, "IsDeleted"))) {
                damage.put("DeleteDate", f.format(new java.util.Date()));
            }
            info.add(new Xml("Item").add("CarDamageId", damage.get("Id")).add("CoordX", damage.get("CoordX"))
                    .add("CoordY", damage.get("CoordY")));
        }
        c.add("CarDamageInfo", Xml.list("x", info));
    }

    private static Xml damage(Map<String, String> d) {
        Xml x = new Xml("Item");
        for (String k : new String[]{"Id", "CarDamageType", "CarDamageImportant", "CarDamageDescription", "CreateDate",
                "DeleteDate", "CoordX", "CoordY"}) {
            x.add(k, d.get(k));
        }
        List<Xml> photos = new ArrayList<>();
        for (String p : d.get("photos").split(",")) {
            if (!p.isEmpty()) {
                Xml photo = new Xml("long");
                photo.text = p;
                photos.add(photo);
            }
        }
        return x.add("PhotoList", Xml.list("x", photos));
    }

    /** Keeps a damage photo uploaded for a damage (PutCarPhoto.ashx); its id, or 0. */
    long addDamagePhoto(Location loc, String carDamageId, byte[] bytes) {
        synchronized (store) {
            for (Car car : loc.cars.values()) {
                for (Map<String, String> d : car.damages) {
                    if (d.get("Id").equals(carDamageId)) {
                        long id = store.newId();
                        loc.photos.put(id, bytes);
                        d.put("photos", d.get("photos").isEmpty() ? String.valueOf(id) : d.get("photos") + "," + id);
                        return id;
                    }
                }
            }
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Payments

    /**
     * Adds a payment from a PaymentParameter element (or the method element itself, whose
     * children have the same names in lower camel case).
     */
    private Map<String, String> addPayment(Call c, Car car, Element p, boolean preAuth) {
        Call pc = new Call(c.method, p, c.loc);
        long androidGuid = pc.l("AndroidGuid", 0);
        for (Map<String, String> old : car.payments) {
            if (androidGuid > 0 && old.get("AndroidGuid").equals(String.valueOf(androidGuid))) {
                return old;
            }
        }
        int type = (int) pc.l("PaymentType", 1) & 0xFF;
        Map<String, String> pay = payment(c, car, type, pc.l("PaymentDefId", 0), Store.toInt(pc.s("RealChargedAmount")),
                Math.max(0, Store.toInt(pc.s("Tip"))), androidGuid);
        long coupon = pc.l("CouponId", 0);
        if (coupon > 0) {
            pay.put("CouponId", String.valueOf(coupon));
        }
        pay.put("IsPreAuth", preAuth ? "1" : "0");
        car.payments.add(pay);
        if ("true".equalsIgnoreCase(pc.s("IsFullPayment")) || charge(c.loc, car) <= car.paid()) {
            car.set("paid", "1");
        }
        car.set("updatePayment", "1");
        return pay;
    }

    private Map<String, String> payment(Call c, Car car, int type, long defId, int amount, int tip, long androidGuid) {
        JsonObject def = paymentDef(c.loc, defId, type);
        Map<String, String> pay = new LinkedHashMap<>();
        pay.put("PaymentTypeName", def == null ? "Payment" : def.get("Name").getAsString());
        pay.put("Amount", String.valueOf(amount));
        pay.put("PaymentType", String.valueOf(type));
        long id = def == null ? Math.max(defId, 0) : def.get("Id").getAsLong();
        pay.put("PaymentDefId", String.valueOf(id));
        pay.put("AccountPaymentDefId", def != null && def.has("AccountPaymentDefId")
                ? def.get("AccountPaymentDefId").getAsString() : String.valueOf(id));
        pay.put("CarPaymentId", String.valueOf(store.newId()));
        pay.put("Tip", String.valueOf(tip));
        pay.put("AndroidGuid", androidGuid > 0 ? String.valueOf(androidGuid) : "");
        pay.put("DictPaymentAmountDiff", "1");
        pay.put("CanReverse", "1");
        pay.put("PaymentDate", Store.now());
        pay.put("_employee", String.valueOf(c.employeeId()));
        return pay;
    }

    private static JsonObject paymentDef(Location loc, long defId, int type) {
        JsonElement defs = loc.login().get("CorporationPayments");
        if (defs == null || !defs.isJsonArray()) {
            return null;
        }
        JsonObject byType = null;
        for (JsonElement e : defs.getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("Id").getAsLong() == defId) {
                return d;
            }
            if (byType == null && d.get("DictCarPaymentType").getAsInt() == type) {
                byType = d;
            }
        }
        return byType;
    }

    private static Xml payments(Car car) {
        List<Xml> items = new ArrayList<>();
        for (Map<String, String> p : car.payments) {
            Xml item = new Xml("Item");
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().startsWith("_")) {
                    // a value the payment has not got (AndroidGuid of a payment not made on a device) is nil
                    item.add(e.getKey(), e.getValue().isEmpty() ? null : e.getValue());
                }
            }
            items.add(item);
        }
        return Xml.list("CarPaymentList", items);
    }

    private static void reverse(Car car, String paymentId) {
        car.payments.removeIf(p -> p.get("CarPaymentId").equals(paymentId));
        car.set("paid", "0");
        car.set("updatePayment", "1");
    }

    /**
     * The parking charge of a car by its price list: a constant price, or the value of the last
     * step reached by the minutes parked.
     */
    static int charge(Location loc, Car car) {
        JsonElement lists = priceLists(loc);
        if (lists == null) {
            return 0;
        }
        long minutes = (System.currentTimeMillis() - car.checkIn) / 60000;
        for (JsonElement e : lists.getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            if (!p.get("@Id").getAsString().equals(car.rec.get("pricingId"))) {
                continue;
            }
            if (p.has("@ConstantPrice")) {
                return p.get("@ConstantPrice").getAsInt();
            }
            int value = 0;
            if (p.has("PriceSteps")) {
                for (JsonElement step : p.getAsJsonArray("PriceSteps")) {
                    if (step.getAsJsonObject().get("@MinTime").getAsLong() <= minutes) {
                        value = step.getAsJsonObject().get("@Value").getAsInt();
                    }
                }
            }
            return value;
        }
        return 0;
    }

    // ---------------------------------------------------------------------------------------

    private static String chatDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    private static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
