/*
 * Binds a list of LabelItem settings rows, each showing a label, either an icon or a checkbox, and
 * a content value, and writes toggled checkbox values back through PrefsHelper. Item content
 * stores checkbox state as "1" for checked and "2" for unchecked; any other content is shown as
 * text. Behaviour is keyed on the row's position in the list, so rows 2, 4, 5 and 6 must keep
 * their places for the right preference key, duration lookup and summary text to apply.
 */
package com.teldaria.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.OptionLists;
import com.teldaria.bean.LabelItem;
import com.teldaria.ui.LocusActivity;
import com.teldaria.util.PrefsHelper;

import java.util.List;

public class SettingListAdapter extends ArrayAdapter<LabelItem> {

    private Context context;
    private List<LabelItem> items;
    LayoutInflater inflater;

    public SettingListAdapter(Context context, List<LabelItem> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are recycled through a ViewHolder kept in the view's tag, so any field not set
        // during binding keeps the value from the row last shown in that view.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.setting_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.setting_text_name);
            holder.contentView = (TextView) convertView.findViewById(R.id.setting_text_content);
            holder.iconView = (ImageView) convertView.findViewById(R.id.setting_img);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.setting_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final LabelItem item = getItem(position);
        holder.nameView.setText(item.getLabel());
        // The item's own getType picks the control type: 1 shows the icon, 2 shows the
        // checkbox, and any other value changes neither.
        if (1 == item.getType()) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        } else if (2 == item.getType()) {
            holder.iconView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The recycled view's listener acts for the row it showed before, so it is dropped before
        // this row's state is set.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (!TextUtils.isEmpty(item.getContent())) {
            // Checkbox rows store their state as "1" (checked) or "2" (unchecked), and their
            // content text is left as it is.
            if (item.getContent().equals("1")) {
                holder.checkBox.setChecked(true);
            } else if (item.getContent().equals("2")) {
                holder.checkBox.setChecked(false);
            } else if (position == 5) {
                for (int i = 0; i < OptionLists.trackingDurations.length; i++) {
                    if (Integer.parseInt(item.getContent()) == (Integer) OptionLists.trackingDurations[i].tag) {
                        holder.contentView.setText(OptionLists.trackingDurations[i].value);
                    }
                }
            } else {
                holder.contentView.setText(item.getContent());
            }

        } else {
            holder.contentView.setText("");
        }
        // Row 6 always shows the fixed list of three place types, overriding any content set
        // above.
        if (position == 6) {
            holder.contentView.setText(context.getString(R.string.text_carpark) + ","
                    + context.getString(R.string.text_gasstation) + "," + context.getString(R.string.text_repairstattion));
        }
        // The holder is copied into a final local so the anonymous listener can reach it.
        final ViewHolder capturedHolder = holder;
        // A new listener replaces whatever was attached for the recycled view's earlier row, and
        // it captures this row's item and position.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checkbox rows react. The stored content decides the new value, not
                // isChecked: "1" flips to "2" and "2" flips to "1", the box is set to match, and
                // the new value goes to applySetting.
                if (2 == item.getType()) {
                    String content = "1";
                    if (item.getContent().equals("1")) {
                        capturedHolder.checkBox.setChecked(false);
                        content = "2";
                        item.setContent("2");
                    } else if (item.getContent().equals("2")) {
                        capturedHolder.checkBox.setChecked(true);
                        content = "1";
                        item.setContent("1");
                    }
                    applySetting(position, content);
                }

            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView nameView;
        ImageView iconView;
        CheckBox checkBox;
        TextView contentView;
    }

    /**
     * Maps a row position to its effect and ignores every position other than 2, 4 and 6; content
     * is "1" or "2" as set by the checkbox listener.
     */
    private void applySetting(int position, String content) {
        switch (position) {
        case 2:
            PrefsHelper.putString(context, "_KEY_FULL_SCREEN_MODEL", content);
            break;
        case 4: // 照片入锁
            // Besides saving the preference, row 4 opens LocusActivity with ISOPENLOCK set to the
            // new value, so context must be able to start an activity.
            Intent intent = new Intent(context, LocusActivity.class);
            if (content.equals("1")) {
                intent.putExtra("ISOPENLOCK", "1");
            } else if (content.equals("2")) {
                intent.putExtra("ISOPENLOCK", "2");
            }
            context.startActivity(intent);
            PrefsHelper.putString(context, "_KEY_PHOTO_LOCK", content);
            break;
        case 6:
            PrefsHelper.putString(context, "_KEY_INSTEREST_DOTS", content);
            break;
        default:
            break;
        }

    }
}
