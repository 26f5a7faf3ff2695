/*
 * Shows a list of areas, each row giving the area name, a divider line and a marker whose
 * visibility follows the item's selected flag. Rows are inflated once and then reused through a
 * ViewHolder kept as the view's tag. The index set through setselectedindex marks one row whose
 * marker is left unchanged while rows are bound.
 */
package com.chat.android.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.AreaSelectPojo;

import java.util.ArrayList;

public class AreaSelectAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<AreaSelectPojo> category_item;
    private SessionManager sessionManager;
    ArrayList<String> listItems;
    /**
     * Starts at -1, which matches no position, so every row has its marker visibility set until an
     * index is chosen.
     */
    int selectedIndex = -1;


    public AreaSelectAdapter(Context context, ArrayList<AreaSelectPojo> category_item) {
        this.context = context;
        this.listItems = listItems;
        this.category_item = category_item;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // The row count is read from the backing list on each call.
        return category_item.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is given; otherwise the holder stored
        // in the tag saves repeating the view lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.area_state_list_items, parent, false);
            holder = new ViewHolder();

            holder.category_type_text = (TextView) convertView.findViewById(R.id.category_type_text);
            holder.image_icon = (ImageView) convertView.findViewById(R.id.image_icons);
            holder.view_line = (View) convertView.findViewById(R.id.view_line);
            holder.select_image = convertView.findViewById(R.id.select_images);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // For the row at selectedIndex the marker is not touched, so it keeps whatever a reused
        // view last showed; for example, with selectedIndex 2, row 2 skips this block.
        if (selectedIndex != position) {
            String select = category_item.get(position).getSelected_item();
            holder.select_image.setVisibility(select.equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
        }

        // The divider line is hidden for the last row only
        if (position == category_item.size() - 1) {
            holder.view_line.setVisibility(View.GONE);
        } else {
            holder.view_line.setVisibility(View.VISIBLE);
        }

        holder.category_type_text.setText(category_item.get(position).getArea_name());

        return convertView;
    }

    /**
     * Only stores the index; it takes effect the next time rows are bound.
     */
    public void setselectedindex(int ind) {
        selectedIndex = ind;
    }


    /**
     * Holds one row's looked-up child views so getView can reuse them.
     */
    public class ViewHolder {
        private TextView category_type_text;
        private ImageView image_icon, select_image;
        private RadioButton radio_button;
        private View view_line;
        private RelativeLayout checkbox_layout;

    }
}
