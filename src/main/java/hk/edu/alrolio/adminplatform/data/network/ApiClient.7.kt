package hk.edu.alrolio.adminplatform.data.network

import hk.edu.alrolio.adminplatform.data.model.TeacherApproveBulkRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherApproveBulkResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherCreateBulkRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherCreateBulkResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherLookupResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.model.TeacherPendingApprovalsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordListResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonCreateRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonCreateResponse
import retrofit2.Response

/**
 * Each method wraps one service call in call with a short label for that request.
 */
class ApiClient(
    internal val service: ApiService,
) {

    suspend fun teacherCreateSummon(body: TeacherSummonCreateRequest): TeacherSummonCreateResponse =
        call("create teacher Summon") { service.teacherCreateSummon(body.batchId, body) }

    suspend fun teacherSummonCustomGroupStudents(groupId: Int): List<TeacherStudentOption> =
        call("Summon custom group students") { service.teacherSummonCustomGroupStudents(groupId) }.results.orEmpty()

    suspend fun teacherMisconductMap(): List<TeacherMisconductMapRow> =
        call("lookup misconduct map") { service.teacherMisconductMap() }.results.orEmpty()

    suspend fun teacherRecords(
        query: String,
        status: String,
        mineOnly: Boolean,
        language: String,
        page: Int,
        pageSize: Int,
    ): TeacherRecordListResponse = call("teacher records") {
            // The flag is sent as the string "1" or "0", not as a Kotlin boolean.
            service.teacherRecords(query, status, if (mineOnly) "1" else "0", language, page, pageSize)
        }

    suspend fun teacherPendingApprovals(
        language: String,
        page: Int,
        pageSize: Int,
    ): TeacherPendingApprovalsResponse = call("teacher approvals") {
            service.teacherPendingApprovals(language, page, pageSize)
        }

    suspend fun teacherCreateBulk(
        studentIds: List<Int>,
        misconductId: Int,
        consequence: String,
        incidentDate: String,
        remarks: String,
    ): TeacherCreateBulkResponse = call("teacher create bulk") {
            // The fields are passed by position, so their order must match the order of the
            // TeacherCreateBulkRequest constructor.
            service.teacherCreateBulk(TeacherCreateBulkRequest(studentIds, misconductId, consequence, incidentDate, remarks))
        }

    suspend fun teacherApproveBulk(recordIds: List<Int>, note: String): TeacherApproveBulkResponse =
        call("teacher approve bulk") {
            service.teacherApproveBulk(TeacherApproveBulkRequest(recordIds, note))
        }

}
