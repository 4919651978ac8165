// Stands in for the table-view library com.jalvero.atableview (no registry serves it); written from the app's calls.
package com.jalvero.atableview.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvero.atableview.internal.ATableViewCellAccessoryView;

/**
 * One row of a table view: the layout of getLayout(style) followed by the accessory mark. The
 * built-in layout is android's two-line item (text1: text label, text2: detail text label).
 */
public class ATableViewCell extends LinearLayout {
    public enum ATableViewCellStyle { Default, Value1, Subtitle }

    public enum ATableViewCellSelectionStyle { None }

    private final String _reuseIdentifier;
    private final TextView _textLabel;
    private final TextView _detailTextLabel;
    private final ATableViewCellAccessoryView _accessoryView;

    public ATableViewCell(ATableViewCellStyle style, String reuseIdentifier, Context context) {
        super(context);
        _reuseIdentifier = reuseIdentifier;
        View content = LayoutInflater.from(context).inflate(getLayout(style), this, false);
        addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        _accessoryView = new ATableViewCellAccessoryView(context);
        addView(_accessoryView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        _textLabel = findViewById(android.R.id.text1);
        _detailTextLabel = findViewById(android.R.id.text2);
    }

    protected int getLayout(ATableViewCellStyle style) {
        return android.R.layout.simple_list_item_2;
    }

    public String getReuseIdentifier() {
        return _reuseIdentifier;
    }

    public TextView getTextLabel() {
        return _textLabel;
    }

    public TextView getDetailTextLabel() {
        return _detailTextLabel;
    }

    public void setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType type) {
        _accessoryView.setAccessoryType(type);
    }

    /** The stand-in draws no pressed highlight of its own, so there is nothing to switch off. */
    public void setSelectionStyle(ATableViewCellSelectionStyle style) {
    }
}
