/*
 * Keeps the input's text as large as will fit on one line by stepping the pixel text size between
 * a minimum and a maximum. The bounds come from attributes, or from dimension defaults when there
 * are none. A deletion tries to grow the size and any other edit tries to shrink it. Both rely on
 * getMeasuredLines, which needs the view's laid-out width, so onLayout makes one growth pass for
 * text that was present before the first layout.
 */
package com.tallefen.engine.uicommon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.tallefen.engine.R;

public class AutoSizeTextInput extends TextInputEditText {

    private float mMinSize;
    private float mMaxSize;
    private float mStepSize;
    /**
     * Set on the first layout, so the growth pass in onLayout runs only once.
     */
    private boolean mIsInit = false;

    public AutoSizeTextInput(Context context) {
        super(context);
        initialize (  context, null, 0);
    }

    public AutoSizeTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize (  context, attrs, 0);
    }

    public AutoSizeTextInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize (  context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        mStepSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_step);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoSizeTextInput, defStyle, 0);
            mMinSize =  a.getDimensionPixelSize ( R.styleable.AutoSizeTextInput_as_min_size,    context.getResources().getDimensionPixelSize ( R.dimen.small_text_size ) );
            mMaxSize =  a.getDimensionPixelSize ( R.styleable.AutoSizeTextInput_as_max_size,    context.getResources().getDimensionPixelSize ( R.dimen.large_text_size )  );
            a.recycle();
        } else {
            mMinSize = context.getResources().getDimensionPixelSize ( R.dimen.small_text_size );
            mMaxSize = context.getResources().getDimensionPixelSize ( R.dimen.large_text_size );
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxSize); // START BIG
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Resetting to the maximum first means new text is measured from the top size. The
        // onTextChanged that super.setText triggers then shrinks it as needed.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxSize);
        super.setText(text, type);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A shorter result, such as a deletion, may leave room to grow. An insertion or a
        // same-length replacement can only need shrinking.
        if( lengthAfter < lengthBefore ) {
            increaseFontSize(text.toString());
        } else {
            reduceFontSize(text.toString());
        }
    }

    private void increaseFontSize(String text) {
        float currentSize = getTextSize();
        // when font too small, increase font size
        while(getMeasuredLines(text, currentSize) == 1 && currentSize < mMaxSize ) {
            currentSize += mStepSize;
        }
        // Example: at 40px with step 4, if 44px fits but 48px wraps, the loop stops at 48 and this
        // brings it back to 44. A loop that stops at the maximum still fits and keeps it.
        if (getMeasuredLines(text, currentSize) > 1) {
            currentSize -= mStepSize; // go back one step to fit in current view
        }
        if ( currentSize > getTextSize() ) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        }
    }

    private void reduceFontSize(String text) {
        float currentSize = getTextSize();
        // when font too big, reduce font size
        while( getMeasuredLines(text, currentSize) > 1 && currentSize > mMinSize ) {
            currentSize -= mStepSize;
        }
        if ( currentSize != getTextSize() ) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        }
    }

    /**
     * Estimates the line count as the text's width, at the given size and the view's typeface,
     * divided by the view's width and rounded up. For example, 250px of text in a 100px-wide view
     * gives 3.
     */
    private double getMeasuredLines(String text, float textSize){
        Paint p = new Paint();
        p.setTextSize(textSize);
        p.setTypeface(getTypeface());
        return (int) Math.ceil(p.measureText(text, 0, text.length()) / getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if( !mIsInit ){
            mIsInit = true;
            if( !getText().toString().isEmpty()){
                increaseFontSize(getText().toString());
            }
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Clearing this flag lets the keyboard show the editor's action key instead of a plain
        // Enter.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }
}
