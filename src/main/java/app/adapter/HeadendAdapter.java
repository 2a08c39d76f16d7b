/*
 * Lists Headend objects using two row layouts: entries whose type is "header" get a header layout
 * with just the name, and all others get an item layout with the name plus any device name. The
 * two view types keep recycled rows matched to the right layout.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnelix.R;
import com.solnelix.models.Headend;

import java.util.List;

public class HeadendAdapter extends ArrayAdapter {
    private Context context;
    private List headends;

    public HeadendAdapter(Context ctx, List headends) {
        super(ctx, R.layout.layout_headend_listitem, headends);
        this.context = ctx;
        this.headends = headends;
    }
    @Override
    public int getCount() {
        return headends.size();
    }
    @Override
    public int getViewTypeCount()
    {
        // Declaring two types makes the list view pool rows per type, so a convertView passed to
        // getView always comes from the same layout as the position's type.
        return 2;
    }
    @Override
    public int getItemViewType(int position){
        // Type 1 is the header layout and type 0 the normal item; getView branches on the same
        // values.
        if("header".equals(((Headend)headends.get(position)).getHeadendType())) {
            return 1;
        } else {
            return 0;
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeadendViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Headend hd = (Headend)headends.get(position);
        int type = getItemViewType(position);
        // Both branches use the same holder class, and the per-type pooling ensures the tag on a
        // recycled view was built for this layout.
        if (type == 1) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_headend_header_listitem, parent, false);
                holder = new HeadendAdapter.HeadendViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
                convertView.setTag(holder);
            }
            holder = (HeadendAdapter.HeadendViewHolder) convertView.getTag();
            holder.titleView.setText(hd.getName());
        } else {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_headend_listitem, parent, false);
                holder = new HeadendViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
                convertView.setTag(holder);
            }
            holder = (HeadendViewHolder) convertView.getTag();
            // The device name is appended after a space only when non-empty, so name "Cable" with
            // device "Box" shows "Cable Box" and with "" shows "Cable".
            holder.titleView.setText(hd.getName() + (!"".equals(hd.getDeviceName()) ? " " + hd.getDeviceName() : ""));
        }
        return convertView;
    }

    static class HeadendViewHolder {
        public TextView titleView;
    }
}
