/*
 * Wraps a row-major string matrix in which table[row][column] is each cell's text. Rows are the
 * outer array, and the column count comes from the first row, so every row is expected to be that
 * long.
 */
package com.zalvadex.stresslocator.view.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

/**
 * Adapter of the result tables: each cell of the string matrix is a text cell.
 */
public class MatrixTableAdapter extends BaseTableAdapter {

    private final Context context;
    private final String[][] table;

    public MatrixTableAdapter(Context context, String[][] table) {
        this.context = context;
        this.table = table;
    }

    @Override
    public int getRowCount() {
        return table.length;
    }

    @Override
    public int getColumnCount() {
        // An empty matrix has no first row to measure, so it reports zero columns.
        return table.length > 0 ? table[0].length : 0;
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        // A new TextView is built on every call; convertView is not reused.
        TextView text = new TextView(context);
        text.setText(table[row][column]);
        text.setPadding(4, 2, 4, 2);
        return text;
    }
}
