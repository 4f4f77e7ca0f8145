/*
 * Shows each resolved app as a row with its label, icon and a checkbox, and records the checkbox
 * state in a map the caller supplies, keyed by package name, with 1 for checked and 0 for
 * unchecked. Binding a row reads the map to restore the box, and toggling the box writes back to
 * it. Because the map is the caller's own object, the caller can read the selections from it at
 * any time.
 */
package ralvavio.shareonwifi.adapter;

import ralvavio.shareonwifi.R;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
    private List<ResolveInfo> appsList;
    private PackageManager mPackageManager;
    /**
     * Values are only ever 0 or 1; a package with no entry counts as unchecked.
     */
    private HashMap<String, Integer> checkedHashMap;

    public AppsAdapter(List<ResolveInfo> appsList, HashMap<String, Integer> checkedHashMap,
                       PackageManager packageManager) {
        this.appsList = appsList;
        this.mPackageManager = packageManager;
        this.checkedHashMap = checkedHashMap;
    }

    @Override
    public AppsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppsAdapter.ViewHolder holder, int position) {
        final ResolveInfo appInfo = appsList.get(position);
        holder.appName.setText(appInfo.activityInfo.applicationInfo.loadLabel(mPackageManager));
        holder.appImage.setImageDrawable(appInfo.activityInfo.applicationInfo.loadIcon(mPackageManager));
        // A recycled row still holds the previous app's listener, which must not hear this bind.
        holder.appCheckbox.setOnCheckedChangeListener(null);
        // On the first bind of a package the entry is seeded with 0, so every app that has been
        // shown has an entry. Later binds restore the stored value, so checks survive scrolling
        // and row recycling.
        if (checkedHashMap.get(appInfo.activityInfo.applicationInfo.packageName) == null) {
            checkedHashMap.put(appInfo.activityInfo.applicationInfo.packageName, 0);
            holder.appCheckbox.setChecked(false);
        } else if (checkedHashMap.get(appInfo.activityInfo.applicationInfo.packageName) == 1) {
            holder.appCheckbox.setChecked(true);
        } else {
            holder.appCheckbox.setChecked(false);
        }
        // Attached only after setChecked above, so restoring the state does not write back to the
        // map. The listener captures this row's appInfo, and the next bind replaces it.
        holder.appCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedHashMap.put(appInfo.activityInfo.applicationInfo.packageName, 1);
                } else {
                    checkedHashMap.put(appInfo.activityInfo.applicationInfo.packageName, 0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list as given; the adapter keeps that reference and does not copy
        // it.
        return appsList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView appName;
        public ImageView appImage;
        public CheckBox appCheckbox;
        public View rootView;

        public ViewHolder(View view) {
            super(view);
            appName = (TextView) view.findViewById(R.id.app_name);
            appCheckbox = (CheckBox) view.findViewById(R.id.app_checkbox);
            appImage = (ImageView) view.findViewById(R.id.app_image);
            rootView = view;
        }
    }
}
