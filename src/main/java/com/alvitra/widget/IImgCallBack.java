/*
 * Callback that receives an ImageView together with a Bitmap result.
 */
package com.alvitra.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IImgCallBack {
  void resultImgCall(ImageView imgv, Bitmap bmp);
}
