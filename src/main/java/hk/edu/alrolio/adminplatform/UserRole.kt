/*
 * Lists the three kinds of user the app tells apart: parent, student and teacher.
 */
package hk.edu.alrolio.adminplatform

enum class UserRole {
    PARENT,
    STUDENT,
    TEACHER
}
