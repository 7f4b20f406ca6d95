/*
 * IOException whose message always tells the user to sign in again.
 */
package hk.edu.alrolio.adminplatform.timetable

import java.io.IOException

class TimetableUnauthorizedException : IOException("Your login has expired. Please sign in again.")
