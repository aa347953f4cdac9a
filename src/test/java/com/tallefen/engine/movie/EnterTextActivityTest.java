/*
 * Robolectric tests for EnterTextActivity. Each test opens it with a mode, the spherical flag and
 * optional starting text, then edits the input and presses done or cancel. The result code and
 * intent recorded by the activity's shadow are then checked.
 */
package com.tallefen.engine.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.tallefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EnterTextActivityTest {

    private static EnterTextActivity open(int mode, String text) {
        Intent intent = new Intent().putExtra("mode", mode).putExtra("spherical", true);
        // The "text" extra is left out entirely when null, so the activity sees no starting text.
        if (text != null) {
            intent.putExtra("text", text);
        }
        return Robolectric.buildActivity(EnterTextActivity.class, intent).setup().get();
    }

    @Test
    public void doneReturnsTheTextAndItsSize() {
        EnterTextActivity activity = open(EnterTextActivity.MODE_TEXT_OVERLAY, "Hello");
        EditText input = (EditText) activity.findViewById(R.id.enter_text_input);
        assertEquals("Hello", input.getText().toString());
        input.setText("Hello world");
        SeekBar size = (SeekBar) activity.findViewById(R.id.enter_text_size);
        // At the slider's maximum, the returned "size" equals the EditText's text size in pixels
        // and exceeds 30.
        size.setProgress(size.getMax());
        activity.findViewById(R.id.enter_text_done).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Hello world", shadow.getResultIntent().getStringExtra("text"));
        assertEquals(input.getTextSize(), shadow.getResultIntent().getFloatExtra("size", 0), 0.01);
        assertTrue(shadow.getResultIntent().getFloatExtra("size", 0) > 30);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTitleNeedsTextAndCancelReturnsNothing() {
        EnterTextActivity activity = open(EnterTextActivity.MODE_TITLE, null);
        // In title mode, done stays disabled while the input is empty and is enabled once text is
        // typed.
        assertFalse(activity.findViewById(R.id.enter_text_done).isEnabled());
        ((EditText) activity.findViewById(R.id.enter_text_input)).setText("My trip");
        assertTrue(activity.findViewById(R.id.enter_text_done).isEnabled());
        activity.findViewById(R.id.enter_text_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBlankNewOverlayReturnsNoTextAnEmptiedOneClears() {
        EnterTextActivity activity = open(EnterTextActivity.MODE_TEXT_OVERLAY, null);
        ((EditText) activity.findViewById(R.id.enter_text_input)).setText("\n");
        activity.findViewById(R.id.enter_text_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("text"));

        activity = open(EnterTextActivity.MODE_TEXT_OVERLAY, "Hello");
        ((EditText) activity.findViewById(R.id.enter_text_input)).setText("");
        activity.findViewById(R.id.enter_text_done).performClick();
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("text"));
    }
}
