/*
 * Forwards a teacher's student-profile request to the client's service and returns the raw
 * Retrofit response, leaving status and body checks to callers.
 */
package hk.edu.alrolio.adminplatform.data.network

import hk.edu.alrolio.adminplatform.data.model.StudentPageResponse
import retrofit2.Response

internal suspend fun loadTeacherStudentProfile(
    client: ApiClient,
    studentNumber: String,
    lang: String,
    term: String,
    limit: Int,
): Response<StudentPageResponse> = client.service.teacherStudentProfile(studentNumber, lang, term, limit)
