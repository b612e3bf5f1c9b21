/*
 * Shows the user's purchased packages in the list. It reuses PackageAdapter's row inflation, but
 * each cursor row is read as an OrderPackages model and getPackageType returns the purchase
 * layout. A click rebuilds the model from the clicked row and opens PackageDetails with it. Unlike
 * the parent, a click sends no analytics event.
 */
package lt.cyvania.visitvilnius.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import lt.cyvania.visitvilnius.activities.PackageDetails;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.model.OrderPackages;
import lt.cyvania.visitvilnius.views.PackageView;

public class OrderPackageAdapter extends PackageAdapter {

    public OrderPackageAdapter(Context context, Cursor c, boolean autoRequery, ImageLoader loader) {
        super(context, c, autoRequery, loader);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final PackageView packView = (PackageView) view;
        OrderPackages pack = OrderPackages.newInstance(cursor);
        // Passes -1 for the width and the view's current height. A freshly inflated view that is
        // not yet laid out reports a height of 0.
        final String url = pack.getLogoImageUrl(-1,packView.getHeight());
        packView.setHeader(pack.title, null)
                .setImage(url, mLoader)
                .setPackage(pack);
    }

    @Override
    protected int getPackageType() {
        // The parent's newView reads this value, so every row inflated by this adapter uses
        // PURCHASE_VIEW.
        return PackageView.PURCHASE_VIEW;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem moves the adapter's cursor to this position and returns it, so
        // newInstance reads the clicked row.
        Cursor packageCursor = (Cursor) getItem(position);
        OrderPackages pack = OrderPackages.newInstance(packageCursor);
        Intent packageDetailsIntent = new Intent(mContext, PackageDetails.class);
        // Uses the same "bundle_model" key as PackageAdapter.onItemClick.
        packageDetailsIntent.putExtra("bundle_model", pack);
        mContext.startActivity(packageDetailsIntent);
    }
}
