/*
 * Shows SupplyDemandInfo entries as rows with a title, a pairing status and a short description.
 * The list is given once to the constructor, kept by reference and never replaced by this class. A
 * pair_status of 0 shows as waiting to be paired and any other value as paired.
 */
package com.dorbelor.pm.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.model.SupplyDemandInfo;

import java.util.ArrayList;

public class SupplyDemandInfoAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private ArrayList<SupplyDemandInfo> informationList;

    public SupplyDemandInfoAdapter(Context context, ArrayList<SupplyDemandInfo> informationList)
    {
        this.informationList = informationList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return informationList != null ? informationList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Null comes back only when the list itself is null; otherwise the index goes straight to
        // ArrayList.get.
        return informationList != null ? informationList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHodler viewhodler = null;
        if (convertView == null)
        {
            viewhodler = new ViewHodler();
            // Inflating against the parent without attaching gives the row the parent's layout
            // parameters.
            convertView = inflater.inflate(R.layout.infromation_item, parent, false);
            viewhodler.title = ((TextView) convertView.findViewById(R.id.title));
            viewhodler.status = (TextView) convertView.findViewById(R.id.status);
            viewhodler.introduction = (TextView) convertView.findViewById(R.id.introduction);
            convertView.setTag(viewhodler);
        }
        else
        {
            viewhodler = (ViewHodler) convertView.getTag();
        }
        viewhodler.title.setText(informationList.get(position).title);
        // Example: pair_status 0 shows "[等待配对]" (waiting to be paired), while 1 or any other value
        // shows "[已配对]" (paired).
        viewhodler.status.setText(informationList.get(position).pair_status == 0 ? "[等待配对]" : "[已配对]");
        viewhodler.introduction.setText(informationList.get(position).simpledetail);
        return convertView;
    }

    /**
     * Child views of one row, cached in the row's tag; only title, status and introduction are
     * bound in getView.
     */
    private class ViewHodler
    {
        public TextView title;
        public TextView contact_way;
        public TextView introduction;
        public TextView contact;
        public TextView status;
    }
}
