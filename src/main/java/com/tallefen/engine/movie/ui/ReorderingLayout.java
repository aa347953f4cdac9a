/*
 * A horizontal strip of square thumbnail items inside a scroll view: tapping an item selects it,
 * long-pressing starts a drag that reorders items or deletes one when dropped on a remove target,
 * and registered listeners are told of each selection, shift and removal. A long press hides the
 * pressed item as an empty placeholder and keeps its bitmap. Touch moves then shift that
 * placeholder to whichever item is under the finger, and up or cancel commits the drop. While
 * dragging, dispatchDraw paints the held bitmap on top of the children. Playback callbacks move
 * the highlight and set the duration text, and thumbnails survive state restore as base64 PNG
 * strings.
 */
package com.tallefen.engine.movie.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallefen.engine.R;
import com.tallefen.engine.movie.ProgressListener;
import com.tallefen.engine.movie.ReorderingListener;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.TimeHelper;
import com.tallefen.engine.utils.UiHelper;

import java.util.ArrayList;

public class ReorderingLayout extends RelativeLayout implements View.OnLongClickListener,
		View.OnTouchListener, ViewTreeObserver.OnScrollChangedListener, ProgressListener,
		View.OnClickListener {
	/**
	 * Index of the item last marked selected; setSelected clears it before marking another.
	 */
	private int mCurrentSelection = 0;

	/**
	 * Index of the dragged item when the drag began, reported to listeners on drop.
	 */
	private int mOldIndex;

	/**
	 * The drag view is transparent so we need to draw it manually
	 */
	private Bitmap mBitmap;

	/**
	 * True from a long press until the next up or cancel; click, progress and touch handling all
	 * check it.
	 */
	private volatile boolean mIsDragging = false;

	/**
	 * mBitmapRect covers the whole dragged bitmap; mDrawRect is where it is painted, first the
	 * item's global visible rect, then a square centred on the raw touch point.
	 */
	private Rect mBitmapRect = new Rect(), mDrawRect = new Rect();

	/**
	 * Raw touch point of the last reorder check; smaller moves are ignored in onTouch.
	 */
	private Point mPosition = new Point();

	private Paint mPaint = new Paint();

	/**
	 * Item side length in pixels, also the unit for slide offsets and the move threshold.
	 */
	private int mSize;

	private ImageView mAddView;

	private TextView mRemoveView;

    private TextView mTimeView;

	private View mLeftShadowView;

	private View mRightShadowView;

	/**
	 * During a drag, the current index of the empty placeholder.
	 */
	private int mRemoveIndex;

	/**
	 * During a drag, the index under the finger that the placeholder moves to and is dropped at.
	 */
	private int mAddIndex;

	private ArrayList<ReorderingListener> mListeners = new ArrayList<ReorderingListener>();

	private LinearLayout mLayout;

	private HorizontalScrollView mScrollLayout;

	public ReorderingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ReorderingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReorderingLayout(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_reordering_layout, this);
		mLayout = (LinearLayout) findViewById(R.id.reordering_layout);
		mScrollLayout = (HorizontalScrollView) findViewById(R.id.reordering_scroll);
		mRemoveView = (TextView) findViewById(R.id.reordering_remove);
		mAddView = (ImageView) findViewById(R.id.reordering_add);
		mLeftShadowView = findViewById(R.id.reordering_left_shadow);
		mRightShadowView = findViewById(R.id.reordering_right_shadow);
        mTimeView = (TextView) findViewById(R.id.reordering_time);
		// Touches on the scroll view are routed to onTouch as well, so drag moves keep being
		// handled there.
		mScrollLayout.setOnTouchListener(this);
		mSize = getResources().getDimensionPixelSize(R.dimen.reordering_view_size);
		mScrollLayout.getViewTreeObserver().addOnScrollChangedListener(this);
		int width = getResources().getDimensionPixelSize(R.dimen.reordering_view_margin);
		mPaint.setColor(context.getResources().getColor(R.color.light_purple));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(width);
		setWillNotDraw(false);
	}

	/**
	 * Holds one base64 string per thumbnail plus the duration text; the field order in
	 * writeToParcel must match the Parcel constructor.
	 */
	static class SavedState extends BaseSavedState {
		String mTitle;
        String mDuration;
		ArrayList<String> mBitmaps;
		boolean mHasTitle;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			mBitmaps = in.createStringArrayList();
			mTitle = in.readString();
            mDuration = in.readString();
			mHasTitle = in.readInt() == 1;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeStringList(mBitmaps);
			out.writeString(mTitle);
			out.writeString(mDuration);
			out.writeInt(mHasTitle ? 1 : 0);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Appends one item per saved string; restored items get no duration label and a zero filter
	 * via the two-argument show.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		if (ss.mBitmaps != null) {
			for (String encoded : ss.mBitmaps) {
				add(mLayout.getChildCount());
				show(mLayout.getChildCount() - 1, FileHelper.decodeBase64(encoded));
			}
		}
        mTimeView.setText(ss.mDuration);
	}

	/**
	 * Each item's bitmap is compressed as PNG at quality 100 and base64 encoded, so saved state
	 * grows with every thumbnail.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ArrayList<String> bitmaps = new ArrayList<String>();
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			ReorderingItem item = (ReorderingItem) mLayout.getChildAt(i);
			bitmaps.add(FileHelper.encodeToBase64(item.getImage(), Bitmap.CompressFormat.PNG, 100));
		}
		ss.mBitmaps = bitmaps;
        ss.mDuration = mTimeView.getText().toString();
		return ss;
	}

	public void addListener(ReorderingListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(ReorderingListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Selecting first unselects the previous index, which does not recurse because the flag is
	 * false, and then records the new one. Example: with 2 selected, setSelected(4, true)
	 * unselects child 2, stores 4 and selects child 4. If there are only 3 children, 4 is still
	 * stored but no child is marked.
	 */
	private void setSelected(int index, boolean selected) {
		if (selected) {
			setSelected(mCurrentSelection, false);
			mCurrentSelection = index;
		}
		if (mLayout.getChildCount() > index) {
			mLayout.getChildAt(index).setSelected(selected);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mScrollLayout.getViewTreeObserver().removeOnScrollChangedListener(this);
		mBitmap = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Appends a new item at the end and fills it.
	 */
	public void add(Bitmap image, long duration) {
		add(mLayout.getChildCount());
		show(mLayout.getChildCount() - 1, image, duration);
	}

	/**
	 * Inserts at index, so existing items from index onward move one slot right; the highlight is
	 * cleared first.
	 */
	public void add(int index, Bitmap image, long duration) {
		setSelected(mCurrentSelection, false);
		add(index);
		show(index, image, duration);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the children puts the dragged image on top, and invalidate keeps frames
		// coming so it follows the finger.
		super.dispatchDraw(canvas);
		if (mIsDragging && mBitmap != null) {
			canvas.drawBitmap(mBitmap, mBitmapRect, mDrawRect, null);
			canvas.drawRect(mDrawRect, mPaint);
			invalidate();
		}
	}

	private void remove(int index) {
		mLayout.removeViewAt(index);
		// Content width changed, so shadow visibility is recomputed.
		onScrollChanged();
	}

	/**
	 * Creates an empty mSize square item; a long click starts a drag, a touch is routed to onTouch
	 * and a click selects it.
	 */
	private void add(int index) {
		ReorderingItem child = new ReorderingItem(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSize, mSize);
		child.setLayoutParams(params);
		child.setOnLongClickListener(this);
		child.setOnTouchListener(this);
		mLayout.addView(child, index);
		child.setOnClickListener(this);
	}

	/**
	 * Used for added items: the duration is shown in letter form under a ripple_black filter.
	 */
	private void show(int index, Bitmap image, long duration) {
		ReorderingItem child = (ReorderingItem) mLayout.getChildAt(index);
		child.setImage(image);
		child.setText(TimeHelper.displayRoundedWithLetters(duration));
		child.setFilter(getResources().getColor(R.color.ripple_black));
	}

	private void show(int index, Bitmap image) {
		ReorderingItem child = (ReorderingItem) mLayout.getChildAt(index);
		child.setImage(image);
		child.setFilter(0);
	}

	/**
	 * Blanks the item so it serves as the empty slot while its image is drawn under the finger.
	 */
	private void hide(int index) {
		ReorderingItem child = (ReorderingItem) mLayout.getChildAt(index);
		child.setImage(null);
		child.setText("");
	}

	/**
	 * Slide the views on both sides of the given index back into place
	 */
	private void animateShift(int index) {
		// Items before index start half a size left and the rest half a size right, then slide to
		// 0. With mSize 100 and index 2 of 4 items, items 0 and 1 start at -50, and items 2 and 3
		// start at +50.
		for (int i = 0; i < index; i++) {
			mLayout.getChildAt(i).setTranslationX(-mSize / 2);
			mLayout.getChildAt(i).animate().translationX(0f);
		}
		for (int i = index; i < mLayout.getChildCount(); i++) {
			mLayout.getChildAt(i).setTranslationX(mSize / 2);
			mLayout.getChildAt(i).animate().translationX(0f);
		}
	}

	private void animateAlpha(int index) {
		mLayout.getChildAt(index).setAlpha(0f);
		mLayout.getChildAt(index).animate().alpha(1f);
	}

	/**
	 * Moves the placeholder by removing it and inserting a fresh empty item at addIndex. Each item
	 * that changed slot starts a full size back where it was and slides home. Example: remove 1,
	 * add 3 gives items 1 and 2 starting at +mSize. Remove 3, add 1 gives items 2 and 3 starting
	 * at -mSize.
	 */
	private void animate(int addIndex, int removeIndex) {
		remove(removeIndex);
		add(addIndex);
		if (removeIndex < addIndex) {
			for (int i = removeIndex; i < addIndex; i++) {
				mLayout.getChildAt(i).setTranslationX(mSize);
				mLayout.getChildAt(i).animate().translationX(0f);
			}
		} else {
			for (int i = addIndex + 1; i <= removeIndex; i++) {
				mLayout.getChildAt(i).setTranslationX(-mSize);
				mLayout.getChildAt(i).animate().translationX(0f);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (!mIsDragging) {
			setSelected(mCurrentSelection, false);
			mBitmap = ((ReorderingItem) v).getImage();
			mBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			Rect bound = new Rect();
			v.getGlobalVisibleRect(bound);
			mDrawRect.set(bound);
			// All three indices start at the pressed item, so a drop without movement reports
			// onShift(i, i).
			mAddIndex = mRemoveIndex = mOldIndex = mLayout.indexOfChild(v);
			hide(mRemoveIndex);
			mIsDragging = true;
			mRemoveView.setVisibility(View.VISIBLE);
			// The remove target shows disabled with the drag text and fades in.
			mRemoveView.setEnabled(false);
			mRemoveView.setText(getResources().getString(R.string.reordering_drag));
			mRemoveView.setAlpha(0f);
			mRemoveView.animate().alpha(1f);
			invalidate();
			for (ReorderingListener listener : mListeners) {
				listener.onStartUpdate();
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (!mIsDragging) {
			int index = mLayout.indexOfChild(v);
			setSelected(index, true);
			for (ReorderingListener listener : mListeners) {
				listener.onStartUpdate();
				listener.onProgress(index, 0);
			}
		}
	}

	/**
	 * Returns the first child that UiHelper.isInBound reports as containing the raw point, or
	 * null.
	 */
	private View getTouchedView(int x, int y) {
		View view;
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			view = mLayout.getChildAt(i);
			if (UiHelper.isInBound(view, x, y)) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Show the correct shadow when we can still scroll left or right
	 */
	@Override
	public void onScrollChanged() {
		// maxScroll is twice the side bar width plus one item size plus the strip width minus this
		// view's width. Example: side bar 40, size 100, strip 600 and width 500 give 280. The left
		// shadow shows when scrollX > 0, and the right one hides once scrollX reaches 280.
		int smartLayoutWidth = getResources().getDimensionPixelOffset(R.dimen.side_bar_width) * 2
				+ getResources().getDimensionPixelOffset(R.dimen.reordering_view_size);
		int maxScroll = smartLayoutWidth + mLayout.getWidth() - getWidth();
		mLeftShadowView.setVisibility(mScrollLayout.getScrollX() > 0 ? VISIBLE : GONE);
		mRightShadowView.setVisibility(mScrollLayout.getScrollX() >= maxScroll ? GONE : VISIBLE);
	}

	@Override
	public void onStartUpdate() {
		setSelected(mCurrentSelection, false);
	}

	@Override
	public void onProgress(int index, long progress) {
		if (!mIsDragging) {
			setSelected(index, true);
		}
	}

	@Override
	public void onDuration(long duration) {
        mTimeView.setText(TimeHelper.displayRoundedWithColons(duration));
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (mIsDragging) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDrawRect.set(
						(int) event.getRawX() - mSize / 2,
						(int) event.getRawY() - mSize / 2,
						(int) event.getRawX() + mSize / 2,
						(int) event.getRawY() + mSize / 2);
				// The remove target switches to enabled with the drop text only while the finger
				// is over it.
				if (UiHelper.isInBound(mRemoveView, (int) event.getRawX(), (int) event.getRawY())) {
					mRemoveView.setEnabled(true);
					mRemoveView.setText(getResources().getString(R.string.reordering_drop));
				} else {
					mRemoveView.setEnabled(false);
					mRemoveView.setText(getResources().getString(R.string.reordering_drag));
				}
				// The reorder check is skipped when the local y is above the receiving view, or
				// when the finger moved less than mSize on both axes. Example: mSize 100, last
				// point (300,900), now (350,920) is skipped. The event is still consumed.
				if (event.getY() < 0f
						|| (Math.abs(event.getRawX() - mPosition.x) < mSize && Math.abs(event
								.getRawY() - mPosition.y) < mSize)) {
					return true;
				}
				mPosition.set((int) event.getRawX(), (int) event.getRawY());
				View touched = getTouchedView(mPosition.x, mPosition.y);
				if (touched != null) {
					mAddIndex = mLayout.indexOfChild(touched);
					if (mAddIndex != mRemoveIndex) {
						animate(mAddIndex, mRemoveIndex);
						mRemoveIndex = mAddIndex;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mIsDragging = false;
				// A cancelled drag drops the item where it is, never on the remove target.
				if (event.getAction() == MotionEvent.ACTION_UP
						&& UiHelper.isInBound(mRemoveView, (int) event.getRawX(), (int) event.getRawY())) {
					// Removal deletes the placeholder, slides the neighbours in, selects item 0
					// and reports the original index.
					remove(mAddIndex);
					animateShift(mAddIndex);
					setSelected(0, true);
					for (ReorderingListener listener : mListeners) {
						listener.onRemove(mOldIndex);
					}
				} else {
					// The placeholder takes back the held bitmap without a duration label or
					// filter, fades in and becomes selected.
					show(mAddIndex, mBitmap);
					animateAlpha(mAddIndex);
					setSelected(mAddIndex, true);
					for (ReorderingListener listener : mListeners) {
						listener.onShift(mOldIndex, mAddIndex);
					}
				}
				// Clearing the bitmap stops dispatchDraw from painting the dragged image.
				mBitmap = null;
				mRemoveView.setVisibility(View.GONE);
				break;
			}
			return true;
		}
		return false;
	}

}
