/*
 * Lists PearlInfo items with a picture, title, detail and praise count, and lets a signed-in user
 * toggle a praise on each row. A tap sends a request with 1 to praise or 0 to withdraw, chosen
 * from the item's flag at tap time. Only a type-2 reply flips flag, moves praisenum by one and
 * redraws. mPendingPraise holds items whose request is in flight, so repeat taps on the same item
 * are dropped until the reply or error arrives. Visitors are sent to the login screen instead of
 * sending a request.
 */
package com.dorbelor.pm.views.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.LoginActivity;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.model.PearlInfo;
import com.dorbelor.pm.utils.GlobalValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ExcellentAdapter extends BaseAdapter
{
    private Context mContext;
    private DisplayImageOptions options;
    private ArrayList<PearlInfo> mPearlInfoList;
    /**
     * Items with a praise request in flight; membership follows PearlInfo's equals and hashCode,
     * as with any HashSet.
     */
    private final Set<PearlInfo> mPendingPraise = new HashSet<PearlInfo>();

    public ExcellentAdapter(Context context)
    {
        mContext = context;
        options = BaseApplication.getInstance().getDisplayImageOptions(R.drawable.image_small_loding, R.drawable.image_small_loding, R.drawable.image_small_loding);
    }

    public void updateData(ArrayList<PearlInfo> datalist)
    {
        // Only swaps the reference; the caller must call notifyDataSetChanged for the rows to
        // update.
        mPearlInfoList = datalist;
    }

    @Override
    public int getCount()
    {
        return mPearlInfoList != null && mPearlInfoList.size() > 0 ? mPearlInfoList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mPearlInfoList != null && mPearlInfoList.size() > 0 ? mPearlInfoList.get(position) : null;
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
        // Read straight from the list rather than through getItem; final so the click listener
        // below can capture it.
        final PearlInfo itemData = mPearlInfoList.get(position);
        if (convertView == null)
        {
            // Inflating against the parent without attaching gives the row the parent's layout
            // parameters.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_excellent_item, parent, false);
            holder = new ViewHolder();
            holder.pic = (ImageView) convertView.findViewById(R.id.excellent_pic);
            holder.praise = (ImageView) convertView.findViewById(R.id.excellent_praise);
            holder.title = (TextView) convertView.findViewById(R.id.excellent_title);
            holder.detail = (TextView) convertView.findViewById(R.id.excellent_detail);
            holder.praisenum = (TextView) convertView.findViewById(R.id.excellent_praisenum);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        if (itemData != null)
        {
            holder.title.setText(itemData.name);
            holder.detail.setText(itemData.details);
            holder.praisenum.setText(String.valueOf(itemData.praisenum));
            String imgURL = itemData.image;
            // A picture path that does not start with http is treated as relative and gets the
            // upload base address prefixed.
            if (!TextUtil.StartWithHttp(imgURL))
            {
                imgURL = "http://images.example/volunteer/upload/" + imgURL;
            }
            ImageLoader.getInstance().displayImage(imgURL, holder.pic, options);

            // The praise background is set on every bind from the item's flag, so a recycled row
            // never keeps another item's state.
            if (itemData.flag)
            {
                holder.praise.setBackgroundResource(R.drawable.btn_praise_pressed);
            }
            else
            {
                holder.praise.setBackgroundResource(R.drawable.btn_praise_normal);
            }

            // A new listener is set on each bind and captures this row's itemData, so a recycled
            // view acts on the item it now shows.
            holder.praise.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (GlobalValue.sIsVisitor)
                    {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(intent);
                        // The cast needs mContext to be an Activity, so the adapter must be built
                        // with an Activity context.
                        BaseApplication.getInstance().pushOutActivity((Activity) mContext);
                    }
                    else
                    {
                        // The flag is read when tapped: a praised item sends 0 to withdraw the
                        // praise, any other sends 1.
                        sendPraiseNum(itemData, itemData.flag ? 0 : 1);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * nice is 1 to add a praise and 0 to remove it; nothing changes locally until the server
     * answers.
     */
    private void sendPraiseNum(final PearlInfo piInfo, final int nice)
    {
        // Set.add returns false when the item is already pending, so a second tap before the reply
        // sends nothing.
        if (!mPendingPraise.add(piInfo))
        {
            return;
        }
        HttpAdapter httpAdapter = new HttpAdapter(mContext, new IConnectListener()
        {
            @Override
            public void onStart(THttpRequest request)
            {

            }

            @Override
            public void onFinish(THttpRequest request, IResponse response)
            {
                // Cleared on every finish, even a null or non-type-2 reply, so the item can be
                // tapped again; onException clears it too.
                mPendingPraise.remove(piInfo);
                if (response != null)
                {
                    if (response.getResponseType() == 2)
                    {
                        if (nice == 1)
                        {
                            piInfo.flag = true;
                            // Example: praisenum 7 with flag false; the tap sends 1, and a type-2
                            // reply makes flag true and praisenum 8. A later tap sends 0 and, on
                            // success, returns it to 7.
                            piInfo.praisenum++;
                        }
                        else
                        {
                            piInfo.flag = false;
                            piInfo.praisenum--;
                        }
                        // Redraws all rows so the praise icon and count pick up the new values.
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onException(THttpRequest httpRequest, int i)
            {
                mPendingPraise.remove(piInfo);

            }
        });
        // The request names the item by pearlid and the user by vnum.
        httpAdapter.reqPraiseNum(piInfo.pearlid, GlobalValue.sRegistVtinfo.vnum, nice);
    }

    /**
     * Child views of one row, cached in the row's tag.
     */
    private class ViewHolder
    {
        public ImageView pic;
        public ImageView praise;
        public TextView title;
        public TextView detail;
        public TextView praisenum;
    }
}
