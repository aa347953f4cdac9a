/*
 * Shows and hides a bar of icon buttons to match the state of a video screen, as an Observer of
 * VideoActivityState. The constructor inflates the layout, reads a mode attribute (default or
 * edit) and sets the starting visibility of the icons for that mode. update then sets each icon's
 * visibility from the current state. It also slides and fades the whole bar when fine tuning
 * starts or stops, which it detects by comparing with the previous state. The default bar is shown
 * outside fine tuning; the edit bar is shown during it, except during center, filter or text
 * overlay tuning. Orientation is read once at construction and decides whether the bar moves along
 * X or Y.
 */
package com.tallefen.engine.clip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallefen.engine.R;
import com.tallefen.engine.VideoActivityState;
import com.tallefen.engine.utils.FileHelper;

import java.util.Observable;
import java.util.Observer;

public class IconBarControl extends LinearLayout implements Observer {

	/**
	 * Values of the modeBar styleable attribute. Any other value makes both the constructor's
	 * setup and update's mode branches do nothing.
	 */
	private static final int ICON_BAR_MODE_DEFAULT = 0;
	private static final int ICON_BAR_MODE_EDIT = 1;

	/**
	 * An instance initializer runs after the LinearLayout constructor, so getResources already has
	 * a context here.
	 */
	private final int ANIMATION_DURATION = getResources().getInteger(R.integer.default_animation_duration);

	private int mBarMode;
	/**
	 * Overwritten in the constructor from the current configuration; it is not refreshed on later
	 * orientation changes.
	 */
	private boolean mIsLandscape = true;

	private View mBackButton;
	private View mGotoButton;
	private View mMuteIcon;
	private View mRotateButton;
	private View mFullScreenButton;
	private View mDeleteButton;
	private View mCardboardButton;
	private View mReorientButton;
	private View mFilterButton;
	private View mTextOverlayButton;
	private ImageView mMuteImage;
	/**
	 * Holds only the delayed show posted in update's portrait edit branch, so clearing all its
	 * callbacks cancels exactly that show.
	 */
	private final Handler mHandler = new Handler();


	public IconBarControl(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// inflate adds the layout as children of this view, so the findViewById calls below search
		// those children.
		inflate(context, R.layout.component_icon_bar, this);

		// Only the back and goto buttons are null-checked before use; the other lookups are
		// dereferenced directly here and in update.
		mBackButton = findViewById(R.id.back_to_editing_icon);
		mGotoButton = findViewById(R.id.open_video_icon);
		mMuteIcon = findViewById(R.id.mute_icon);
		mRotateButton = findViewById(R.id.rotate_right_icon);
		mFullScreenButton = findViewById(R.id.full_screen_icon);
		mDeleteButton = findViewById(R.id.icon_delete);
		mCardboardButton = findViewById(R.id.icon_cardboard);
		mReorientButton = findViewById(R.id.reorient_icon);
		mFilterButton = findViewById(R.id.filter_icon);
		mTextOverlayButton = findViewById(R.id.text_overlay_icon);

		mMuteImage = (ImageView) findViewById(R.id.mute_icon_image);

		// No default style is given. The finally block recycles the TypedArray even if reading the
		// attribute throws.
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconBarControl, 0, 0);

		try {
			mBarMode = a.getInteger(R.styleable.IconBarControl_modeBar, ICON_BAR_MODE_DEFAULT);
		} finally {
			a.recycle();
		}

		mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// This only turns icons on. Icons not named keep their layout visibility until the first
		// update.
		switch(mBarMode) {
			case ICON_BAR_MODE_DEFAULT:
				if(mGotoButton != null) mGotoButton.setVisibility(VISIBLE);
				mMuteIcon.setVisibility(VISIBLE);
				mRotateButton.setVisibility(VISIBLE);
				mFullScreenButton.setVisibility(VISIBLE);
				mDeleteButton.setVisibility(VISIBLE);
				break;
			case ICON_BAR_MODE_EDIT:
				if(mBackButton != null) mBackButton.setVisibility(VISIBLE);
				mRotateButton.setVisibility(VISIBLE);
				break;
		}
	}


	//======================================================================================================================
	// ANIMATION METHODS
	//======================================================================================================================

	/** Hides this View with a nice fade out animation. */
	private void hideAnimated(final int endPosition) {
		// The bar is made visible first so the fade can be seen. The end listener sets GONE and
		// restores translation and alpha, so a later plain setVisibility(VISIBLE) shows the bar in
		// place. For example, with a landscape width of 120, update passes -120 and the bar drifts
		// left by 120 while it fades.
		if (mIsLandscape) {
			setVisibility(View.VISIBLE);
			this.animate().translationX(endPosition).alpha(0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					setVisibility(GONE);
					setTranslationX(0);
					setAlpha(1);
				}
			});
		} else {
			setVisibility(View.VISIBLE);
			this.animate().translationY(endPosition).alpha(0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animator) {
					setVisibility(GONE);
					setTranslationY(0);
					setAlpha(1);
				}
			});
		}
	}

	/** Shows this View with a nice fade in animation. */
	private void showAnimated(int startPosition) {
		// The bar is placed at the offset and made fully transparent before it becomes visible, so
		// it never flashes at its final position. It then animates back to translation 0 and alpha
		// 1.
		if (mIsLandscape) {
			setTranslationX(startPosition);
			setAlpha(0f);
			setVisibility(View.VISIBLE);
			this.animate().translationX(0).alpha(1).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					setVisibility(VISIBLE);
				}
			});
		} else {
			setTranslationY(startPosition);
			setAlpha(0f);
			setVisibility(View.VISIBLE);
			this.animate().translationY(0).alpha(1).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
					setVisibility(VISIBLE);
				}
			});
		}
	}


	//======================================================================================================================
	// OBSERVER METHODS
	//======================================================================================================================
	@Override
	public void update(Observable observable, Object data) {
		// The cast assumes every observable that notifies this view is a VideoActivityState.
		VideoActivityState currentState = (VideoActivityState) observable;
		VideoActivityState prevState = currentState.getPreviousState();
		int visibility;

		// Used for the icons that need only a loaded video: a URI means VISIBLE, no URI means
		// GONE.
		visibility = currentState.getVideoUri() != null ? VISIBLE : GONE;
		// True only when there is a URI and the content is neither a clip nor a movie. Icons tied
		// to videoVisibility follow this.
		boolean isVideo = !(currentState.getVideoUri() == null || currentState.isClip() || currentState.isMovie());
		int videoVisibility = isVideo ? VISIBLE : GONE;
		boolean isRemoteVideo = FileHelper.isRemoteUri(currentState.getVideoUri());

		switch(mBarMode) {
			case ICON_BAR_MODE_DEFAULT:
				mMuteIcon.setVisibility(visibility);
				// The delete icon is hidden when there is no video or when the state reports GoPro
				// content.
				mDeleteButton.setVisibility(currentState.getVideoUri() == null || currentState.isGoPro() ? GONE : VISIBLE);
				// A spherical video always hides rotate; otherwise rotate follows videoVisibility.
				mRotateButton.setVisibility(currentState.isSpherical() ? GONE : videoVisibility);
				mFullScreenButton.setVisibility(visibility);
				mCardboardButton.setVisibility(currentState.isSpherical()?VISIBLE:GONE);
				break;
			case ICON_BAR_MODE_EDIT:
				if(mBackButton != null) mBackButton.setVisibility(videoVisibility);
				mRotateButton.setVisibility(currentState.isSpherical() ? GONE : videoVisibility);
				// Reorient is offered only for spherical videos that are not remote. Filter and
				// text overlay are also hidden for remote videos.
				mReorientButton.setVisibility(currentState.isSpherical() && !isRemoteVideo ? VISIBLE : GONE);
				mFilterButton.setVisibility(isRemoteVideo ? GONE : videoVisibility);
				mTextOverlayButton.setVisibility(isRemoteVideo ? GONE : videoVisibility);
				break;
		}

		// Each mode animates only on a change in fine tuning from the previous state; without a
		// previous state it sets visibility directly. The default bar enters from the left or
		// bottom, the edit bar from the right or top.
		if(mBarMode == ICON_BAR_MODE_DEFAULT) {
			if(!currentState.getIsFineTuning()) {
				if(prevState != null && prevState.getIsFineTuning()) {
					// In landscape with width 80, showAnimated starts at translationX -80 and
					// slides to 0.
					showAnimated(mIsLandscape ? -getWidth() : getHeight());
				} else setVisibility(View.VISIBLE);

			} else {
				if(prevState != null && !prevState.getIsFineTuning()) {
					hideAnimated(mIsLandscape ? -getWidth() : getHeight());
				} else setVisibility(View.GONE);
			}
		} else if(mBarMode == ICON_BAR_MODE_EDIT) {
			if(currentState.getIsFineTuning()) {
				if(prevState != null && !prevState.getIsFineTuning()) {
					showAnimated(mIsLandscape ? getWidth() : -getHeight());
				} else if(currentState.getIsCenterTuning() || currentState.getIsFilterTuning() || currentState.getIsTextOverlayTuning()) {
					mHandler.removeCallbacksAndMessages(null);
					setVisibility(View.GONE);
				} else {
					if(mIsLandscape) {
						setVisibility(View.VISIBLE);
					} else {
						// In portrait, showing waits one animation duration so it comes after the
						// animations running at the same time. The Handler posts on the looper of
						// the thread that created the view; hiding drops a show still waiting.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setVisibility(VISIBLE);
							}
						}, ANIMATION_DURATION);
					}
				}
			} else {
				// Leaving fine tuning hides the edit bar toward the side it entered from.
				if(prevState != null && prevState.getIsFineTuning()) {
					hideAnimated(mIsLandscape ? getWidth() : -getHeight());
				} else setVisibility(View.GONE);
			}
		}


		// The mute image is refreshed on every update in both modes, whether or not its icon is
		// visible.
		if(currentState.getIsMuted()) {
			mMuteImage.setImageResource(R.drawable.ic_volume_off_white_24dp);
		} else {
			mMuteImage.setImageResource(R.drawable.ic_volume_up_white_24dp);
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
