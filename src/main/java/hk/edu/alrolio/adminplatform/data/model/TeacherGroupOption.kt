/*
 * One subject group choice as Gson reads it: a subject name plus an optional count, label, key and
 * display name.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * The null defaults apply only when Kotlin code builds this directly.
 */
data class TeacherGroupOption(
    @SerializedName("subject_name") val subjectName: String,
    @SerializedName("student_count") val studentCount: Int?,
    @SerializedName("label") val label: String?,
    @SerializedName("group_key") val groupKey: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
)
