/*
 * Gson maps one JSON row of a teacher's class list onto this class, nesting the student info and,
 * when sent, the latest record.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherMyClassStudentRow(
    @SerializedName("id") val id: Int,
    @SerializedName("student") val student: TeacherRecordStudentInfo,
    @SerializedName("current_mark") val currentMark: Int,
    @SerializedName("mark_direction") val markDirection: String,
    @SerializedName("latest_record") val latestRecord: TeacherRecordRow?,
)
