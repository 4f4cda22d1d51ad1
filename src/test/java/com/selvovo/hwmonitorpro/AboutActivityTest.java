/*
 * Opens the About screen through the main menu and checks that the usage text was rendered from
 * markup into styled text, and that the version line is set.
 */
package com.selvovo.hwmonitorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheStyledUsageTextAndTheVersion() {
        MainActivity main = Harness.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_infos);
        // The menu starts the screen for a result, so the test builds AboutActivity itself from
        // the intent that was captured.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

        CharSequence usage = ((TextView) about.findViewById(R.id.about_text_1)).getText();
        // No '<' left means the markup was parsed rather than shown raw, and a StyleSpan means
        // bold or italic survived it.
        assertFalse(usage.toString().contains("<"));
        assertTrue(((Spanned) usage).getSpans(0, usage.length(), StyleSpan.class).length > 0);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
