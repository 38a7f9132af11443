/*
 * Binds ShopInfo items to rows with a picture, a name, details and selling info, the last rendered
 * from HTML markup. Data comes in through the second constructor or updateData, which only swap
 * the list reference, so redraws are left to the caller. Pictures load through the shared
 * ImageLoader with one placeholder drawable for all three display options.
 */
package com.dorbelor.pm.views.adapter;

import android.content.Context;
import android.text.Html;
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
import com.dorbelor.pm.model.ShopInfo;

import java.util.ArrayList;

public class ShopBusinessAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    private ArrayList<ShopInfo> mDataList;
    private DisplayImageOptions options;

    public ShopBusinessAdapter(Context context)
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = BaseApplication.getInstance().getDisplayImageOptions(R.drawable.image_small_loding, R.drawable.image_small_loding, R.drawable.image_small_loding);
    }

    public ShopBusinessAdapter(Context context, ArrayList<ShopInfo> shopinfolist)
    {
        this(context);
        // The caller's list is kept by reference, not copied.
        mDataList = shopinfolist;
    }

    public void updateData(ArrayList<ShopInfo> shopinfolist)
    {
        // Only swaps the reference; call notifyDataSetChanged afterwards.
        mDataList = shopinfolist;
    }

    @Override
    public int getCount()
    {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public ShopInfo getItem(int position)
    {
        // Null comes back only for a null or empty list; for a non-empty list the index goes
        // straight to ArrayList.get.
        return mDataList != null && mDataList.size() > 0 ? mDataList.get(position) : null;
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
        ShopInfo itemData = getItem(position);

        // No row is built when getItem finds no item.
        if (itemData == null)
        {
            return null;
        }
        if (convertView == null)
        {
            // Inflating against the parent without attaching gives the row the parent's layout
            // parameters.
            convertView = mInflater.inflate(R.layout.activity_shoplist_item, parent, false);
            holder = new ViewHolder();
            holder.mShopPic = (ImageView) convertView.findViewById(R.id.shop_pic);
            holder.mShopTitle = (TextView) convertView.findViewById(R.id.shop_title);
            holder.mShopDetail = (TextView) convertView.findViewById(R.id.shop_detail);
            holder.mShopInfo = (TextView) convertView.findViewById(R.id.shop_info);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        if (itemData != null)
        {
            holder.mShopTitle.setText(itemData.name);
            holder.mShopDetail.setText(itemData.details);
            // sellinginfo is parsed as HTML, so markup in it is shown as styled text rather than
            // as raw tags.
            holder.mShopInfo.setText(Html.fromHtml(itemData.sellinginfo));
            String strPicURL = itemData.getPic();
            // A picture path that does not start with http is treated as relative and gets the
            // upload base address prefixed.
            if (!TextUtil.StartWithHttp(strPicURL))
            {
                strPicURL = "http://images.example/volunteer/upload/" + strPicURL;
            }
            ImageLoader.getInstance().displayImage(strPicURL, holder.mShopPic, options);
        }
        return convertView;
    }

    /**
     * Child views of one row, cached in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        public ImageView mShopPic;
        public TextView mShopTitle; // 商家户名
        public TextView mShopDetail;   //  商家简要介绍
        public TextView mShopInfo;
    }
}
