/*
 * Draws one card of a lazy list of conduct records. For the requested index, it takes the record
 * from items and renders ConductRecordCard in the given language. It uses the same change-mask
 * check as the student picker rows, so a card's composition is skipped when neither scope nor
 * index changed.
 */
package hk.edu.alrolio.adminplatform.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import hk.edu.alrolio.adminplatform.Language;
import hk.edu.alrolio.adminplatform.data.model.ConductRecord;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class TeacherStudentProfileScreenItem extends Lambda implements Function4 {
    final List<ConductRecord> items;
    final Language language;

    public TeacherStudentProfileScreenItem(List<ConductRecord> items, Language language) {
        super(4);
        this.items = items;
        this.language = language;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // The boxed index and change mask are unboxed to ints before delegating, and Unit is
        // always returned.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // When bits 0x6 are clear, the composer decides whether scope changed, giving 4 for
        // changed and 2 for unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Bits 0x30 handle index the same way, with 32 for changed and 16 for unchanged.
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
        // The index has to be within items, or get throws IndexOutOfBoundsException.
        ConductRecord record = items.get(index);
        composer.startReplaceGroup(674547768);
        ComposerKt.sourceInformation(composer, "C*2257@103140L52:AppRoot.kt#9m3ncd");
        // Nothing is remembered here, because the card depends only on language and the record.
        AppRootKt.ConductRecordCard(language, record, composer, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
