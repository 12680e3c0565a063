/*
 * Adds no behaviour of its own: subclasses of this GenericListAdapter must also supply the
 * SectionIndexer methods that IndexableListView reads.
 */
package com.alvitra.widget;

import android.widget.SectionIndexer;

/**
 * Generic list adapter that also tells an IndexableListView where each index section starts.
 */
public abstract class IndexedListAdapter extends GenericListAdapter implements SectionIndexer {

    public IndexedListAdapter(IGenericListItemCollection data) {
        super(data);
    }
}
