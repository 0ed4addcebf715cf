/*
 * Holds a fixed table of 72 drawable ids, ic_0000 to ic_0071. It serves them both as a BaseAdapter
 * for a grid of ImageViews and through the static getImageID, which maps an icon index to its
 * drawable. Grid positions and getImageID indexes refer to the same array slots, so an index
 * picked from the grid shows the same picture wherever it is looked up.
 */
package com.caldafen.passwordhome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter
{
  private        Context        context;
  /**
   * Order matters: a position here is the icon index that other code looks up, such as the icon
   * column read in ClasSelectorActivity. Inserting or reordering entries changes which picture an
   * existing index shows.
   */
  private static Integer[]      icons   = {
      R.drawable.ic_0000,
      R.drawable.ic_0001,
      R.drawable.ic_0002,
      R.drawable.ic_0003,
      R.drawable.ic_0004,
      R.drawable.ic_0005,
      R.drawable.ic_0006,
      R.drawable.ic_0007,
      R.drawable.ic_0008,
      R.drawable.ic_0009,
      R.drawable.ic_0010,
      R.drawable.ic_0011,
      R.drawable.ic_0012,
      R.drawable.ic_0013,
      R.drawable.ic_0014,
      R.drawable.ic_0015,
      R.drawable.ic_0016,
      R.drawable.ic_0017,
      R.drawable.ic_0018,
      R.drawable.ic_0019,
      R.drawable.ic_0020,
      R.drawable.ic_0021,
      R.drawable.ic_0022,
      R.drawable.ic_0023,
      R.drawable.ic_0024,
      R.drawable.ic_0025,
      R.drawable.ic_0026,
      R.drawable.ic_0027,
      R.drawable.ic_0028,
      R.drawable.ic_0029,
      R.drawable.ic_0030,
      R.drawable.ic_0031,
      R.drawable.ic_0032,
      R.drawable.ic_0033,
      R.drawable.ic_0034,
      R.drawable.ic_0035,
      R.drawable.ic_0036,
      R.drawable.ic_0037,
      R.drawable.ic_0038,
      R.drawable.ic_0039,
      R.drawable.ic_0040,
      R.drawable.ic_0041,
      R.drawable.ic_0042,
      R.drawable.ic_0043,
      R.drawable.ic_0044,
      R.drawable.ic_0045,
      R.drawable.ic_0046,
      R.drawable.ic_0047,
      R.drawable.ic_0048,
      R.drawable.ic_0049,
      R.drawable.ic_0050,
      R.drawable.ic_0051,
      R.drawable.ic_0052,
      R.drawable.ic_0053,
      R.drawable.ic_0054,
      R.drawable.ic_0055,
      R.drawable.ic_0056,
      R.drawable.ic_0057,
      R.drawable.ic_0058,
      R.drawable.ic_0059,
      R.drawable.ic_0060,
      R.drawable.ic_0061,
      R.drawable.ic_0062,
      R.drawable.ic_0063,
      R.drawable.ic_0064,
      R.drawable.ic_0065,
      R.drawable.ic_0066,
      R.drawable.ic_0067,
      R.drawable.ic_0068,
      R.drawable.ic_0069,
      R.drawable.ic_0070,
      R.drawable.ic_0071
                          };

  public ImageAdapter (Context c)
  {
    context = c;
  }

  @Override
  public int getCount()
  {
    return icons.length;
  }

  @Override
  public Object getItem(int pos)
  {
    // Returns the drawable resource id itself, not a view.
    return icons[pos];
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ImageView imageView;
    // A recycled view is reused and only its image is replaced; a new view centers its image
    // without scaling it.
    if (convertView == null)
    {
      imageView = new ImageView(context);
      //imageViewの設定
      //画像寄せ
      imageView.setScaleType(ImageView.ScaleType.CENTER);
    }
    else
    {
      imageView = (ImageView)convertView;
    }
    //画像セット
    imageView.setImageResource(icons[position]);
    return imageView;
  }

  /**
   * An index outside 0 to 71 throws ArrayIndexOutOfBoundsException, and a null index throws
   * NullPointerException when it is unboxed.
   */
  public static Integer getImageID(Integer index)
  {
    return icons[index];
  }
}
