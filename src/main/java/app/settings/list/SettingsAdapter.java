/*
 * List adapter that draws settings rows from a list of SettingItem, using one row layout for every
 * type and keeping the child views in a ViewHolder stored as the row's tag. Only Button rows are
 * clickable. Section rows get a section background colour, while Button and Label rows are
 * transparent. A Switch row makes its switch visible, requires a non-null row callback, and then
 * throws. Each call reads the list the adapter was given, so changes to it appear after
 * notifyDataSetChanged.
 */
package app.settings.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvirio.surya.android.strangecamera.R;

import java.util.List;
import java.util.Objects;

public class SettingsAdapter extends BaseAdapter {

    public interface RowCallback {
        void onValueChanged(int id, boolean value);

        boolean isValueEnabled(int id);
    }

    public static class ViewHolder {
        public View rowRoot;
        public TextView titleView;
        public TextView summaryView;
        public TextView detailView;
        public ImageView iconView;
        public Switch switchView;
    }

    public LayoutInflater inflater;
    public Context context;
    public List<SettingItem> items;
    public RowCallback listener;

    public SettingsAdapter(final Context context, final List<SettingItem> items, final RowCallback listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Row ids are simply positions, so they do not stay stable when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Starting from false means every type except Button reports itself as not clickable.
        boolean selectable = false;
        SettingItem.ItemType type = items.get(position).type;
        switch (type) {
            case Section:
                break;
            case Button:
                selectable = true;
                break;
            case Label:
                break;
            case Switch:
                break;
            default:
                // An unknown enum value fails loudly instead of guessing whether the row is
                // clickable.
                throw new IllegalStateException("unknown rowType");
        }

        return selectable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        // A row is inflated only when the list offers no recycled view; otherwise the holder in
        // the tag spares the findViewById lookups.
        if (null == convertView) {
            // The row is inflated without a parent, so its root's layout attributes are not
            // resolved against the list.
            convertView = inflater.inflate(R.layout.section_list_row, null);
            holder = new ViewHolder();
            holder.rowRoot = convertView.findViewById(R.id.root);
            holder.titleView = convertView.findViewById(R.id.titleTextView);
            holder.summaryView = convertView.findViewById(R.id.bottomDetailTextView);
            holder.detailView = convertView.findViewById(R.id.rightDetailTextView);
            holder.iconView = convertView.findViewById(R.id.imageView);
            holder.switchView = convertView.findViewById(R.id.section_switch);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SettingItem item = items.get(position);

        // Every field is reset on each bind because a recycled row still carries the previous
        // row's text, icon and listener; null text shows as blank.
        holder.titleView.setText(item.title);
        holder.summaryView.setText(item.summary);
        holder.detailView.setText(item.detail);
        // Setting the width to zero and clearing the drawable means no row shows an icon.
        holder.iconView.getLayoutParams().width = 0;
        holder.iconView.setImageDrawable(null);
        // The old listener is detached first so that later checked-state changes on a recycled
        // switch do not reach the previous row's handler.
        holder.switchView.setOnCheckedChangeListener(null);

        if (SettingItem.ItemType.Switch == item.type) {
            holder.switchView.setVisibility(View.VISIBLE);
            // no switch rows are supported
            Objects.requireNonNull(listener);
            throw new IllegalArgumentException("unknown id:" + item.itemId);
        } else {
            holder.switchView.setVisibility(View.GONE);
            SettingItem.ItemType type = item.type;
            switch (type) {
                case Section:
                    holder.rowRoot.setBackgroundColor(context.getResources().getColor(R.color.listview_section_background));
                    break;
                case Button:
                    holder.rowRoot.setBackgroundColor(Color.TRANSPARENT);
                    break;
                case Label:
                    holder.rowRoot.setBackgroundColor(Color.TRANSPARENT);
                    break;
                default:
                    throw new IllegalStateException("unknown rowType");
            }
        }

        return convertView;
    }

}
