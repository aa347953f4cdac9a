/*
 * Binds a list of Gopro access points to list rows, inflating gopro_list_item for new rows and
 * showing only each access point's name, with quotes stripped by getName.
 */
package com.tallefen.gopro.controller.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tallefen.R;
import com.tallefen.gopro.model.GoproWirelessAP;

import java.util.List;

public class GoproArrayAdapter extends ArrayAdapter<GoproWirelessAP> {

    public GoproArrayAdapter(Context context, List<GoproWirelessAP> accessPoints) {
        // The -1 resource id is never used for inflating, because getView inflates its own layout.
        super(context, -1, accessPoints);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        GoproWirelessAP accessPoint = getItem(position);

        // A recycled row is reused when given; only a fresh row is inflated, left unattached so
        // the list can attach it.
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            itemView = inflater.inflate(R.layout.gopro_list_item, parent, false);
        }

        TextView name = (TextView) itemView.findViewById(R.id.gopro_name);
        name.setText(accessPoint.getName());

        return itemView;
    }
}
