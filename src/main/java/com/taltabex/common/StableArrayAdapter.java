package com.taltabex.common;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Item ids come from a map keyed by the item itself, so equal items share one id and hasStableIds
 * can report true.
 */
public   class StableArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Keyed by item equality; adding an item equal to an existing one keeps the existing id.
     */
    HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();

    public StableArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    public StableArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public void add (T object)
    {
        super.add(object);
        if (!mIdMap.containsKey(object)) mIdMap.put(object,this.getCount() - 1);
    }

    public void clear ()
    {
        super.clear();
        mIdMap.clear();
    }

    @Override
    public long getItemId(int position) {
        final int INVALID_ID = -1;
        // Positions outside the adapter's range get -1 instead of reaching getItem.
        if(position < 0 || position >= getCount())return INVALID_ID;
        T item = getItem(position);
        // The item must be a key in the map, or unboxing the missing value throws.
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
