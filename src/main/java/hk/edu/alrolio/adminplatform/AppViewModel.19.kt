package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch

const val WarningConsequenceToken = "W"

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: TtcRepository

    private var teacherAccessToken: String = ""

    // region Teacher Create

    fun addAllTeacherGroupStudents() {
        // Existing selections keep their order, and group students are appended only if their
        // value is not already selected. HashSet.add returns false for a duplicate, so each value
        // appears once.
        val selectedValues = teacherCreateUiState.selectedStudents.map { it.value }.toHashSet()
        val merged = teacherCreateUiState.selectedStudents.toMutableList()
        for (option in teacherCreateUiState.groupStudents) {
            if (selectedValues.add(option.value)) {
                merged.add(option)
            }
        }
        teacherCreateUiState = teacherCreateUiState.copy(selectedStudents = merged)
    }

    /**
     * Category and conduct item depend on the type, so a new type clears both.
     */
    fun updateTeacherSelectedTypeKey(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(
            selectedTypeKey = value,
            selectedCategoryKey = "",
            selectedMisconductId = null,
        )
    }

    /**
     * The chosen conduct item may not belong to the new category, so it is cleared.
     */
    fun updateTeacherSelectedCategoryKey(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(selectedCategoryKey = value, selectedMisconductId = null)
    }

    fun updateTeacherConsequenceToken(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(consequenceToken = value)
    }

    fun updateTeacherIncidentDateMillis(value: Long) {
        teacherCreateUiState = teacherCreateUiState.copy(incidentDateMillis = value)
    }

    fun updateTeacherRemarks(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(remarks = value)
    }

    fun selectTeacherMisconduct(row: TeacherMisconductMapRow) {
        // Order of precedence: defaultPoints, then the trimmed defaultConsequence, then minPoints
        // (0 if null). Rows with recordAsCount ignore all of these and use the warning token.
        val consequence = when {
            row.defaultPoints != null -> consequenceTokenForPoints(row.defaultPoints)
            !row.defaultConsequence.isNullOrBlank() -> row.defaultConsequence.trim()
            else -> consequenceTokenForPoints(row.minPoints ?: 0)
        }
        teacherCreateUiState = teacherCreateUiState.copy(
            selectedTypeKey = typeKeyFor(row),
            selectedCategoryKey = categoryKeyFor(row),
            selectedMisconductId = row.id,
            consequenceToken = if (row.recordAsCount == true) WarningConsequenceToken else consequence,
        )
    }

    fun submitTeacherCreate() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            // With no access token the submit does nothing and shows no error.
            if (token.isEmpty()) return@launch

            val misconductId = teacherCreateUiState.selectedMisconductId
            if (misconductId == null) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    error = teacherCreateLocalized("Please select a conduct item.", "請先選擇操行項目。"),
                )
                return@launch
            }

            val registerNumbers = teacherCreateUiState.selectedStudents.map { it.value }
            if (registerNumbers.isEmpty()) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    error = teacherCreateLocalized("Please select at least one student.", "請至少選擇一位學生。"),
                )
                return@launch
            }

            // If the selected id is no longer in misconductRows, selectedRow is null and the
            // remarks check is skipped.
            val selectedRow = teacherCreateSelectedMisconduct()
            if (selectedRow?.remarksRequired == true && teacherCreateUiState.remarks.isBlank()) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    error = teacherCreateLocalized("Please enter a remark.", "請輸入備註。"),
                )
                return@launch
            }

            // Earlier error and success messages are cleared before the request so stale text is
            // not shown.
            teacherCreateUiState = teacherCreateUiState.copy(isSubmitting = true, error = null, successMessage = null)

            try {
                val response = repository.teacherCreateBulk(
                    token = token,
                    registerNumbers = registerNumbers,
                    misconductId = misconductId,
                    consequence = teacherCreateUiState.consequenceToken,
                    incidentDate = formatDateForApi(teacherCreateUiState.incidentDateMillis),
                    remarks = teacherCreateUiState.remarks,
                )

                // A null created count is treated as 0 and goes to the failure branch.
                if ((response.created ?: 0) > 0) {
                    val successMessage = teacherCreateLocalized(
                        "Created ${response.created} record(s).",
                        "已建立 ${response.created} 項紀錄。",
                    )
                    // A fresh state clears students, selections, remarks and date, but keeps the
                    // loaded teaching groups and conduct rows so the form does not need to reload
                    // them.
                    teacherCreateUiState = TeacherCreateUiState(
                        teachingGroups = teacherCreateUiState.teachingGroups,
                        misconductRows = teacherCreateUiState.misconductRows,
                        isSubmitting = false,
                    )
                    // The records screen opens with its date range cleared, and the success
                    // message is shown there instead of on the create form.
                    teacherRecordsUiState = teacherRecordsUiState.copy(
                        fromDate = "",
                        toDate = "",
                        isLoading = false,
                        error = null,
                        successMessage = successMessage,
                    )
                    flow = AppFlow.TEACHER_RECORDS

                    // The reload runs as a child coroutine, so the screen change above is not held
                    // up by it.
                    launch { reloadTeacherDataAfterCreate() }
                } else {
                    val failure = response.errors?.firstOrNull()
                        ?: teacherCreateLocalized("Create failed.", "建立紀錄失敗。")
                    teacherCreateUiState = teacherCreateUiState.copy(
                        isSubmitting = false,
                        error = failure,
                    )
                }
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherCreateUiState = teacherCreateUiState.copy(
                        isSubmitting = false,
                        error = toUserMessage(error),
                    )
                }
            } catch (error: Throwable) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    isSubmitting = false,
                    error = toUserMessage(error),
                )
            }
        }
    }

    fun teacherCreateSelectedMisconduct(): TeacherMisconductMapRow? {
        val id = teacherCreateUiState.selectedMisconductId ?: return null
        return teacherCreateUiState.misconductRows.firstOrNull { it.id == id }
    }

    fun teacherCreateTypeKeys(): List<String> {
        return teacherCreateUiState.misconductRows
            .map { typeKeyFor(it) }
            .let(::orderedUnique)
    }

    fun teacherCreateCategoryKeys(): List<String> {
        return teacherCreateRowsForSelectedType()
            .map { categoryKeyFor(it) }
            .let(::orderedUnique)
    }

    fun teacherCreateRowsForSelectedType(): List<TeacherMisconductMapRow> {
        val selectedTypeKey = teacherCreateUiState.selectedTypeKey
        if (selectedTypeKey.isBlank()) return teacherCreateUiState.misconductRows

        return teacherCreateUiState.misconductRows.filter { typeKeyFor(it) == selectedTypeKey }
    }

    fun teacherCreateRowsForSelection(): List<TeacherMisconductMapRow> {
        val filtered = if (teacherCreateUiState.selectedCategoryKey.isBlank()) {
            teacherCreateRowsForSelectedType()
        } else {
            teacherCreateRowsForSelectedType().filter { categoryKeyFor(it) == teacherCreateUiState.selectedCategoryKey }
        }
        // A row repeated under the same id is kept only once, at its first occurrence.
        return filtered.distinctBy { it.id }
    }

    /**
     * Null minPoints sorts as 0. Ties are ordered by the category label in the current language.
     */
    fun teacherCreateQuickSelectionRows(): List<TeacherMisconductMapRow> {
        return teacherCreateUiState.misconductRows
            .filter { it.isQuickSelect == true }
            .sortedWith(
                compareBy<TeacherMisconductMapRow> { it.minPoints ?: 0 }
                    .thenBy { localizedLabelFromKey(categoryKeyFor(it)) },
            )
    }

    fun teacherCreateAvailableConsequencePoints(): List<Int> {
        val row = teacherCreateSelectedMisconduct() ?: return emptyList()
        val minPoints = row.minPoints ?: 0
        val maxPoints = row.maxPoints ?: 0

        // A null bound counts as 0. Reversed bounds still list every value, starting from
        // minPoints: min 3, max 1 gives [3, 2, 1], and min 1, max 3 gives [1, 2, 3].
        return when {
            minPoints == maxPoints -> listOf(minPoints)
            minPoints < maxPoints -> (minPoints..maxPoints).toList()
            else -> (maxPoints..minPoints).toList().reversed()
        }
    }

    /**
     * This repeats the checks in submitTeacherCreate and also blocks a second submit while one is
     * in progress.
     */
    fun teacherCreateCanSubmit(): Boolean {
        val selectedRow = teacherCreateSelectedMisconduct()
        return teacherCreateUiState.selectedStudents.isNotEmpty() &&
            teacherCreateUiState.selectedMisconductId != null &&
            (selectedRow?.remarksRequired != true || teacherCreateUiState.remarks.isNotBlank()) &&
            !teacherCreateUiState.isSubmitting
    }

    /**
     * The key is "en||zh". Each side falls back to the other, then to "-". A key with no "||" has
     * an empty zh part, so it shows the en text in every language.
     */
    fun localizedLabelFromKey(key: String): String {
        val parts = key.split("||")
        val en = parts.getOrElse(0) { "" }.trim()
        val zh = parts.getOrElse(1) { "" }.trim()
        return when (language) {
            Language.EN -> en.ifBlank { zh.ifBlank { "-" } }
            else -> zh.ifBlank { en.ifBlank { "-" } }
        }
    }

    // endregion

}
