/*
 * Helpers that read loosely shaped API payloads by falling back across alternative fields and null
 * values.
 */
package hk.edu.alrolio.adminplatform.data.model

fun ConductRecord.idOrEmpty(): String = id?.trim().orEmpty()

fun ConductRecord.statusNormalized(): String = status?.trim()?.lowercase().orEmpty()

/**
 * An explicit approved flag wins even when it is false; the status text counts only when that flag
 * is null.
 */
fun ConductRecord.isApproved(): Boolean {
    val explicitApproved = approved
    if (explicitApproved != null) return explicitApproved
    return statusNormalized() == "approved"
}

fun StudentPageResponse.recordList(): List<ConductRecord> = records ?: results ?: emptyList()

fun RecordsResponse.recordList(): List<ConductRecord> = results ?: records ?: emptyList()

/**
 * Tries hasNext, then page against numPages, then page*pageSize against totalCount. For example,
 * page 2, size 20 and total 45 give 40 < 45, so the result is true. A missing page means false.
 */
fun RecordsResponse.hasNextPage(): Boolean {
    val explicit = hasNext
    if (explicit != null) return explicit
    val currentPage = page ?: return false
    val pageCount = numPages
    if (pageCount != null) return currentPage < pageCount
    val perPage = pageSize
    val total = totalCount
    return perPage != null && total != null && currentPage * perPage < total
}
