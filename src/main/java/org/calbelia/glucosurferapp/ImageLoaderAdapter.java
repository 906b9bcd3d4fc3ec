/*
 * Supplies an adapter view with one image per path in the given array, each shown as an ImageView
 * filling a LinearLayout sized to the given display metrics. Cells are built in code on first use
 * and then recycled, with a ViewHolder tag saving the lookup of the image view, and each path is
 * handed to the shared ImageLoader for display.
 */
package org.calbelia.glucosurferapp;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ImageLoaderAdapter extends BaseAdapter {
    public ImageLoader imageLoader;
    DisplayMetrics dm;
    private Activity activity;
    private String[] data;

    public ImageLoaderAdapter(Activity a, String[] d, DisplayMetrics dmParam) {
        activity = a;
        data = d;
        imageLoader = new ImageLoader(activity.getApplicationContext());
        dm=dmParam;
    }

    public int getCount() {
        return data.length;
    }

    /**
     * The position, not the path, is returned, so item and id both equal the index.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            // The cell and its image both take the full width and height from dm, so each item
            // covers that area, and CENTER_CROP fills it without distortion by cropping the
            // overflow.
            AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(dm.widthPixels, dm.heightPixels);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels);

            LinearLayout ll = new LinearLayout(this.activity);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(lp1);
            vi = ll;

            ImageView im = new ImageView(this.activity);
            ll.addView(im);
            im.setLayoutParams(lp2);
            im.setId(R.id.item_image_imageid);
            im.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder = new ViewHolder();
            holder.image = im;

            // The holder sits on the outer layout's tag, while the image view's own tag is set to
            // the current path on every binding.
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Tag the image view with its image path
        holder.image.setTag(data[position]);

        // Displaying image
        imageLoader.DisplayImage(data[position], this.activity, holder.image);

        // Delete cached images
        imageLoader.clearCache();
        return vi;
    }
	
	public static class ViewHolder
	{
        public ImageView image;
	}
}
