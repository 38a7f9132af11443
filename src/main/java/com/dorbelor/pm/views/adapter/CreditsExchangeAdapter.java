/*
 * Binds ScoreBean items to rows showing a picture, a name and the expend value. The list is
 * replaced as a whole by the second constructor or updateData, neither of which calls
 * notifyDataSetChanged, so callers must trigger the redraw. Pictures load through the shared
 * ImageLoader, with the same placeholder drawable passed for all three display options.
 */
package com.dorbelor.pm.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.model.ScoreBean;

import java.util.ArrayList;

public class CreditsExchangeAdapter extends BaseAdapter
{
    private ArrayList<ScoreBean> mScoreBeanList;
    private Context mContext;
    private DisplayImageOptions options;

    public CreditsExchangeAdapter(Context context)
    {
        mScoreBeanList = new ArrayList<ScoreBean>();
        mContext = context;
        options = BaseApplication.getInstance().getDisplayImageOptions(R.drawable.image_small_loding,
                R.drawable.image_small_loding, R.drawable.image_small_loding);
    }

    public CreditsExchangeAdapter(Context context, ArrayList<ScoreBean> scorebeanlist)
    {
        this(context);
        // The caller's list is kept by reference, not copied, so later changes to it show at the
        // next redraw.
        mScoreBeanList = scorebeanlist;
    }

    public void updateData(ArrayList<ScoreBean> scorebeanlist)
    {
        // Only swaps the reference; the caller must call notifyDataSetChanged afterwards.
        mScoreBeanList = scorebeanlist;
    }

    @Override
    public int getCount()
    {
        return mScoreBeanList != null ? mScoreBeanList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Null comes back only for a null or empty list; for a non-empty list the index goes
        // straight to ArrayList.get.
        return mScoreBeanList != null && mScoreBeanList.size() > 0 ? mScoreBeanList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        ScoreBean itemData = mScoreBeanList.get(position);
        // Rows are inflated once and their child views cached in the tag; recycled rows reuse
        // both.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_creditsexchange_item, null);

            holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.exchange_pic);
            holder.mName = (TextView) convertView.findViewById(R.id.exchange_name);
            holder.mScore = (TextView) convertView.findViewById(R.id.exchange_score);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (itemData != null)
        {
            String imgURL = itemData.getPic();
            // A picture path that does not start with http is treated as relative and gets the
            // upload base address prefixed.
            if (!TextUtil.StartWithHttp(imgURL))
            {
                imgURL = "http://images.example/volunteer/upload/" + imgURL;
            }
            ImageLoader.getInstance().displayImage(imgURL, holder.mIcon, options);
            holder.mName.setText(itemData.name);
            // String.valueOf turns expend into the text shown as the item's cost.
            holder.mScore.setText(String.valueOf(itemData.expend));
        }
        return convertView;
    }


    /**
     * Child views of one row, cached in the row's tag.
     */
    private class ViewHolder
    {
        ImageView mIcon;
        TextView mName;
        TextView mScore;
    }
}
