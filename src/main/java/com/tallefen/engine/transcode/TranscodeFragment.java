/*
 * Runs one TranscodeObservable job in a retained fragment and relays its lifecycle to the hosting
 * activity, which acts as a TranscodeListener. onCreate subscribes to the job on the io scheduler,
 * with events delivered on the main thread. onActivityCreated reports onInit while the job is
 * still running, onNext reports progress, and onCompleted or onError reports the final result and
 * unsubscribes. Events that arrive while no activity is attached are dropped, not queued.
 */
package com.tallefen.engine.transcode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TranscodeFragment extends Fragment implements Observer<TranscodeRequest> {

    private Subscription mSubscription;
    private TranscodeObservable mObservable;

    public interface TranscodeListener {

        void onInit(TranscodeResponse.ResponseType id);

        void onProgressUpdate(TranscodeResponse.ResponseType id, float progress);

        void onSuccess(TranscodeResponse.ResponseType id, TranscodeResponse result);

        void onError(TranscodeResponse.ResponseType id, Throwable e);

    }

    private TranscodeListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TranscodeListener; any other context throws
        // ClassCastException here.
        mListener = (TranscodeListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the subscription running across activity recreation, and
        // onAttach then takes the new activity as the listener.
        setRetainInstance(true);

        // init() must be called before the fragment is added, because the subscription starts here
        // using mObservable. A fragment that the framework recreates after the process died has
        // none: its job died with the process, so it runs nothing.
        if (mObservable == null) {
            return;
        }
        mSubscription = Observable.create(mObservable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mObservable == null) {
            return;
        }

        TranscodeResponse result = mObservable.getRequest().getResponse();

        // Skipped when the job ended before the activity was ready, because onCompleted and
        // onError unsubscribe; so onInit never follows a final result.
        if (!mSubscription.isUnsubscribed()) {
            mListener.onInit(result.getResponseType());
        }
    }

    public TranscodeFragment init(TranscodeObservable observable) {
        mObservable = observable;

        return this;
    }

    public void destroy() {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCompleted() {
        if (!isDetached() && mListener != null) {
            TranscodeResponse result = mObservable.getRequest().getResponse();
            mListener.onSuccess(result.getResponseType(), result);
        }

        destroy();
    }

    @Override
    public void onError(Throwable e) {
        if (!isDetached() && mListener != null) {
            TranscodeResponse result = mObservable.getRequest().getResponse();
            mListener.onError(result.getResponseType(), e);
        }

        e.printStackTrace();

        destroy();
    }

    @Override
    public void onNext(TranscodeRequest transcodeRequest) {
        // Progress and response type are read from the response held by mObservable's request.
        if (!isDetached() && mListener != null) {
            TranscodeResponse result = mObservable.getRequest().getResponse();
            mListener.onProgressUpdate(result.getResponseType(), result.getProgress());
        }

    }
}
