// Stands in for io.realm.RealmBaseAdapter of Realm 0.88 (its Android adapters): a list adapter
// over RealmResults.
package io.realm;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected Context context;
    protected RealmResults<T> realmResults;

    /**
     * The results are live, so the count and the items always follow the stored objects. Realm
     * would also call notifyDataSetChanged after each commit when automaticUpdate is set; here the
     * screen that shows the adapter refreshes its views itself.
     */
    public RealmBaseAdapter(Context context, RealmResults<T> realmResults, boolean automaticUpdate) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context;
        this.realmResults = realmResults;
    }

    @Override
    public int getCount() {
        return realmResults == null ? 0 : realmResults.size();
    }

    @Override
    public T getItem(int i) {
        return realmResults == null ? null : realmResults.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
