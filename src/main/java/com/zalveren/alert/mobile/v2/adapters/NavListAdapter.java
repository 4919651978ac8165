package com.zalveren.alert.mobile.v2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a site navigation list and its drop-down. Each site row shows the site name and a coloured
 * state icon. reloadData rebuilds the list from SiteManager, optionally putting a synthetic "all
 * sites" entry with id 0 first, and then notifies observers. getItem and getItemId treat positions
 * outside the list as empty.
 */
public class NavListAdapter extends BaseAdapter {
    private Context _context;
    private LayoutInflater _inflater;

    private List<Site> _siteList;

    public NavListAdapter(Context context) {
        _context = context;
        _siteList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return _siteList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < _siteList.size()) {
            return _siteList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 both for a position with no site and for the synthetic all-sites entry.
        long id = 0;

        Object obj = getItem(position);
        if (obj != null && obj instanceof Site) {
            id = ((Site) obj).getId();
        }

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // A new row is inflated on every call, and convertView is not reused.
        _inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (_inflater != null) {
            view = _inflater.inflate(R.layout.nav_list_item, parent, false);

            TextView textView = view.findViewById(R.id.title);
            ImageView imageView = view.findViewById(R.id.state);

            Object obj = getItem(position);
            if (obj != null && obj instanceof Site) {
                Site item = (Site) obj;
                textView.setText(item.getName());
                // The id-0 all-sites entry has no state, so its icon is hidden.
                if (item.getId() != 0) {
                    imageView.setVisibility(ImageView.VISIBLE);
                    // The icon is tinted green when the site is connected, red when it has servers
                    // but is not connected, and grey when it has no servers.
                    if (item.hasServers()) {
                        if (item.isConnected()) {
                            imageView.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                        } else {
                            imageView.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    imageView.setVisibility(ImageView.GONE);
                }
            }
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Same binding as getView but with the drop-down layout; keep the two in step.
        View view = null;

        _inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (_inflater != null) {
            view = _inflater.inflate(R.layout.nav_dropdown_item, parent, false);

            TextView textView = view.findViewById(R.id.title);
            ImageView imageView = view.findViewById(R.id.state);

            Object obj = getItem(position);
            if (obj != null && obj instanceof Site) {
                Site item = (Site) obj;
                textView.setText(item.getName());
                if (item.getId() != 0) {
                    imageView.setVisibility(ImageView.VISIBLE);
                    if (item.hasServers()) {
                        if (item.isConnected()) {
                            imageView.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                        } else {
                            imageView.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    imageView.setVisibility(ImageView.GONE);
                }
            }
        }

        return view;
    }

    public void reloadData(boolean addAll) {
        if (_siteList != null) {
            _siteList.clear();

            List<Site> sites = SiteManager.getInstance().getSiteList();
            // The all-sites entry is added only when addAll is true and there are at least two
            // sites; with one site the list is that site alone.
            if (sites.size() > 1 && addAll) {
                _siteList.add(new Site(_context, 0, _context.getResources().getString(R.string.all_sites)));
            }

            _siteList.addAll(sites);
            notifyDataSetChanged();
        }
    }
}
