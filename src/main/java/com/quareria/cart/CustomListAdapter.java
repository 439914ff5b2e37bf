/*
 * Feeds a list of Product rows to a list view. The view asks getCount and getItem, and calls
 * getView for each visible row; getView reuses a recycled row when one is passed and inflates the
 * row layout only when none is given, then copies the product's quantity, name, price, total and
 * image URL into its cells. The list is held by reference, not copied, so rows are drawn from
 * whatever the caller's list holds at that moment.
 */
package com.quareria.cart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.util.List;

/**
 * Fills the row layout for each product of the new cart.
 */
public class CustomListAdapter extends BaseAdapter {
	private final main mymain;
	private final List<Product> productList;

	public CustomListAdapter(main mymain, List<Product> productList) {
		this.mymain = mymain;
		this.productList = productList;
	}

	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the product itself, so it stays with the product when rows are
		// inserted above it.
		return productList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the list view adds the row itself; passing parent
			// still lets the row's layout parameters apply.
			convertView = LayoutInflater.from(mymain).inflate(R.layout.row, parent, false);
		}
		Product p = productList.get(position);
		((TextView) convertView.findViewById(R.id.QUANTITY_CELL)).setText(p.getQuantity());
		((TextView) convertView.findViewById(R.id.NAME_CELL)).setText(p.getName());
		((TextView) convertView.findViewById(R.id.PRICE_CELL)).setText(p.getPrice());
		((TextView) convertView.findViewById(R.id.TOTAL_CELL)).setText(p.getTotal());
		((SmartImageView) convertView.findViewById(R.id.ITEM_PHOTO)).setImageUrl(p.getImageUrl());
		return convertView;
	}
}
