/*
 * Table cell for a tag row: it inflates tag_list_cell and exposes labels for the tag id and
 * last-change time, plus a view for the tag's value.
 */
package com.zalveren.alert.mobile.v2.cells;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;
import com.jalvero.atableview.uikit.UILabel;
import com.jalvero.atableview.view.ATableViewCell;

public class TagCell extends ATableViewCell {

    private UILabel _txtTagId;
    private UILabel _txtTagLastChange;
    private TextView _txtTagValue;

    public TagCell(ATableViewCellStyle style, String identifier, Context context) {
        super(style, identifier, context);

        _txtTagId = findViewById(R.id.tag_oid);
        _txtTagLastChange = findViewById(R.id.tag_lastchange);
        // The cast requires tag_value to be an EditText, otherwise a ClassCastException is thrown.
        // The getter still returns it only as a TextView.
        _txtTagValue = (EditText) findViewById(R.id.tag_value);
    }
    public UILabel getTagIdLabel() {
        return _txtTagId;
    }

    public UILabel getTagLastChangeLabel() {
        return _txtTagLastChange;
    }

    public TextView getTagValueLabel() {
        return _txtTagValue;
    }

    @Override
    protected int getLayout(ATableViewCellStyle style) {
        return R.layout.tag_list_cell;
    }
}
