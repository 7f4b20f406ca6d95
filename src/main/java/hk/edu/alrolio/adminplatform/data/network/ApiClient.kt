package hk.edu.alrolio.adminplatform.data.network

import com.google.gson.Gson
import hk.edu.alrolio.adminplatform.data.model.CardTapFeed
import hk.edu.alrolio.adminplatform.data.model.OTPRequest
import hk.edu.alrolio.adminplatform.data.model.OTPResponse
import hk.edu.alrolio.adminplatform.data.model.RecordsResponse
import hk.edu.alrolio.adminplatform.data.model.StudentPageResponse
import hk.edu.alrolio.adminplatform.data.model.VerifyOtpRequest
import hk.edu.alrolio.adminplatform.data.model.VerifyOtpResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import retrofit2.Response

/**
 * Wraps ApiService so that every endpoint runs through call() with a label naming the operation.
 */
class ApiClient(
    private val service: ApiService
) {
    private val gson = Gson()

    suspend fun cardTaps(token: String, date: String? = null): CardTapFeed {
        return call("fetch card taps") {
            // Callers pass the bare token; the Bearer scheme prefix is added here. A null date is
            // passed through unchanged.
            service.cardTaps("Bearer $token", date)
        }
    }

    suspend fun requestOtp(
        studentNumber: String,
        otpChannel: String,
        email: String,
        phone: String,
        lang: String
    ): OTPResponse {
        return call("request OTP") {
            service.requestOtp(
                OTPRequest(
                    studentNumber = studentNumber,
                    otpChannel = otpChannel,
                    email = email,
                    phone = phone,
                    lang = lang
                )
            )
        }
    }

    suspend fun verifyOtp(challengeId: String, otp: String): VerifyOtpResponse {
        return call("verify OTP") {
            service.verifyOtp(
                VerifyOtpRequest(
                    challengeId = challengeId,
                    otp = otp
                )
            )
        }
    }

    suspend fun fetchStudentPage(lang: String, term: String, limit: Int): StudentPageResponse {
        return call("fetch student page") {
            service.fetchStudentPage(lang = lang, term = term, limit = limit)
        }
    }

    // Retries once after a short pause when the first attempt fails with a network error.
    suspend fun teacherStudentProfile(
        studentNumber: String,
        lang: String,
        term: String,
        limit: Int
    ): StudentPageResponse {
        return try {
            loadTeacherStudentProfile(
                studentNumber = studentNumber,
                lang = lang,
                term = term,
                limit = limit
            )
        } catch (error: Throwable) {
            // Coroutine cancellation surfaces as this exception type. Rethrowing it first keeps a
            // cancelled load from being retried or swallowed.
            if (error is CancellationException) {
                throw error
            }
            // Only NETWORK-kind ApiExceptions are retried; every other failure reaches the caller
            // unchanged.
            val isTransientNetworkError = error is ApiException && error.kind == ApiException.Kind.NETWORK
            if (!isTransientNetworkError) {
                throw error
            }
            delay(220)
            // The second attempt is not wrapped, so its failure, of any kind, propagates.
            loadTeacherStudentProfile(
                studentNumber = studentNumber,
                lang = lang,
                term = term,
                limit = limit
            )
        }
    }

    private suspend fun loadTeacherStudentProfile(
        studentNumber: String,
        lang: String,
        term: String,
        limit: Int
    ): StudentPageResponse {
        return call("fetch teacher student profile") {
            // A blank lang is sent as "en". The timestamp is read per attempt, so the retry sends
            // a different value.
            service.teacherStudentProfile(
                studentNumber = teacherProfileRequestValue(studentNumber),
                lang = lang.ifBlank { "en" },
                term = term,
                limit = limit,
                timestamp = System.currentTimeMillis()
            )
        }
    }

    suspend fun fetchRecords(lang: String, term: String, page: Int, pageSize: Int): RecordsResponse {
        return call("fetch records") {
            service.fetchRecords(lang = lang, term = term, page = page, pageSize = pageSize)
        }
    }

}
