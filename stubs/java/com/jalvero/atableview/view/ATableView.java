// Stands in for the table-view library com.jalvero.atableview (no registry serves it); written from the app's calls.
package com.jalvero.atableview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.protocol.ATableViewDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView fed by an ATableViewDataSource: each section is a header row (when the data source
 * gives a title) followed by its rows. List positions count the header rows, so in a one-section
 * table with a title, row N is position N + 1. Selection uses the ListView's checked items:
 * single selection is CHOICE_MODE_SINGLE, multiple selection CHOICE_MODE_MULTIPLE; a tap toggles
 * the row, then the delegate hears of it and the rows are redrawn (so the data source can mark
 * checked rows).
 */
public class ATableView extends ListView {
    public enum ATableViewStyle { Plain, Grouped }

    private final InternalAdapter _adapter = new InternalAdapter();
    private ATableViewDataSource _dataSource;
    private ATableViewDelegate _delegate;
    private boolean _allowsSelection;
    private boolean _allowsMultipleSelection;

    public ATableView(ATableViewStyle style, Context context) {
        super(context);
        setAdapter(_adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            NSIndexPath indexPath = _adapter.getIndexPath(position);
            if (_delegate != null && indexPath.getRow() >= 0)
                _delegate.didSelectRowAtIndexPath(this, indexPath);
            if (getChoiceMode() != CHOICE_MODE_NONE)
                _adapter.notifyDataSetChanged();
        });
    }

    public ATableViewDataSource getDataSource() {
        return _dataSource;
    }

    public void setDataSource(ATableViewDataSource dataSource) {
        _dataSource = dataSource;
        reloadData();
    }

    public void setDelegate(ATableViewDelegate delegate) {
        _delegate = delegate;
    }

    /** Asks the data source again for its sections and rows and redraws the table. */
    public void reloadData() {
        _adapter.reload();
    }

    public InternalAdapter getInternalAdapter() {
        return _adapter;
    }

    public boolean getAllowsSelection() {
        return _allowsSelection;
    }

    public void setAllowsSelection(boolean allowsSelection) {
        _allowsSelection = allowsSelection;
        updateChoiceMode();
    }

    public boolean getAllowsMultipleSelection() {
        return _allowsMultipleSelection;
    }

    public void setAllowsMultipleSelection(boolean allowsMultipleSelection) {
        _allowsMultipleSelection = allowsMultipleSelection;
        updateChoiceMode();
    }

    private void updateChoiceMode() {
        int mode = _allowsMultipleSelection ? CHOICE_MODE_MULTIPLE : _allowsSelection ? CHOICE_MODE_SINGLE : CHOICE_MODE_NONE;
        if (mode != getChoiceMode()) {
            clearChoices();
            setChoiceMode(mode);
        }
    }

    /** The checked row under single selection, or null. */
    public NSIndexPath getIndexPathForSelectedRow() {
        int position = getCheckedItemPosition();
        return position >= 0 && position < _adapter.getCount() ? _adapter.getIndexPath(position) : null;
    }

    /** The checked rows under multiple selection, in list order (empty when none). */
    public ArrayList<NSIndexPath> getIndexPathsForSelectedRows() {
        ArrayList<NSIndexPath> indexPaths = new ArrayList<>();
        SparseBooleanArray checked = getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            int position = checked.keyAt(i);
            if (checked.valueAt(i) && position < _adapter.getCount() && _adapter.getIndexPath(position).getRow() >= 0)
                indexPaths.add(_adapter.getIndexPath(position));
        }
        return indexPaths;
    }

    /** List positions to index paths; a header row has row -1. */
    public class InternalAdapter extends BaseAdapter {
        private final List<NSIndexPath> _indexPaths = new ArrayList<>();

        void reload() {
            _indexPaths.clear();
            int sections = _dataSource == null ? 0 : _dataSource.numberOfSectionsInTableView(ATableView.this);
            for (int section = 0; section < sections; section++) {
                if (_dataSource.titleForHeaderInSection(ATableView.this, section) != null)
                    _indexPaths.add(new NSIndexPath(section, -1));
                int rows = _dataSource.numberOfRowsInSection(ATableView.this, section);
                for (int row = 0; row < rows; row++)
                    _indexPaths.add(new NSIndexPath(section, row));
            }
            notifyDataSetChanged();
        }

        public NSIndexPath getIndexPath(int position) {
            return _indexPaths.get(position);
        }

        @Override
        public int getCount() {
            return _indexPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return _indexPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return _indexPaths.get(position).getRow() < 0 ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return _indexPaths.get(position).getRow() >= 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NSIndexPath indexPath = _indexPaths.get(position);
            if (indexPath.getRow() < 0) {
                TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                header.setPadding(16, 8, 16, 8);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setBackgroundColor(Color.LTGRAY);
                header.setText(_dataSource.titleForHeaderInSection(ATableView.this, indexPath.getSection()));
                return header;
            }
            _dataSource.setReusableCell(convertView instanceof ATableViewCell ? (ATableViewCell) convertView : null);
            ATableViewCell cell = _dataSource.cellForRowAtIndexPath(ATableView.this, indexPath);
            _dataSource.setReusableCell(null);
            if (_delegate != null)
                cell.setMinimumHeight((int) (_delegate.heightForRowAtIndexPath(ATableView.this, indexPath)
                        * getResources().getDisplayMetrics().density));
            return cell;
        }
    }
}
