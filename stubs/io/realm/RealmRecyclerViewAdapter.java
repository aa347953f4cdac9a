// Stand-in for Realm's RealmRecyclerViewAdapter (no registry serves a JVM Realm): a RecyclerView
// adapter over an OrderedRealmCollection; with autoUpdate it redraws whenever the results change.
package io.realm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    protected final Context context;
    private final boolean mAutoUpdate;
    private OrderedRealmCollection<T> mData;
    private final RealmChangeListener<RealmResults<T>> mListener = new RealmChangeListener<RealmResults<T>>() {
        @Override
        public void onChange(RealmResults<T> element) {
            notifyDataSetChanged();
        }
    };

    public RealmRecyclerViewAdapter(Context context, OrderedRealmCollection<T> data, boolean autoUpdate) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        this.context = context;
        mAutoUpdate = autoUpdate;
        mData = data;
        listen(data, true);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public OrderedRealmCollection<T> getData() {
        return mData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (data != mData) {
            listen(mData, false);
            listen(data, true);
            mData = data;
        }
        notifyDataSetChanged();
    }

    private void listen(OrderedRealmCollection<T> data, boolean add) {
        if (mAutoUpdate && data instanceof RealmResults) {
            if (add) {
                ((RealmResults<T>) data).addChangeListener(mListener);
            } else {
                ((RealmResults<T>) data).removeChangeListener(mListener);
            }
        }
    }
}
