/*
 * The navigation destinations: EXEC is shown to the owner alone, and every label, drawable and
 * font resource loads through the ids of the committed R class.
 */
package com.example.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValhallaRouteTest {

    @Test
    fun execIsVisibleToTheOwnerAlone() {
        // Without the owner flag the list has 12 routes, starting with CITADEL and ending with
        // VAULT.
        val guest = ValhallaRoute.visibleForOwner(false)
        assertEquals(12, guest.size)
        assertEquals(ValhallaRoute.CITADEL, guest.first())
        assertEquals(ValhallaRoute.VAULT, guest.last())
        // The owner's list must be the guest list with EXEC added at the end. EXEC is therefore
        // the only extra route, and it comes last.
        assertEquals(guest + ValhallaRoute.EXEC, ValhallaRoute.visibleForOwner(true))
    }

    @Test
    fun resourcesLoadThroughCommittedIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // entries follows declaration order, so the "Exec" check below also requires EXEC to be
        // declared last.
        val labels = ValhallaRoute.entries.map { context.getString(it.labelRes) }
        assertEquals("Citadel", labels.first())
        assertEquals("Exec", labels.last())
        // The set is only as large as the list when every label is distinct.
        assertEquals(labels.size, labels.toSet().size)
        val pill = context.getDrawable(R.drawable.widget_pill_amber)!!
        // The drawable must be twice as wide as it is high, for example 24 high and 48 wide.
        assertEquals(2 * pill.intrinsicHeight, pill.intrinsicWidth)
        // This fails if the font id does not resolve to a font.
        assertNotNull(context.resources.getFont(R.font.jetbrains_mono))
    }
}
