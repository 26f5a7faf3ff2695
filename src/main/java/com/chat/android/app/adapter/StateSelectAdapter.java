/*
 * Adapts a list of StateSelectPojo items for an AdapterView. Each row shows the state name, shows
 * a check image when the item's selected_item string is "true", and hides the divider under the
 * last row. Views are reused through a tag-stored ViewHolder.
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
import com.chat.android.core.model.StateSelectPojo;

import java.util.ArrayList;

public class StateSelectAdapter extends BaseAdapter {

    private ArrayList<StateSelectPojo> category_item;
    private Context context;
    ArrayList<String> listItems;
    /**
     * Row index whose check image is left untouched during binding; -1 means none, so every row is
     * updated.
     */
    int selectedIndex = -1;
    LayoutInflater inflater;
    private SessionManager sessionManager;

    public StateSelectAdapter(Context context, ArrayList<StateSelectPojo> category_item) {

        this.context = context;
        this.listItems = listItems;
        this.category_item = category_item;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return category_item.size();
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are not served through the adapter, so callers read category_item directly
        // by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        StateSelectAdapter.ViewHolder viewHolder;

        // A fresh row is inflated only when no recycled view is offered, and its holder is kept in
        // the tag for reuse.
        if (view == null) {

            view = inflater.inflate(R.layout.area_state_list_items, viewGroup, false);
            viewHolder = new StateSelectAdapter.ViewHolder();

            viewHolder.category_type_text = (TextView) view.findViewById(R.id.category_type_text);

            viewHolder.image_icon = (ImageView) view.findViewById(R.id.image_icons);
            viewHolder.view_line = (View) view.findViewById(R.id.view_line);
            viewHolder.select_image=(ImageView)view.findViewById(R.id.select_images);




            view.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) view.getTag();

        }


        // For the row at selectedIndex, the check image keeps whatever visibility the view already
        // had.
        if (selectedIndex != position) {

            // The comparison ignores case, so "TRUE" also shows the check image.
            if(category_item.get(position).getSelected_item().equalsIgnoreCase("true")){
                viewHolder.select_image.setVisibility(View.VISIBLE);
            } else {
                viewHolder.select_image.setVisibility(View.GONE);
            }

        }

        // Only the last row hides its divider, and every other row shows it again, since a
        // recycled view may have been last.
        if (position == category_item.size()-1){

            viewHolder.view_line.setVisibility(View.GONE);

        }else {

            viewHolder.view_line.setVisibility(View.VISIBLE);
        }


        viewHolder.category_type_text.setText(category_item.get(position).getState_name());


        return view;
    }

    /**
     * Takes effect on the next getView calls; nothing here triggers a redraw.
     */
    public void setselectedindex(int ind) {
        selectedIndex = ind;
    }

    public class ViewHolder {
        TextView category_type_text;
        ImageView image_icon,select_image;

        RelativeLayout checkbox_layout;
        RadioButton radio_button;
        View view_line;


    }
}
