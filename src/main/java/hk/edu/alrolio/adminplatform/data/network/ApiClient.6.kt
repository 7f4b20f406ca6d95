package hk.edu.alrolio.adminplatform.data.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import hk.edu.alrolio.adminplatform.BuildConfig
import hk.edu.alrolio.adminplatform.data.model.TeacherGroupOption
import hk.edu.alrolio.adminplatform.data.model.TeacherLookupResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEventResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketReadRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonListResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonOptionsResponse
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit

class ApiClient(
    private val safetyCenterBaseUrl: String = BuildConfig.SAFETY_CENTER_BASE_URL,
    private val timetableBaseUrl: String = BuildConfig.TIMETABLE_BASE_URL,
    tokenProvider: TokenProvider? = null
) {
    /**
     * Fields the server adds that the models lack are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val logging = HttpLoggingInterceptor().apply {
        // BASIC logs only request and response lines, not headers or bodies; release builds log
        // nothing.
        level =
            if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
    }

    private val tokenAuthenticator: TokenAuthenticator? = tokenProvider?.let {
        TokenAuthenticator(it, safetyCenterBaseUrl)
    }

    /**
     * Both services share this client. The auth interceptor is added before logging, so the logged
     * request is the one after auth has run.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor(tokenProvider, safetyCenterBaseUrl))
        .apply { tokenAuthenticator?.let { authenticator(it) } }
        .addInterceptor(logging)
        .build()

    private fun createService(baseUrl: String): ApiService {
        return Retrofit.Builder()
            .baseUrl("${baseUrl.removeSuffix("/")}/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }

    private val service: ApiService = createService(safetyCenterBaseUrl)

    /** 老師視角：回寫 ticket 的 read 狀態。 */
    suspend fun teacherSOSTicketRead(ticketId: Int, lastEventId: Int): TeacherSOSTicketEventResponse =
        call("mark teacher SOS ticket read") {
            service.teacherSOSTicketRead(ticketId, TeacherSOSTicketReadRequest(lastEventId = lastEventId))
        }

    /** 老師視角：重開 (Reopen)。 */
    suspend fun teacherSOSTicketReopen(ticketId: Int): TeacherSOSTicketEventResponse =
        call("reopen teacher SOS ticket") {
            service.teacherSOSTicketReopen(ticketId)
        }

    /** Student lookup by [query]. Returns matching students, or an empty list when there are none. */
    suspend fun teacherLookupStudents(query: String): List<TeacherStudentOption> {
        val result = call("lookup students") { service.teacherLookupStudents(query) }
        // A response whose results are null is treated the same as one with no matches.
        return result.results ?: emptyList()
    }

    /**
     * The teacher's teaching groups. Returns an empty list when the response
     * carries no results.
     */
    suspend fun teacherTeachingGroups(): List<TeacherGroupOption> {
        val result = call("lookup teaching groups") { service.teacherTeachingGroups() }
        return result.results ?: emptyList()
    }

    /**
     * The teacher's class roster.
     *
     * A null or blank [className] is sent as null; [language] is passed through as given.
     */
    suspend fun teacherMyClass(className: String? = null, language: String? = null): TeacherMyClassResponse =
        call("load teacher class") {
            val normalizedClassName = when {
                // A whitespace-only name such as "  " counts as blank and is sent as null.
                className == null || className.isBlank() -> null
                else -> className
            }
            service.teacherMyClass(normalizedClassName, language)
        }

    /** Students enrolled in the teaching group [subjectName]. */
    suspend fun teacherGroupStudents(subjectName: String): List<TeacherStudentOption> {
        val result = call("lookup group students") { service.teacherGroupStudents(subjectName) }
        return result.results ?: emptyList()
    }

    /** The teacher's Summon options. */
    suspend fun teacherSummonOptions(): TeacherSummonOptionsResponse =
        call("teacher Summon options") { service.teacherSummonOptions() }

    /** The teacher's issued Summons. */
    suspend fun teacherSummons(): TeacherSummonListResponse =
        call("teacher Summons") { service.teacherSummons() }

}
