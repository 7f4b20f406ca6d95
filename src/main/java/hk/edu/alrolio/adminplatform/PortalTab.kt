/*
 * Lists six portal tabs, with ordinals following declaration order from CONDUCT to ASSIGNMENT.
 */
package hk.edu.alrolio.adminplatform

enum class PortalTab {
    CONDUCT,
    ECA,
    CALENDAR,
    TIMETABLE,
    NOTIFICATIONS,
    ASSIGNMENT
}
