/*
 * Carries one exemption form's text entries, the proof file with its MIME type, and the signature
 * as PNG bytes.
 */
package hk.edu.alrolio.adminplatform.data.model

import java.io.File

/**
 * Because signaturePng is a ByteArray, the generated equals and hashCode compare it by array
 * reference, not by content.
 */
data class EcaExemptionSubmission(
    val triggerEcaCode: String,
    val trainingActivity: String,
    val instituteOrganization: String,
    val instructorCoachName: String,
    val trainingMode: String,
    val trainingModeOther: String,
    val parentGuardianName: String,
    val proofFile: File,
    val proofMimeType: String,
    val signaturePng: ByteArray
)
