/*
 * Shows each Cast as a list row with its name and role, reusing rows through a view holder stored
 * in the row's tag so that each row's two text views are looked up only once.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnelix.R;
import com.solnelix.models.Cast;

import java.util.List;

public class CastAdapter extends ArrayAdapter {
    private Context context;
    private List casts;
    public CastAdapter(Context ctx, List casts) {
        super(ctx, R.layout.layout_cast_listitem, casts);
        this.context = ctx;
        this.casts = casts;
    }
    @Override
    public int getCount() {
        // The row count is read from the list given to the constructor each time, so it follows
        // any change made to that list.
        return casts.size();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CastViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Cast cast = (Cast)casts.get(position);
        // Only a newly inflated row needs a holder built; a recycled convertView already carries
        // one in its tag, so the read below serves both cases.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_cast_listitem, parent, false);
            holder = new CastViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.nameView);
            holder.roleView = (TextView) convertView.findViewById(R.id.roleView);
            convertView.setTag(holder);
        }
        holder = (CastViewHolder) convertView.getTag();
        holder.nameView.setText(cast.getName());
        holder.roleView.setText(cast.getRole());
        return convertView;
    }

    static class CastViewHolder {
        public TextView nameView;
        public TextView roleView;
    }
}
