/*
 * Holds the settings for one event: contact details, message texts, enable flags, start and end
 * times and a list of scheduled employees. Each string setter turns the literal anyType{} into an
 * empty string, and several also turn null into an empty string. Dates can be set as a Date or
 * parsed from a string in the form yyyy-MM-dd'T'HH:mm:ss. scheduledEmployees starts as null and
 * must be assigned before employees are added or looked up, or those calls throw.
 */
package k2m.koli.model

import java.text.ParseException
import java.util.ArrayList
import java.util.Date

import k2m.koli.utils.DateUtils

class ModelSpecialEventInfo {
    var eventContactPerson: String? = null
        set(eventContactPerson) {
            // Only anyType{} is replaced here, so null is stored as null; the phone, email and
            // note setters work the same way.
            field = if (eventContactPerson == "anyType{}") "" else eventContactPerson
        }
    var eventContactPhone: String? = null
        set(eventContactPhone) {
            field = if (eventContactPhone == "anyType{}") "" else eventContactPhone
        }
    var eventContactEmail: String? = null
        set(eventContactEmail) {
            field = if (eventContactEmail == "anyType{}") "" else eventContactEmail
        }
    var eventAddress: String? = null
        set(eventAddress) {
            // Unlike the contact setters, this one also turns null into an empty string, so a read
            // after any set never returns null. The message setters below follow the same rule.
            field = if (eventAddress == "anyType{}" || eventAddress == null) "" else eventAddress
        }
    var note: String? = null
        set(note) {
            field = if (note == "anyType{}") "" else note
        }
    var ReparkMessage: String? = null
        get() = if (field == "anyType{}") "" else field
        set(reparkMessage) {
            field = if (reparkMessage == "anyType{}" || reparkMessage == null) "" else reparkMessage
        }
    var welcomeMsg: String? = null
        set(welcomeMsg) {
            field = if (welcomeMsg == "anyType{}" || welcomeMsg == null) "" else welcomeMsg
        }
    var carResponseFreeMsg: String? = null
        set(carResponseFreeMsg) {
            field = if (carResponseFreeMsg == "anyType{}" || carResponseFreeMsg == null) "" else carResponseFreeMsg
        }
    var carResponseAmountMsg: String? = null
        set(carResponseAmountMsg) {
            field = if (carResponseAmountMsg == "anyType{}" || carResponseAmountMsg == null) "" else carResponseAmountMsg
        }
    var reparkWarningMsg: String? = null
        set(reparkWarningMsg) {
            field = if (reparkWarningMsg == "anyType{}" || reparkWarningMsg == null) "" else reparkWarningMsg
        }
    var unrecognizedCommand: String? = null
        set(unrecognizedCommand) {
            field = if (unrecognizedCommand == "anyType{}" || unrecognizedCommand == null) "" else unrecognizedCommand
        }
    var advertisementMsg: String? = null
        set(advertisementMsg) {
            field = if (advertisementMsg == "anyType{}" || advertisementMsg == null) "" else advertisementMsg
        }
    var surveyMsg: String? = null
        set(surveyMsg) {
            field = if (surveyMsg == "anyType{}" || surveyMsg == null) "" else surveyMsg
        }
    var surveyInvitationMsg: String? = null
        set(surveyInvitationMsg) {
            field = if (surveyInvitationMsg == "anyType{}" || surveyInvitationMsg == null) "" else surveyInvitationMsg
        }
    private var EventStartDate: Date? = null
    private var EventEndDate: Date? = null
    var isAdvertisementMsgEnabled = false
    var isSurveyMsgEnabled = false
    var isSurveyInvitationMsgEnabled = false
    var scheduledEmployees: ArrayList<ModelScheduledEmployee>? = null

    fun getEventStartDate(): Date? {
        return EventStartDate
    }

    /**
     * On a ParseException the trace is printed and the previous start date is kept, so a bad
     * string leaves the field unchanged rather than clearing it.
     */
    fun setEventStartDate(eventStartDate: String) {
        try {
            this.EventStartDate = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(eventStartDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    fun setEventStartDate(eventStartDate: Date) {
        this.EventStartDate = eventStartDate
    }

    fun getEventEndDate(): Date? {
        return EventEndDate
    }

    /**
     * Uses the same parsing rule as the start date: a string that fails to parse leaves the end
     * date as it was.
     */
    fun setEventEndDate(eventEndDate: String) {
        try {
            this.EventEndDate = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(eventEndDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    fun setEventEndDate(eventEndDate: Date) {
        this.EventEndDate = eventEndDate
    }

    fun addScheduledEmployee(scheduledEmployee: ModelScheduledEmployee) {
        scheduledEmployees!!.add(scheduledEmployee)
    }

    /**
     * Scans in list order and returns the role of the first employee whose id matches, or -1 when
     * none does. It throws if the list is still null.
     */
    fun getScheduledEmployeeRoleByEmpId(id: Long): Int {
        for (employee in scheduledEmployees!!) {
            if (employee.employeeId == id) return employee.employeeRole
        }
        return -1
    }
}
