// Stand-in for the TableFixHeaders library's adapter type (com.inqbarna:tablefixheaders is not
// served here): a table of cell views, counted in rows and columns.
package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTableAdapter {

    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract View getView(int row, int column, View convertView, ViewGroup parent);
}
