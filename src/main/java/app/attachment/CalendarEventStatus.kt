/*
 * Lists the stages and outcomes of adding an event to the calendar, from the start through the
 * prompt and permission answers to the result, each paired with a string key.
 */
package app.attachment

enum class CalendarEventStatus(val key: String) {

    INITIATED("initiated"),
    SUCCESS("success"),
    FAILURE("failure"),
    CALENDAR_INFO_PROMPT_ACCEPTED("calendarInfoPromptAccepted"),
    CALENDAR_INFO_PROMPT_REJECTED("calendarInfoPromptRejected"),
    CALENDAR_PERMISSION_GRANTED("calendarPermissionGranted"),
    CALENDAR_PERMISSION_DENIED("calendarPermissionDenied"),
    CALENDAR_EVENT_ADDED("calendarEventAdded"),
    CALENDAR_EVENT_ALREADY_EXISTS("calendarEventAlreadyExists")

}
