/*
 * Binds rows of a package cursor to PackageView items and also handles clicks on those items.
 * newView inflates list_item_package, applies the custom font, and fixes the size to thumbnail and
 * the type to whatever getPackageType returns. bindView then fills each new or recycled view from
 * a Packages model built from the current row. A click reads the row at that position, sends an
 * analytics event naming the package, and starts PackageDetails with the model. Clicks arrive only
 * if the adapter is registered as the list's OnItemClickListener.
 */
package lt.cyvania.visitvilnius.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.EasyTracker;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.PackageDetails;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.views.PackageView;

public class PackageAdapter extends CursorAdapter implements AdapterView.OnItemClickListener{


    /**
     * The same loader fetches the image for every row, and subclasses use it too.
     */
    protected final ImageLoader mLoader;

    public PackageAdapter(Context context, Cursor c, boolean autoRequery, ImageLoader loader) {
        super(context, c, autoRequery);
        // mContext is the field inherited from CursorAdapter; newView and onItemClick use it for
        // assets and for starting the activity.
        mContext = context;
        mLoader = loader;
    }

    /**
     * This is a hook for subclasses, read only in newView. A row's type is set when it is inflated
     * and kept across rebinds.
     */
    protected int getPackageType(){
        return PackageView.NOT_PURCHASED_VIEW;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself. The layout's root must be a
        // PackageView, or this cast throws ClassCastException.
        final PackageView v = (PackageView) LayoutInflater.from(context).inflate(R.layout.list_item_package, parent, false);
        AppFont.setCustomFont(v, mContext.getAssets());
        v.setType(getPackageType()).setViewSize(PackageView.THUMBNAIL);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final PackageView packView = (PackageView) view;
        Packages pack = Packages.newInstance(cursor);
        // The height is read at bind time, so it is 0 for a view that has not been measured yet.
        final String url = pack.getLogoImageUrl(-1,packView.getHeight());
        packView.setHeader(pack.title, null)
                .setImage(url, mLoader)
                .setPackage(pack);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem moves the cursor to the clicked position and returns that same cursor.
        Cursor packageCursor = (Cursor) getItem(position);
        // The event label embeds this title; for example, the title Old Town gives
        // package_list_[Old Town] with value 0.
        Packages pack = Packages.newInstance(packageCursor);

        // GA
        EasyTracker.getTracker().sendEvent("ui_action", "press", "package_list_["
                + pack.title + "]", 0L);

        Intent packageDetailsIntent = new Intent(mContext, PackageDetails.class);
        packageDetailsIntent.putExtra("bundle_model", pack);
        mContext.startActivity(packageDetailsIntent);
    }
}
