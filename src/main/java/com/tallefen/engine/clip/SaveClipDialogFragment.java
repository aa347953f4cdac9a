/*
 * Runs a video trim in a dimmed, full-screen dialog and reports the outcome to its
 * EditVideoActivity. buildBundle packs the arguments, and onCreate turns them into a
 * TranscodeRequest. onActivityCreated stops the player and subscribes this fragment to a
 * MediaTrimObservable that runs on an I/O thread and delivers on the main thread. onNext draws
 * percentage progress, onCompleted shows the success view, whose callback notifies the activity
 * and dismisses, and onError shows an alert. The instance is retained across recreation, and
 * cancelling deletes the partial output file.
 */
package com.tallefen.engine.clip;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tallefen.engine.BaseDialogFragment;
import com.tallefen.engine.R;
import com.tallefen.engine.transcode.MediaTrimObservable;
import com.tallefen.engine.transcode.TranscodeObservable;
import com.tallefen.engine.transcode.TranscodeRequest;
import com.tallefen.engine.uicommon.CircularProgressView;
import com.tallefen.engine.uicommon.SuccessView;
import com.tallefen.engine.utils.AnalyticsHelper;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.ShareHelper;
import com.tallefen.engine.utils.UnclipAlertDialogFragment;

import java.io.File;
import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SaveClipDialogFragment extends BaseDialogFragment implements Observer<TranscodeRequest> {
	private static final String START_TIME_KEY = "startTime";
	private static final String END_TIME_KEY = "endTime";
    private static final String VIDEO_ROTATION_KEY = "videoRotation";
    public static final String ORIGIN_ROTATION_KEY = "originRotation";
    public static final String IS_SPHERICAL_KEY = "isSpherical";
    public static final String ROLL_KEY = "roll";
    private static final String PITCH_KEY = "pitch";
    private static final String HEADING_KEY = "heading";
    private static final String INPUT_KEY = "input";
    private static final String OUTPUT_KEY = "output";

	public static final String SHADER_KEY = "shader";
	protected EditVideoActivity mActivity;
	public static final String TEXT_OVERLAY_IMAGE_PATH = "textOverlayImagePath";

	private String textOverlayImagePath;

    /**
     * Callbacks for a clip save's outcome; the four that this fragment calls on mActivity carry
     * the same names.
     */
    public interface ProgressListener {
		void onError();
		void onCancel();
		void onSaveTaskDone(Uri localUri);
		void onClippingDone();
		void stopPlayer();
	}
	
	protected int mClipStartTime;
	protected int mClipEndTime;
	protected CircularProgressView mProgressBar;
	protected SuccessView mSuccessView;
	/**
	 * Set only in onCompleted; onDismiss reports a cancel to the activity while it is still false.
	 */
	protected boolean mIsCompleted = false;
    protected boolean mIsIndeterminate;
	protected TranscodeRequest mTrimData;
	protected TextView mTextPercentage;
	protected Button mCancelButton;
	protected Subscription mTrimSubscription;
	protected View mProgressLayout;
	/**
	 * Result of a shown success, kept on the retained instance so a recreated view can show it
	 * again.
	 */
	protected Uri mUri;
	protected boolean mIsLocal;

	public static SaveClipDialogFragment newInstance(String input, String output, int startPosition, int endPosition,
	                                                 int videoRotation, int originRotation, boolean isSpherical,
	                                                 int heading, int pitch, int roll, String shader,
													 String textOverlayImagePath) {
		SaveClipDialogFragment f = new SaveClipDialogFragment();
		f.setArguments(
                buildBundle(input, output, startPosition, endPosition, videoRotation, originRotation, isSpherical,
                        heading, pitch, roll, shader, textOverlayImagePath)
        );
		return f;
	}

	/**
	 * Every argument is stored, null strings included; onCreate falls back to a generated output
	 * path when the output is null.
	 */
	protected static Bundle buildBundle(String input, String output, int startPosition, int endPosition, int videoRotation,
	                                    int originRotation, boolean isSpherical, int heading, int pitch, int roll,
	                                    String shader, String textOverlayImagePath) {
		Bundle args = new Bundle();
		args.putInt(START_TIME_KEY, startPosition);
		args.putInt(END_TIME_KEY, endPosition);
		args.putInt(VIDEO_ROTATION_KEY, videoRotation);
		args.putInt(ORIGIN_ROTATION_KEY, originRotation);
		args.putBoolean(IS_SPHERICAL_KEY, isSpherical);
		args.putInt(HEADING_KEY, heading);
		args.putInt(PITCH_KEY, pitch);
		args.putInt(ROLL_KEY, roll);
		args.putString(INPUT_KEY, input);
		args.putString(OUTPUT_KEY, output);
		args.putString(SHADER_KEY, shader);
		args.putString(TEXT_OVERLAY_IMAGE_PATH, textOverlayImagePath);
		return args;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// While mIsIndeterminate is set, none of the setup below runs.
		if (mIsIndeterminate)
			return;

		// The host must be an EditVideoActivity, or this cast throws ClassCastException.
		mActivity = (EditVideoActivity) getActivity();

		mProgressBar.setIndeterminate(false);
		mTextPercentage.setVisibility(View.VISIBLE);
		mCancelButton.setVisibility(View.VISIBLE);

		// With saved state, no new trim is started: this retained instance is still the subscriber
		// of the earlier one, and only a success already shown is restored.
		if (savedInstanceState != null) {
			if (mUri != null)
				showSuccess(mUri, mIsLocal);
		} else {
            mActivity.stopPlayer();

            TranscodeObservable trimTask = new MediaTrimObservable(mActivity.getApplicationContext(), mClipStartTime,
                    mClipEndTime, textOverlayImagePath).setRequest(mTrimData);

            // subscribeOn runs the trim on an I/O thread; observeOn moves onNext, onCompleted and
            // onError to the main thread, where they can update views.
            mTrimSubscription = Observable.create(trimTask)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SaveClipDialogFragment.this);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        String uriString = getArguments().getString(INPUT_KEY);
		Uri inputVideoUri = Uri.parse(uriString);
		// The clip times are read before the output key because getDefaultOutput builds the file
		// name from them.
		mClipStartTime = getArguments().getInt(START_TIME_KEY);
		mClipEndTime = getArguments().getInt(END_TIME_KEY);
		// The default argument is evaluated eagerly, so getDefaultOutput runs even when an output
		// is given; Bundle returns it only when the key is missing or holds null.
		String outputVideoUri = getArguments().getString(OUTPUT_KEY, getDefaultOutput(inputVideoUri));
        int videoRotation = getArguments().getInt(VIDEO_ROTATION_KEY);
        int originRotation = getArguments().getInt(ORIGIN_ROTATION_KEY);
        boolean isSpherical = getArguments().getBoolean(IS_SPHERICAL_KEY);
		String shader = getArguments().getString(SHADER_KEY);
		int heading = getArguments().getInt(HEADING_KEY);
		int pitch = getArguments().getInt(PITCH_KEY);
		int roll = getArguments().getInt(ROLL_KEY);
		this.textOverlayImagePath = getArguments().getString(TEXT_OVERLAY_IMAGE_PATH);

		File outputVideoFile = new File(outputVideoUri);
		mTrimData = new TranscodeRequest()
                .setSource(inputVideoUri)
                .setTarget(outputVideoFile)
                .setRotation(videoRotation)
                .setOriginRotation(originRotation)
                .setYaw(heading)
                .setPitch(pitch)
                .setRoll(roll)
                .setSpherical(isSpherical)
                .setShader(shader);

		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
		// Retaining keeps mTrimData, the subscription and the result fields across a configuration
		// change; onDismiss skips all of its work while retention is still set.
		setRetainInstance(true);
	}

	protected String getDefaultOutput(Uri inputVideoUri) {
		// For start 5000 and end 12000, the name is a current-millis timestamp, "_", the input's
		// last path segment and the clip_name_suffix string, then 5000-7000.mp4, that is, the
		// start and the length.
		return FileHelper.getVideoStorageDir(true).getPath() + "/" + System.currentTimeMillis()
                + "_" + inputVideoUri.getLastPathSegment() + getResources().getString(R.string.clip_name_suffix)
                + mClipStartTime + "-" + (mClipEndTime - mClipStartTime) + ".mp4";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.dialog_save_clip, container, false);
		mProgressBar = (CircularProgressView) v.findViewById(R.id.clip_progress_bar);
		mTextPercentage = (TextView) v.findViewById(R.id.text_save_percentage);

		mCancelButton = (Button) v.findViewById(R.id.button_save_cancel);
		mSuccessView = (SuccessView) v.findViewById(R.id.success_view);
		mProgressLayout = v.findViewById(R.id.clip_progress);

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.sendEvent(getActivity(), "cancel", "clip_creation", null);
				// The partial output is deleted before dismissing; the dismissal then unsubscribes
				// and reports a cancel.
				cleanup();
				dismiss();
			}
		});

		Window window = getDialog().getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Dims what lies behind the dialog to 40% and hides the status bar.
		wlp.dimAmount = 0.4f;
		wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(wlp);

		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// While retained, this returns before anything below, so only dismiss(), which clears
		// retention first, leads to the unsubscribe and the cancel report.
		if (getRetainInstance())
			return;

		super.onDismiss(dialog);

		if (mTrimSubscription != null && !mTrimSubscription.isUnsubscribed())
			mTrimSubscription.unsubscribe();

		if (!mIsCompleted)
			mActivity.onCancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancelled dialog is handled like the cancel button, minus the analytics event.
		cleanup();
		dismiss();
	}

	void cleanup() {
		if (mTrimData != null) {
			File file = mTrimData.getTarget();
			// A missing target or a failed delete is ignored.
			if (file != null && file.exists())
				file.delete();
		}
	}

	@Override
	public void dismiss() {
		// Retention must be cleared before super.dismiss() so that onDismiss sees false and runs
		// its unsubscribe and cancel logic.
		setRetainInstance(false);
		super.dismiss();
	}

	protected void showSuccess(final Uri uri, final boolean isLocal) {
        // Saved first so that onActivityCreated can call this again after recreation.
        mUri = uri;
        mIsLocal = isLocal;
		mProgressLayout.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
		// Handed to mSuccessView to run: a null uri calls onClippingDone, otherwise the activity
		// gets the uri and a local clip is shared; both paths then dismiss.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (uri == null) {
					mActivity.onClippingDone();
				} else {
					mActivity.onSaveTaskDone(uri);
					if (isLocal)
						ShareHelper.shareClip(mActivity, uri);
				}
				dismiss();
			}
		};
		mSuccessView.setRunnable(runnable);
		mSuccessView.setState(true, isLocal);
		mSuccessView.show();
	}

	@Override
	public void onCompleted() {
        // Set before showSuccess so the later dismiss does not report a cancel; the result is
        // always passed as local and so is shared.
        mIsCompleted = true;
		Uri output = mTrimData.getResponse().getResult();
        showSuccess(output, true);
	}

	@Override
	public void onError(Throwable e) {
        e.printStackTrace();
		// Any failed trim, an I/O error as much as an IllegalStateException, shows an alert and
		// dismisses, which reports a cancel to the activity.
		if (e instanceof Exception) {
			UnclipAlertDialogFragment alertDialog = new UnclipAlertDialogFragment();
			alertDialog.getBuilder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.video_clipping_error_title)
					.setMessage(R.string.video_clipping_error_message)
					.setPositiveButton(R.string.video_clipping_error_ok, null);
		    alertDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                    getString(R.string.alert_dialog_tag));
			dismiss();
		}
	}

	@Override
	public void onNext(TranscodeRequest request) {
        // The fraction is scaled to a percentage and capped: 0.876 gives 87 after truncation, and
        // 1.02 gives 102, which becomes 100.
        int progress = Math.min((int) (request.getResponse().getProgress() * 100f), 100);
		mProgressBar.setProgress(progress);
		mProgressBar.invalidate();
		// Locale.US keeps the digits ASCII whatever the device locale.
		mTextPercentage.setText(String.format(Locale.US, "%d%%", progress));
	}
}
