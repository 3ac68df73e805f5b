package com.zalvadex.stresslocator.view.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapter of the result tables: one row of cells for each line of the string matrix.
 */
public class MatrixTableAdapter extends BaseAdapter {

    private final Context context;
    private final String[][] table;

    public MatrixTableAdapter(Context context, String[][] table) {
        this.context = context;
        this.table = table;
    }

    @Override
    public int getCount() {
        return table.length;
    }

    @Override
    public Object getItem(int position) {
        return table[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        for (String cell : table[position]) {
            TextView text = new TextView(context);
            text.setText(cell);
            text.setPadding(4, 2, 4, 2);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }
}
