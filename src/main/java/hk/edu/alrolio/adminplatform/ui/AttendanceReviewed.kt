/*
 * Wraps one AttendanceReview, read from a JSON object's review field.
 */
package hk.edu.alrolio.adminplatform.ui

data class AttendanceReviewed(val review: AttendanceReview)
