/*
 * Flattens a list of HelpMenu sections into one list of their items and shows it as a single menu.
 * Items named "section" are shown with a header layout and cannot be selected; all other items use
 * the normal row layout. Each row displays the item's value, and the flat list is built once in
 * the constructor.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnelix.R;
import com.solnelix.models.HelpMenu;

import java.util.ArrayList;
import java.util.List;

public class SectionedAdapter extends ArrayAdapter {
    private Context context;
    private List sections;
    /**
     * The list view reads positions from this flattened list, not from the sections handed to the
     * superclass, because getCount and getView are overridden to use it.
     */
    private List flatItems = new ArrayList();

    public SectionedAdapter(Context ctx, List sections) {
        super(ctx, R.layout.layout_menu_listitem, sections);
        this.context = ctx;
        this.sections = sections;
        flatten();
    }

    /**
     * Items keep their order: all items of the first section, then the second, and so on; a
     * section with no items adds nothing.
     */
    private void flatten() {
        flatItems.clear();
        for (HelpMenu sec : (List<HelpMenu>) sections) {
            for (HelpMenu.HelpMenuItem item : sec.getItems()) {
                flatItems.add(item);
            }
        }
    }

    /**
     * Returns the live flat list, so a position from a click maps directly to an item here.
     */
    public List getItems() {
        return flatItems;
    }

    @Override
    public int getCount() {
        return flatItems.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // The item's name, not its value, marks a header; the value is what gets displayed.
        if("section".equals(((HelpMenu.HelpMenuItem)flatItems.get(position)).getName())) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled so they ignore taps and do not draw as selectable.
        return !((HelpMenu.HelpMenuItem)flatItems.get(position)).getName().equals("section");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HelpMenu.HelpMenuItem item = (HelpMenu.HelpMenuItem) flatItems.get(position);
        int type = getItemViewType(position);
        // The layout is chosen before the recycle check because a recycled view comes from the
        // pool for its type and needs no re-inflation.
        int layout = R.layout.layout_menu_listitem;

        if(type == 1) {
            layout = R.layout.layout_menu_header_listitem;
        }

        if (convertView == null) {
            convertView = mInflater.inflate(layout, parent, false);
            holder = new SectionViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
            convertView.setTag(holder);
        }
        holder = (SectionViewHolder) convertView.getTag();
        holder.titleView.setText(item.getValue());
        return convertView;
    }

    static class SectionViewHolder {
        public TextView titleView;
    }
}
