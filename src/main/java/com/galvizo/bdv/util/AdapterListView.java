/*
 * Adapts a list of ItemListView to a ListView. getCount and getItem read the list given to the
 * constructor, and getView fills one row for each position from it. The list is kept by reference,
 * so later changes to it reach getCount and getView.
 */
package com.galvizo.bdv.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvizo.bdv.R;

import java.util.List;

/**
 * Shows each ItemListView as its icon beside its text, in the item_list_view row.
 */
public class AdapterListView extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ItemListView> itens;

    public AdapterListView(Context context, List<ItemListView> itens) {
        this.itens = itens;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return itens.size();
    }

    public ItemListView getItem(int position) {
        return itens.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so an id names the same item only while the list order
        // stays the same.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is and only a missing one is inflated. Both kinds get
        // their text and icon set again below, so nothing from an earlier position is left in the
        // row.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_list_view, parent, false);
        }
        ItemListView item = itens.get(position);
        ((TextView) view.findViewById(R.id.textoItem)).setText(item.getTexto());
        ((ImageView) view.findViewById(R.id.imagemItem)).setImageResource(item.getIconeRid());
        return view;
    }
}
