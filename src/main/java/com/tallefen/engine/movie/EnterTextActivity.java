package com.tallefen.engine.movie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallefen.engine.R;

/**
 * Asks for a text and its size: a movie title (mode 0) or a text overlay (mode 1). Extras in:
 * "mode", "spherical", optional "text" to edit. On done it returns RESULT_OK with "text" (none for
 * a blank new overlay) and "size" (pixels of the preview on this screen).
 */
public class EnterTextActivity extends AppCompatActivity implements TextWatcher,
        SeekBar.OnSeekBarChangeListener {

    public static final int MODE_TITLE = 0;
    public static final int MODE_TEXT_OVERLAY = 1;

    private static final float MIN_SIZE_SP = 12f;
    private static final float MAX_SIZE_SP = 72f;
    private static final float DEFAULT_SIZE_SP = 30f;
    private static final String STATE_SIZE = "size";

    private EditText mInput;
    private Button mDone;
    private float mMinSize;
    private float mMaxSize;
    private int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_text);
        Intent intent = getIntent();
        mMode = intent.getIntExtra("mode", MODE_TEXT_OVERLAY);
        boolean spherical = intent.getBooleanExtra("spherical", false);

        mInput = (EditText) findViewById(R.id.enter_text_input);
        mDone = (Button) findViewById(R.id.enter_text_done);
        SeekBar sizeBar = (SeekBar) findViewById(R.id.enter_text_size);
        TextView heading = (TextView) findViewById(R.id.enter_text_heading);

        heading.setText(mMode == MODE_TITLE ? R.string.enter_text_heading_title : R.string.enter_text_heading_overlay);
        setTitle(heading.getText());
        // A title is drawn on one line of words; an overlay keeps its line breaks.
        if (mMode == MODE_TITLE) {
            mInput.setSingleLine(true);
        }
        findViewById(R.id.enter_text_spherical_note).setVisibility(spherical ? View.VISIBLE : View.GONE);

        mMinSize = spToPx(MIN_SIZE_SP);
        mMaxSize = spToPx(MAX_SIZE_SP);
        float size = savedInstanceState != null
                ? savedInstanceState.getFloat(STATE_SIZE, spToPx(DEFAULT_SIZE_SP))
                : spToPx(DEFAULT_SIZE_SP);
        sizeBar.setMax(Math.round(mMaxSize - mMinSize));
        sizeBar.setProgress(Math.round(size - mMinSize));
        mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        sizeBar.setOnSeekBarChangeListener(this);

        mInput.addTextChangedListener(this);
        String text = intent.getStringExtra("text");
        if (savedInstanceState == null && text != null) {
            mInput.setText(text);
            mInput.setSelection(text.length());
        }
        updateDone();

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                String text = mInput.getText().toString();
                // For a new overlay (no text handed in) a blank text is no text.
                if (getIntent().getStringExtra("text") != null || text.trim().length() > 0) {
                    result.putExtra("text", text);
                }
                result.putExtra("size", mInput.getTextSize());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.enter_text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(STATE_SIZE, mInput.getTextSize());
    }

    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * A title needs some text; an overlay may be emptied, which its screen treats as cleared.
     */
    private void updateDone() {
        mDone.setEnabled(mMode != MODE_TITLE || mInput.getText().toString().trim().length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateDone();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMinSize + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
