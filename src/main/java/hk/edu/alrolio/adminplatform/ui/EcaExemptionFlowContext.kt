package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.EcaExemptionPayload

/**
 * exemption may be null, so readers must handle it being absent.
 */
private data class EcaExemptionFlowContext(
    val ecaId: Int,
    val ecaCode: String,
    val ecaName: String,
    val exemption: EcaExemptionPayload?,
)
