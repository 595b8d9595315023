/*
 * Turns a list of PayItemInfo into the payment-option rows of PayDialog's list. Items with id 3
 * use the zk_pay_item1 layout, which has an icon only. All other items use zk_pay_item, with an
 * icon and a name drawn in a font loaded through FontUtil. A ViewHolder tag caches each row's
 * views, and getItemId returns the item's own id, which PayDialog passes to doPay.
 */
package com.pririzo.paylib.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririzo.core.FontUtil;
import com.pririzo.core.ResUtils;
import com.pririzo.paylib.PayItemInfo;

import java.util.List;

public class PayItemAdapter extends BaseAdapter{
	private List<PayItemInfo> mData; 
	private Activity ctx;
	public PayItemAdapter(List<PayItemInfo> items,Activity context)
	{
		mData = items;
		ctx = context;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// PayDialog's click handler reads getItemId, not this method.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id of the PayItemInfo, which PayDialog uses as the pay id for doPay.
		return mData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		PayItemInfo info = mData.get(position);
		
		// A recycled row is reused only when it has this item's layout: id 3's has no name view.
		if(convertView == null || (((ViewHolder) convertView.getTag()).name == null) != (info.getId() == 3))
		{
			holder = new ViewHolder();
			
			if(info.getId() !=3)
			{
				int res = ResUtils.getResourseId(ctx, "layout", "zk_pay_item");
				convertView = LayoutInflater.from(ctx).inflate(res, parent,false);
			}
			else
			{
				int res = ResUtils.getResourseId(ctx, "layout", "zk_pay_item1");
				convertView = LayoutInflater.from(ctx).inflate(res, parent,false);
			}
			// In the zk_pay_item1 layout, findView finds no pay_item_name and gives null; that
			// null name is what marks a recycled row as the id-3 layout.
			holder.icon =(ImageView) findView(convertView,"pay_item_icon");
			holder.name = (TextView) findView(convertView,"pay_item_name");
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		 
		holder.icon.setBackgroundResource(info.getIconID());
		// Only rows other than id 3 have a name view to style and fill.
		if(info.getId()!=3)
		{
			Typeface ft = FontUtil.getTypeface(info.getFontName(), ctx);
			holder.name.setTypeface(ft);
			holder.name.setText(info.getName());
		}
		
		return convertView;
	}
	
	private View findView(View view,String res)
	{
		return view.findViewById(ResUtils.getResourseId(ctx, "id", res));
	}

	static class ViewHolder{
		TextView name;
		ImageView icon;	
	}

}
