// Stand-in for the TableFixHeaders library view (com.inqbarna:tablefixheaders is not served here):
// lays out the adapter's cells as a table, without fixed headers or scrolling.
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

public class TableFixHeaders extends TableLayout {

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseTableAdapter adapter) {
        removeAllViews();
        // Never draws the library's row and column -1 headers.
        for (int row = 0; row < adapter.getRowCount(); row++) {
            TableRow tableRow = new TableRow(getContext());
            for (int column = 0; column < adapter.getColumnCount(); column++) {
                tableRow.addView(adapter.getView(row, column, null, tableRow));
            }
            addView(tableRow);
        }
    }
}
