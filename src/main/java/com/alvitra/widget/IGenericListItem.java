package com.alvitra.widget;

import android.view.View;

import java.io.Serializable;

/**
 * Contract for a row: it owns its layout and binds data into views.
 */
public interface IGenericListItem extends Serializable {

  
  public void setCollectionWeakReference(IGenericListItemCollection<IGenericListItem> wr);
  public int getViewType();
  public boolean isInteractive();
  public boolean isEnabled();
  
  // each item should have its layout
  public View getLayoutView();
  // within an item, the layout holds different views. Call prepareView to to assign data (to TextView, ImageView, etc) 
  public void prepareView(View view);
  /**
   * Dirty flags signal the owner that the item changed and needs refreshing.
   */
  public void setDirty();
  public boolean isDirty();
  public void resetDirty();
  
}
