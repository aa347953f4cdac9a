/*
 * Shows GoproWirelessAP items as a grid of tiles, MAX_SIZE per row, placed with RelativeLayout
 * rules keyed on sequential view ids starting at 1. Items given to add or addAll go into the
 * mItemsToAdd queue and are placed one at a time: the end of each tile's fade-in calls the private
 * add() for the next, until the queue is empty and mIsReady is set again. Each new row sits at the
 * top and pushes earlier rows down. A tap moves the chosen tile to the centre, fades the others
 * and, when that 500 ms animation ends, passes the item to the OnItemClickListener.
 */
package com.android.photos.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallefen.R;
import com.tallefen.gopro.model.GoproWirelessAP;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GoproLayout extends RelativeLayout implements View.OnClickListener {

	/**
	 * Field initializers run after the View constructor, so getResources is usable here; this is
	 * the number of tiles per row.
	 */
	private final int MAX_SIZE = getResources().getInteger(R.integer.gopro_layout_size);

	private OnItemClickListener mListener;
	private View mEmptyView;

	private Animation mSlideOutAnimation;
	private Animation mSlideDownAnimation;
	private Animation mFadeOutAnimation;

	/**
	 * Ids come from incrementAndGet, so tiles are numbered 1, 2, 3… in the order they were added,
	 * and the findViewById(n) loops rely on that; clear resets it to 0.
	 */
	private AtomicInteger mIdCounter = new AtomicInteger();
	/**
	 * mRightAnchor is the id the next tile is placed right of, 0 at a row start; mBelowAnchor is
	 * the first id of a row that has just filled, otherwise 0.
	 */
	private int mRightAnchor = 0, mBelowAnchor = 0;
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Each finished fade-in places the next queued item, which gives the one-at-a-time
			// chain.
			add();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	private LinkedList<GoproWirelessAP> mItemsToAdd = new LinkedList<GoproWirelessAP>();
	private volatile boolean mIsReady = true;

	public interface OnItemClickListener {

		public void onItemClick(GoproWirelessAP item);
	}

	public GoproLayout(Context context) {
		super(context);
		init(context);
	}

	public GoproLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GoproLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mSlideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_animation);
		mSlideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down_animation);
		mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_animation);
	}

	public void addAll(List<GoproWirelessAP> items) {
		if (items == null)
			return;

		for (GoproWirelessAP item : items)
			add(item);

	}

	public void add(GoproWirelessAP item) {
		mItemsToAdd.add(item);
		// Only the caller that finds no chain running starts one; later items simply wait in the
		// queue.
		if (mIsReady) {
			mIsReady = false;
			add();
		}
	}

	private void animate(int id) {
		Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_animation);
		inAnimation.setAnimationListener(mAnimationListener);

		findViewById(id).startAnimation(inAnimation);

		// With MAX_SIZE 3: ids 2 and 3 slide all earlier tiles, id 4 (diff 3) and id 7 (diff 6)
		// start a new row and slide all earlier tiles down, and ids 5 and 6 move nothing.
		int diff = id - 1;
		if (diff < MAX_SIZE && diff > 0) {
			while (diff > 0) {
				findViewById(diff).startAnimation(mSlideOutAnimation);
				diff--;
			}
		} else if (diff > 0 && diff % MAX_SIZE == 0) {
			while (diff > 0) {
				findViewById(diff).startAnimation(mSlideDownAnimation);
				diff--;
			}
		}
	}

	private void animate(final View view) {
		// Also empties the queue, so no more tiles are added after a tap.
		clearAnimation();

		Animator.AnimatorListener listener = new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (mListener != null)
					mListener.onItemClick((GoproWirelessAP) view.getTag());
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		};

		float x = view.getX() + view.getWidth() / 2;
		float y = view.getY() + view.getHeight() / 2;

		Rect rect = new Rect();
		getLocalVisibleRect(rect);

		// Offsets move the tile's centre to the centre of this layout's visible area while it
		// shrinks to half size and fades to 0.1 alpha.
		view.animate().translationXBy(rect.centerX() - x).translationYBy(rect.centerY() - y).alpha(0.1f).scaleX(0.5f).scaleY(0.5f).setDuration(500).setListener(listener);

		int id = mIdCounter.get();
		while (id > 0) {
			if (id != view.getId()) {
				// Every other tile is made invisible and then given a fade-out.
				findViewById(id).setVisibility(View.INVISIBLE);
				findViewById(id).startAnimation(mFadeOutAnimation);
			}
			id--;
		}
	}

	public void clear() {
		mIdCounter.set(0);
		mRightAnchor = 0;
		mBelowAnchor = 0;
		clearAnimation();
		removeAllViews();

		if (mEmptyView != null)
			mEmptyView.setVisibility(View.VISIBLE);
	}

	@Override
	public void clearAnimation() {
		mItemsToAdd.clear();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).clearAnimation();
		}

	}

	private void add() {
		if (mItemsToAdd.isEmpty()) {
			mIsReady = true;
			return;
		}

		GoproWirelessAP item = mItemsToAdd.poll();

		View view = LayoutInflater.from(getContext()).inflate(R.layout.gopro_list_item, this, false);
		((TextView) view.findViewById(R.id.gopro_name)).setText(item.getName());

		// Each tile is one MAX_SIZE-th of the layout's current width.
		LayoutParams params = new LayoutParams(getWidth() / MAX_SIZE, LayoutParams.WRAP_CONTENT);
		view.setId(mIdCounter.incrementAndGet());
		view.setTag(item);
		view.setOnClickListener(this);
		if (mRightAnchor > 0)
			params.addRule(RelativeLayout.RIGHT_OF, mRightAnchor);
		// RIGHT_OF only sets horizontal position, so pointing at the same column in an older row
		// still works; with MAX_SIZE 3, id 5 goes right of id 2's anchor value 1, and id 6 goes
		// right of 2.
		mRightAnchor = view.getId() % MAX_SIZE;

		addView(view, params);

		// Push the previously completed row below the new item
		if (mBelowAnchor > 0) {
			for (int i = 0; i < MAX_SIZE; i++) {
				View below = findViewById(mBelowAnchor + i);
				LayoutParams bparams = (LayoutParams) below.getLayoutParams();
				bparams.addRule(RelativeLayout.BELOW, view.getId());
			}
		}

		// A full row: remember the id of its first item
		if (view.getId() % MAX_SIZE == 0) {
			// For an id that is a multiple of MAX_SIZE this is id - MAX_SIZE + 1; for id 6 with
			// MAX_SIZE 3 that is 4, so ids 4 to 6 are put below id 7.
			mBelowAnchor = (view.getId() / MAX_SIZE) * MAX_SIZE - (MAX_SIZE - 1);
		} else {
			mBelowAnchor = 0;
		}

		if (mEmptyView != null)
			mEmptyView.setVisibility(View.GONE);

		// The fade-in started here is what calls add() again for the next queued item.
		animate(view.getId());
	}

	public void setEmptyView(View view) {
		mEmptyView = view;
	}

	@Override
	public void onClick(View v) {
		animate(v);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}
}
