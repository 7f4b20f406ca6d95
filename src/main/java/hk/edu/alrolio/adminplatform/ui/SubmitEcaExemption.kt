package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.EcaExemptionSubmission

private suspend fun submitEcaExemption(
    context: EcaExemptionFlowContext,
    proof: SelectedEcaProof,
    signature: ByteArray,
    language: Language,
    trainingActivityState: MutableState<String>,
    organizationState: MutableState<String>,
    instructorState: MutableState<String>,
    trainingModeState: MutableState<String>,
    trainingModeOtherState: MutableState<String>,
    parentNameState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    isSubmittingState: MutableState<Boolean>,
    onConfirm: suspend (EcaExemptionSubmission) -> Boolean,
): Unit {
    // Free-text fields are trimmed before building the submission, but trainingMode is passed
    // untrimmed.
    val submission = EcaExemptionSubmission(
        ecaCode = context.ecaCode,
        trainingActivity = trainingActivityState.value.trim(),
        organization = organizationState.value.trim(),
        instructorName = instructorState.value.trim(),
        trainingMode = trainingModeState.value,
        trainingModeOther = trainingModeOtherState.value.trim(),
        parentGuardianName = parentNameState.value.trim(),
        proofBytes = proof.file,
        proofMimeType = proof.mimeType,
        signaturePngBytes = signature,
    )
    // A false result sets a localized error. A true result leaves any existing message unchanged.
    if (!onConfirm(submission)) {
        errorMessageState.value = tr(
            language,
            "Unable to submit the declaration.",
            "未能提交豁免聲明。",
        )
    }
    // The submitting flag is cleared on both outcomes, once onConfirm has returned.
    isSubmittingState.value = false
}
