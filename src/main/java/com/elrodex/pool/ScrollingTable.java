/*
 * Keeps a header table's column widths matched to the widest body cell in each column, so the
 * header lines up with a body laid out apart from it. After each layout pass it measures the body
 * rows, sets each header cell's width where it differs, and asks for another layout only when
 * something changed.
 */
package com.elrodex.pool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ScrollingTable extends LinearLayout
{
    TableLayout itemHdr, itemBody;

    public ScrollingTable(Context context)
    {
        super(context);
    }

    public ScrollingTable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Looked up at layout time, when the inflated child tables are attached.
        itemHdr = this.findViewById(R.id.tableHdr);
        itemBody = this.findViewById(R.id.tableBody);

        TableRow headerRow = (TableRow) itemHdr.getChildAt(0);
        if (headerRow == null)
            return;
        int nColumns = headerRow.getChildCount();
        int nRows   = itemBody.getChildCount();
        int[] max_col_w = new int[nColumns];

        // Children that are not TableRows are skipped and missing cells are ignored. For example,
        // body cells 80 and 120 px wide in column 0 give max_col_w[0] = 120.
        for (int row_ix = 0; row_ix < nRows; ++row_ix)
        {
            View v = itemBody.getChildAt(row_ix);
            if (!(v instanceof TableRow))
                continue;
            TableRow row = (TableRow) v;
            for (int col_ix = 0; col_ix < nColumns; ++col_ix)
            {
                View cell = row.getChildAt(col_ix);

                if (cell != null)
                {
                    final int cell_w = cell.getWidth();
                    if (max_col_w[col_ix] < cell_w)
                        max_col_w[col_ix] = cell_w;
                }
            }
        }

        boolean adjusted = false;
        for (int col_ix = 0; col_ix < nColumns; ++col_ix)
        {
            View cell = headerRow.getChildAt(col_ix);
            final int head_cell_w = cell.getWidth();
            if (head_cell_w != max_col_w[col_ix])
            {
                LinearLayout.LayoutParams lp
                     =(LinearLayout.LayoutParams)cell.getLayoutParams();
                lp.width = max_col_w[col_ix];
                adjusted = true;
            }
        }
        // Re-layout is requested only after a change. The next pass then finds equal widths and
        // stops, so layout does not loop.
        if (adjusted)
            headerRow.requestLayout();
    }
}
