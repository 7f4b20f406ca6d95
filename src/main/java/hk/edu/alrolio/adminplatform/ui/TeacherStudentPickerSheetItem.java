/*
 * Draws one row of a lazy list of students that a teacher can pick. For the requested index, it
 * takes the option from items, checks whether that option's value is in selectedIds, and renders
 * StudentOptionRow with an add callback and a preview callback. Both callbacks are cached in the
 * composer's remembered slots, so recomposing with the same inputs reuses the same lambda objects.
 * The caller owns the previewStudent state, and this row only hands it to the preview action.
 */
package hk.edu.alrolio.adminplatform.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import hk.edu.alrolio.adminplatform.Language;
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class TeacherStudentPickerSheetItem extends Lambda implements Function4 {
    final List<TeacherStudentOption> items;
    final Language language;
    /**
     * Membership is tested with each student's getValue(), so this set must hold the same kind of
     * values that TeacherStudentOption.getValue returns.
     */
    final Set<?> selectedIds;
    final Function1 onAddStudent;
    final MutableState<TeacherStudentOption> previewStudent;

    public TeacherStudentPickerSheetItem(List<TeacherStudentOption> items, Language language, Set<?> selectedIds,
            Function1 onAddStudent, MutableState<TeacherStudentOption> previewStudent) {
        super(4);
        this.items = items;
        this.language = language;
        this.selectedIds = selectedIds;
        this.onAddStudent = onAddStudent;
        this.previewStudent = previewStudent;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // This generic entry point unboxes the index and the change mask from Number and then
        // delegates; it always returns Unit.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // If the low bits 0x6 of changed are zero, the caller gave no change state for scope, so
        // the composer is asked: 4 marks it changed and 2 marks it unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // The same step for index uses bits 0x30, where 32 means changed and 16 means unchanged.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Nothing changed for this item: reuse the previous composition
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // The index must lie within items, or get throws IndexOutOfBoundsException.
        TeacherStudentOption student = items.get(index);
        composer.startReplaceGroup(50391877);
        ComposerKt.sourceInformation(composer, "C*6238@284117L25,6239@284189L214,6232@283779L651:AppRoot.kt#9m3ncd");
        boolean isSelected = selectedIds.contains(student.getValue());
        ComposerKt.sourceInformationMarkerStart(composer, 1802751052, "CC(remember):AppRoot.kt#9igjgp");
        // Bitwise | runs both comparisons, so the add action is rebuilt whenever either the
        // callback or the student instance differs.
        boolean addInvalid = composer.changed(onAddStudent) | composer.changedInstance(student);
        Object addValue = composer.rememberedValue();
        // The value equals Empty when nothing has been stored in this slot yet, as happens on
        // first composition.
        if (addInvalid || addValue == Composer.Companion.getEmpty()) {
            addValue = (Function0) new TeacherStudentAddAction(onAddStudent, student);
            composer.updateRememberedValue(addValue);
        }
        Function0 onAdd = (Function0) addValue;
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerStart(composer, 1802753545, "CC(remember):AppRoot.kt#9igjgp");
        // Only the student instance is compared here, so previewStudent is captured when the
        // action is created and kept until the student changes.
        boolean previewInvalid = composer.changedInstance(student);
        Object previewValue = composer.rememberedValue();
        if (previewInvalid || previewValue == Composer.Companion.getEmpty()) {
            previewValue = (Function0) new PreviewStudentAction(student, previewStudent);
            composer.updateRememberedValue(previewValue);
        }
        Function0 onPreview = (Function0) previewValue;
        ComposerKt.sourceInformationMarkerEnd(composer);
        // Only isSelected differs from row to row; the two boolean flags are always true.
        AppRootKt.StudentOptionRow(language, student, isSelected, true, true, onAdd, onPreview, composer, 27648, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
