/*
 * Serves the app's SQLite tables to other components through URIs under the
 * "lt.cyvania.visitvilnius" authority. A static UriMatcher turns each URI into an integer code.
 * The query, insert, update, delete and getType methods switch on that code to pick a table, an
 * optional language filter taken from the third path segment, and an optional row id. Query
 * cursors register a notification URI from the model classes so that observers can reload when a
 * change is notified. All of these methods share one SQLiteOpenHelper, and applyBatch runs a list
 * of operations through them inside one transaction.
 */
package lt.cyvania.visitvilnius.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.helper.SelectionBuilder;
import lt.cyvania.visitvilnius.model.Category;
import lt.cyvania.visitvilnius.model.CategoryPlaces;
import lt.cyvania.visitvilnius.model.Coupon;
import lt.cyvania.visitvilnius.model.CouponGroup;
import lt.cyvania.visitvilnius.model.Event;
import lt.cyvania.visitvilnius.model.OrderCoupon;
import lt.cyvania.visitvilnius.model.OrderCouponGroup;
import lt.cyvania.visitvilnius.model.OrderPackages;
import lt.cyvania.visitvilnius.model.Packages;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.model.Trip;
import lt.cyvania.visitvilnius.model.TripObjects;

public class DataProvider extends ContentProvider {
	/**
	 * File name handed to SQLiteOpenHelper, which creates or opens the database file under this
	 * name.
	 */
	public static final String DATABASE_NAME = "druskininkai.db";
	/**
	 * Passed to the helper; when it is higher than the version stored in the file, onUpgrade runs,
	 * drops every table and rebuilds the schema, so all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "DataProvider";

	/**
	 * Set in onCreate and shared by every query, insert, update, delete and batch call, each of
	 * which asks it for a readable or writable database.
	 */
	private SQLiteOpenHelper mOpenHelper;

	/**
	 * Match codes are grouped in hundreds per table; a _lang suffix means the URI carries a
	 * language segment, _id a numeric row id, and _lang_id both. The values only need to be
	 * distinct within sUriMatcher.
	 */
	private static final int eventsTable = 100;
	private static final int eventsTable_lang = 102;
	private static final int eventsTable_id = 103;

	private static final int placesTable = 200;
	private static final int placesTable_lang = 201;
	private static final int placesTable_id = 202;
	private static final int placesTable_lang_join_category = 203;
	private static final int placesTable_lang_id = 204;
	private static final int placesCategoryTable = 300;

	private static final int categoriesTable = 400;
	private static final int categoriesTable_lang = 401;
	private static final int categoriesTable_id = 402;

	private static final int packagesTable = 500;
	private static final int packagesTable_lang = 501;
	private static final int packagesTable_id = 502;
	private static final int packagesTable_lang_id = 503;

	private static final int orderPackagesTable = 510;
	private static final int orderPackagesTable_lang = 511;
	private static final int orderPackagesTable_id = 512;

	private static final int couponGroupTable = 600;
	private static final int couponGroup_lang = 601;
	private static final int couponGroup_id = 602;
	private static final int couponGroup_joined_coupons_places = 603;

	private static final int orderCouponGroupTable = 610;
	private static final int orderCouponGroup_lang = 611;
	private static final int orderCouponGroup_id = 612;
	private static final int orderCouponGroup_joined_coupons = 613;

	private static final int couponTable = 700;
	private static final int coupon_lang = 701;
	private static final int coupon_lang_id = 702;

	private static final int orderCouponTable = 710;
	private static final int orderCoupon_lang = 711;
	private static final int orderCoupon_lang_id = 712;

	// trip tables
	private static final int tripsTable = 800;
	/**
	 * The trips join code is registered and answered by query, but it never runs a database query.
	 */
	private static final int tripsTable_lang = 801;
	private static final int tripsTable_lang_id = 802;
	private static final int tripsTable_lang_join_objects = 803;
	private static final int tripsTable_id = 804;
	private static final int tripObjectsTable = 810;

	/**
	 * Built once when the class loads; match returns UriMatcher.NO_MATCH for unregistered paths,
	 * and every switch below sends that value to its throwing default branch.
	 */
	private static final UriMatcher sUriMatcher;

	static {
		// "*" matches any one path segment and "#" matches a segment of digits only; for example
		// "events/language/en" gives eventsTable_lang with "en" at segment index 2, and
		// "events/42" gives eventsTable_id with "42" at index 1.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "events", eventsTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "events/language/*", eventsTable_lang);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "events/#", eventsTable_id);

		sUriMatcher.addURI("lt.cyvania.visitvilnius", "packages", packagesTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "packages/language/*", packagesTable_lang);
		// For "packages/language/en/7" the segments are packages, language, en, 7, so the language
		// is at index 2 and the package id at index 3.
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "packages/language/*/#", packagesTable_lang_id);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "packages/#", packagesTable_id);

		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_packages", orderPackagesTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_packages/language/*", orderPackagesTable_lang);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_packages/#", orderPackagesTable_id);

		sUriMatcher.addURI("lt.cyvania.visitvilnius", "coupon_group", couponGroupTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "coupon_group/language/*", couponGroup_lang);
		// Uses its own path word, distinct from "language", so this join URI never matches the
		// plain language pattern.
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "coupon_group/language_join_coupons_places/*",
				couponGroup_joined_coupons_places);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "coupon_group/#", couponGroup_id);

		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_coupon_group", orderCouponGroupTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_coupon_group/language/*", orderCouponGroup_lang);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_coupon_group/language_join_coupons/*",
				orderCouponGroup_joined_coupons);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_coupon_group/#", orderCouponGroup_id);

		sUriMatcher.addURI("lt.cyvania.visitvilnius", "coupon", couponTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "coupon/language/*", coupon_lang);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "coupon/language/*/#", coupon_lang_id);

		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_coupon", orderCouponTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_coupon/language/*", orderCoupon_lang);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "order_coupon/language/*/#", orderCoupon_lang_id);

		sUriMatcher.addURI("lt.cyvania.visitvilnius", "places", placesTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "places/language/*", placesTable_lang);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "places/language/*/#", placesTable_lang_id);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "places/language_join_category/*", placesTable_lang_join_category);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "places/#", placesTable_id);

		sUriMatcher.addURI("lt.cyvania.visitvilnius", "places_category", placesCategoryTable);
		
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "categories", categoriesTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "categories/language/*", categoriesTable_lang);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "categories/#", categoriesTable_id);
		
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "trips", tripsTable);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "trips/language/*", tripsTable_lang);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "trips/language/*/#", tripsTable_lang_id);
		// Uses the same path word as the places join; the two are told apart only by their first
		// segment.
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "trips/language_join_category/*", tripsTable_lang_join_objects);
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "trips/#", tripsTable_id);
		
		// The path word and the table name are both trip_places, while the match code is
		// tripObjectsTable.
		sUriMatcher.addURI("lt.cyvania.visitvilnius", "trip_places", tripObjectsTable);
	}

	@Override
	public boolean onCreate() {
		// Building the helper opens the database at once, because its constructor calls
		// getWritableDatabase, so table creation or upgrade happens here and not on the first
		// query. Returning true reports that the provider loaded.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, String selection,
			final String[] selectionArgs, final String sortOrder) {

		// The query builder serves the single-table cases; the SelectionBuilder serves the two
		// join cases that name columns per table.
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SelectionBuilder builder = new SelectionBuilder();
		// A readable database is enough because query never writes.
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c;

		// Most cases set one table, optionally append a WHERE part built from the URI, and pass
		// the caller's selection too; SQLiteQueryBuilder joins the appended part and the selection
		// with AND.
		switch (sUriMatcher.match(uri)) {
		case eventsTable:
			qb.setTables("events");
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			// The cursor is told to reload when a change is notified on this URI or one beneath
			// it, because setNotificationUri watches descendants.
			c.setNotificationUri(getContext().getContentResolver(), Event.CONTENT_URI);
			break;
		case eventsTable_lang:
			qb.setTables("events");
			// sqlEscapeString quotes the segment and doubles any inner quote, so "en" yields lang
			// = 'en' and a segment containing a quote cannot close the literal.
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Event.CONTENT_URI_LANG);
			break;
		case eventsTable_id:
			qb.setTables("events");
			// The id segment is added without quotes; the "#" pattern in the matcher only lets
			// digits reach this case.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Event.CONTENT_URI);
			break;

		case placesTable:
			qb.setTables("places");
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			// Every places case except the language-and-id one watches Place.CONTENT_URI_LANG,
			// which is the URI that the places update path notifies.
			c.setNotificationUri(getContext().getContentResolver(), Place.CONTENT_URI_LANG);
			break;
		case placesTable_lang:
			qb.setTables("places");
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Place.CONTENT_URI_LANG);
			break;
		case placesTable_id:
			qb.setTables("places");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Place.CONTENT_URI_LANG);
			break;
		case placesCategoryTable:
			qb.setTables("places_category");
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), CategoryPlaces.CONTENT_URI);
			break;

		case placesTable_lang_join_category:
			// The language is read from segment index 2, as in "places/language_join_category/en".
			String place_lang = uri.getPathSegments().get(2);
			// Pairs each place with its primary category in the same language; because this is an
			// inner join, a place whose category row is missing in that language is left out.
			String joined_table = "places INNER JOIN categories ON "
					+ "places.pl_primary_category_id = categories.categoryId AND "
					+ "categories.lang = places.lang";
			// image_url, image_map_url, text and type are mapped to categories and "*" to places,
			// so those four columns come from the category row; the language filter and the
			// caller's selection are both given to the builder.
			builder.table(joined_table).mapToTable("*", "places")
					.mapToTable("image_url", "categories")
					.mapToTable("image_map_url", "categories")
					.mapToTable("text", "categories")
					.mapToTable("type", "categories")
					.where("places.lang = " + DatabaseUtils.sqlEscapeString(place_lang))
					.where(selection, selectionArgs);
			c = builder.query(db, projection, sortOrder);
			break;
		case placesTable_lang_id:
			qb.setTables("places");
			// Rows are picked by language plus place_id, not by _id; for example
			// "places/language/en/15" reads lang = 'en' AND place_id = 15.
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
					+ " AND place_id = " + uri.getPathSegments().get(3));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Place.CONTENT_URI);
			break;

		case categoriesTable:
			qb.setTables("categories");
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Category.CONTENT_URI);
			break;
		case categoriesTable_lang:
			qb.setTables("categories");
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			// The single-row category case watches the same language URI as the language list
			// case.
			c.setNotificationUri(getContext().getContentResolver(),
					Category.CONTENT_URI_LANG);
			break;
		case categoriesTable_id:
			qb.setTables("categories");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(),
					Category.CONTENT_URI_LANG);
			break;

		case tripsTable_lang:
			qb.setTables("trips");
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Trip.CONTENT_URI_LANG);
			break;
		case tripsTable:
			qb.setTables("trips");
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Trip.CONTENT_URI_LANG);
			break;
		case tripsTable_lang_id:
			qb.setTables("trips");
			// Same pattern as places: "trips/language/en/3" selects lang = 'en' AND trip_id = 3.
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
					+ " AND trip_id = " + uri.getPathSegments().get(3));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Trip.CONTENT_URI);
			break;

		case tripObjectsTable:
			qb.setTables("trip_places");
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), TripObjects.CONTENT_URI);
			break;
		case tripsTable_id:
			qb.setTables("trips");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			// A trip read by _id watches the language URI and not Trip.CONTENT_URI.
			c.setNotificationUri(getContext().getContentResolver(), Trip.CONTENT_URI_LANG);
			break;
		case tripsTable_lang_join_objects:
			// no query is made for this uri, the caller gets null
			c = null;
			break;

		case packagesTable_lang:
			qb.setTables("packages");
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(),
					Packages.CONTENT_URI_LANG);
			break;
		case packagesTable_lang_id:
			qb.setTables("packages");
			// Filters by language and package_id, both taken from the URI.
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
					+ " AND package_id = " + uri.getPathSegments().get(3));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(),
					Packages.CONTENT_URI_LANG);
			break;
		case orderPackagesTable_lang:
			qb.setTables("order_packages");
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(),
					OrderPackages.CONTENT_URI_LANG);
			break;

		case couponGroup_joined_coupons_places:
			// For "coupon_group/language_join_coupons_places/en" this is "en".
			String language = uri.getPathSegments().get(2);
			// Links each coupon to its group when group id, package and language all agree, and to
			// its place in the same language; the result has one row per coupon, and groups
			// without coupons or coupons without a matching place give no rows.
			String joinedTable = "coupon_group INNER JOIN coupon ON "
					+ "coupon_group.coupon_group_id = coupon.coupon_group_id AND "
					+ "coupon_group.lang = coupon.lang AND "
					+ "coupon_group.package_id = coupon.package_id "
					+ "INNER JOIN places ON coupon.place_id = places.place_id AND "
					+ "places.lang = coupon.lang";
			// Columns that exist in more than one joined table, such as _id, lang and place_id,
			// are tied here to a single table so the projection can name them without a table
			// prefix.
			builder.table(joinedTable).mapToTable("_id", "coupon_group")
					.mapToTable("cg_title", "coupon_group")
					.mapToTable("coupon_group_id", "coupon_group")
					.mapToTable("package_id", "coupon_group")
					.mapToTable("lang", "coupon_group")
					.mapToTable("coupon_id", "coupon")
					.mapToTable("c_discount_text", "coupon")
					.mapToTable("c_discount_amount", "coupon")
					.mapToTable("place_id", "coupon")
					.mapToTable("pl_title", "places")
					.mapToTable("pl_logo_image_url", "places")
					.where("coupon_group.lang = " + DatabaseUtils.sqlEscapeString(language))
					.where(selection, selectionArgs);
			c = builder.query(db, projection, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(),
					CouponGroup.CONTENT_URI_LANG_JOIN_COUPONS_PLACES);
			break;
		// The order join uses only two tables: place logo and title come from order_coupon's own
		// columns and not from a places join.
		case orderCouponGroup_joined_coupons:
			String order_language = uri.getPathSegments().get(2);
			String order_joinedTable = "order_coupon_group INNER JOIN order_coupon ON "
					+ "order_coupon_group.coupon_group_id = order_coupon.coupon_group_id AND "
					+ "order_coupon_group.package_id = order_coupon.package_id AND "
					+ "order_coupon_group.lang = order_coupon.lang";
			// order_id is taken from the order group, so each row shows which order its coupon
			// belongs to.
			builder.table(order_joinedTable).mapToTable("_id", "order_coupon_group")
					.mapToTable("cg_title", "order_coupon_group")
					.mapToTable("coupon_group_id", "order_coupon_group")
					.mapToTable("package_id", "order_coupon_group")
					.mapToTable("lang", "order_coupon_group")
					.mapToTable("order_id", "order_coupon_group")
					.mapToTable("coupon_id", "order_coupon")
					.mapToTable("c_discount_text", "order_coupon")
					.mapToTable("c_discount_amount", "order_coupon")
					.mapToTable("place_id", "order_coupon")
					.mapToTable("place_logo", "order_coupon")
					.mapToTable("place_title", "order_coupon")
					.where("order_coupon_group.lang = " + DatabaseUtils.sqlEscapeString(order_language))
					.where(selection, selectionArgs);
			c = builder.query(db, projection, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(),
					OrderCouponGroup.CONTENT_URI_LANGUAGE_JOIN_COUPONS);
			break;

		// Coupons are chosen by language plus coupon_id, as in "coupon/language/en/9".
		case coupon_lang_id:
			qb.setTables("coupon");
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
					+ " AND coupon_id = " + uri.getPathSegments().get(3));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), Coupon.CONTENT_URI_LANG);
			break;
		case orderCoupon_lang_id:
			qb.setTables("order_coupon");
			qb.appendWhere("lang = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
					+ " AND coupon_id = " + uri.getPathSegments().get(3));
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			c.setNotificationUri(getContext().getContentResolver(), OrderCoupon.CONTENT_URI_LANG);
			break;
		// Any code without a case here throws, including NO_MATCH and registered codes that only
		// insert or delete use.
		default:
			throw new UnsupportedOperationException("Invalid uri:" + uri);
		}
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Table-wide codes pass the caller's selection straight to SQLiteDatabase.delete, where a
		// null selection removes every row; id codes ignore the caller's selection.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count;
		switch (sUriMatcher.match(uri)) {
		case eventsTable:
			count = db.delete("events", selection, selectionArgs);
			break;
		case eventsTable_id:
			String eventsId = uri.getPathSegments().get(1);
			// The id is bound as an argument, so "events/42" deletes the row whose _id is 42.
			count = db.delete("events", "_id=?", new String[] { eventsId });
			break;

		case placesTable:
			count = db.delete("places", selection, selectionArgs);
			break;
		case placesTable_id:
			String placesId = uri.getPathSegments().get(1);
			count = db.delete("places", "_id=?", new String[] { placesId });
			break;
		case placesCategoryTable:
			count = db.delete("places_category", selection, selectionArgs);
			break;

		case categoriesTable:
			count = db.delete("categories", selection, selectionArgs);
			break;
		case categoriesTable_id:
			String categoriesId = uri.getPathSegments().get(1);
			count = db.delete("categories", "_id=?", new String[] { categoriesId });
			break;

		case tripsTable:
			count = db.delete("trips", selection, selectionArgs);
			break;
		case tripsTable_id:
			String tripId = uri.getPathSegments().get(1);
			count = db.delete("trips", "_id=?", new String[] { tripId });
			break;
		case tripObjectsTable:
			count = db.delete("trip_places", selection, selectionArgs);
			break;

		case packagesTable:
			count = db.delete("packages", selection, selectionArgs);
			break;
		case orderPackagesTable:
			count = db.delete("order_packages", selection, selectionArgs);
			break;

		case couponTable:
			count = db.delete("coupon", selection, selectionArgs);
			break;
		case couponGroupTable:
			count = db.delete("coupon_group", selection, selectionArgs);
			break;
		case orderCouponTable:
			count = db.delete("order_coupon", selection, selectionArgs);
			break;
		case orderCouponGroupTable:
			count = db.delete("order_coupon_group", selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI - delete" + uri);
		}
		// The count is the number of rows SQLiteDatabase.delete reports as removed; zero is a
		// normal result, not an error.
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The match code picks the target table; only table-wide codes are handled, and a URI with
		// an id or a language segment reaches the default branch.
		int URIType = sUriMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long id;
		final String language = App.instance().locale;

		switch (URIType) {
		case eventsTable:
			// insertOrThrow raises SQLException on a constraint failure instead of returning -1,
			// so a duplicate event row fails here.
			id = db.insertOrThrow("events", null, values);

			// On success the returned URI is the model's base URI with the new row id appended,
			// for example Event.CONTENT_URI followed by /42.
			if (id > 0)
				return ContentUris.withAppendedId(Event.CONTENT_URI, id);
			break;
		case tripsTable:
			id = db.insertOrThrow("trips", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(Trip.CONTENT_URI, id);
			break;
		case tripObjectsTable:
			// replaceOrThrow deletes any row that clashes on a unique constraint and inserts the
			// new one, so storing the same data twice overwrites it instead of failing; the order,
			// coupon and join tables take this path, while events, trips, places, categories and
			// packages use plain insert.
			id = db.replaceOrThrow("trip_places", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(TripObjects.CONTENT_URI, id);
			break;

		case placesTable:
			id = db.insertOrThrow("places", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(Place.CONTENT_URI, id);
			break;
		case placesCategoryTable:
			id = db.replaceOrThrow("places_category", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(CategoryPlaces.CONTENT_URI, id);
			break;

		case categoriesTable:
			id = db.insertOrThrow("categories", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(Category.CONTENT_URI, id);
			break;

		case packagesTable:
			id = db.insertOrThrow("packages", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(Packages.CONTENT_URI, id);
			break;
		case orderPackagesTable:
			id = db.replaceOrThrow("order_packages", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(OrderPackages.CONTENT_URI, id);
			break;

		case couponGroupTable:
			id = db.replaceOrThrow("coupon_group", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(CouponGroup.CONTENT_URI, id);
			break;
		case orderCouponGroupTable:
			id = db.replaceOrThrow("order_coupon_group", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(OrderCouponGroup.CONTENT_URI, id);
			break;

		case couponTable:
			id = db.replaceOrThrow("coupon", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(Coupon.CONTENT_URI, id);
			break;
		case orderCouponTable:
			id = db.replaceOrThrow("order_coupon", null, values);

			if (id > 0)
				return ContentUris.withAppendedId(OrderCoupon.CONTENT_URI, id);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI  - insert " + uri);

		}

		// Reached only when a case broke out because the returned row id was not positive.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Id codes build the WHERE part from the URI and ignore the caller's selection; the two
		// table-wide codes use the caller's selection.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case eventsTable_id: {
			String id = uri.getPathSegments().get(1);
			// The id comes from segment index 1, which the "#" pattern limits to digits; for
			// example "events/5" updates the row with _id 5.
			return db.update("events", values, "_id=" + id, null);
		}
		case placesTable_id: {
			String id = uri.getPathSegments().get(1);
			return db.update("places", values, "_id=" + id, null);
		}
		case placesTable: {
			int count = db.update("places", values, selection, selectionArgs);
			// A change is notified only when at least one row changed; cursors from the places
			// list queries watch this URI and reload.
			if (count > 0)
				getContext().getContentResolver().notifyChange(Place.CONTENT_URI_LANG, null);
			return count;
		}
		case tripsTable_id: {
			String id = uri.getPathSegments().get(1);
			return db.update("trips", values, "_id=" + id, null);
		}
		case categoriesTable_id: {
			String id = uri.getPathSegments().get(1);
			return db.update("categories", values, "_id=" + id, null);
		}
		case orderPackagesTable: {
			int count = db.update("order_packages", values, selection,
					selectionArgs);
			// Cursors from the order packages language query watch this URI, so they reload after
			// an update that changed rows.
			if (count > 0)
				getContext().getContentResolver().notifyChange(OrderPackages.CONTENT_URI_LANG,
						null);
			return count;
		}
		case orderPackagesTable_id: {
			String id = uri.getPathSegments().get(1);
			return db.update("order_packages", values, "_id=" + id, null);
		}

		default:
			throw new IllegalArgumentException("Unknown URI  - update " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Codes for many rows return the "vnd.android.cursor.dir" type and single-id codes the
		// "vnd.android.cursor.item" type; codes without a case throw.
		String str = "";
		switch (sUriMatcher.match(uri)) {
		case eventsTable:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.events";
			break;
		case eventsTable_lang:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.events";
			break;
		case eventsTable_id:
			str = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.events";
			break;

		case placesTable:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.places";
			break;
		case placesTable_lang:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.places";
			break;
		case placesCategoryTable:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.places_category";
			break;
		case placesTable_id:
			str = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.places";
			break;

		case categoriesTable:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.categories";
			break;
		case categoriesTable_lang:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.categories";
			break;
		case categoriesTable_id:
			str = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.categories";
			break;

		case tripsTable_lang:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.trips";
			break;
		case tripsTable:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.trips";
			break;
		case tripsTable_id:
			str = "vnd.android.cursor.item/vnd.lt.cyvania.visitvilnius.trips";
			break;
		case tripObjectsTable:
			str = "vnd.android.cursor.dir/vnd.lt.cyvania.visitvilnius.trip_places";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI - getType" + uri);
		}
		return str;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// All operations share one writable database so they can run inside a single transaction.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// If any operation throws before setTransactionSuccessful, endTransaction rolls back the
		// work done since the transaction, or the last yield, began.
		db.beginTransaction();
		try {
			final int size = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[size];
			for (int i = 0; i < size; i++) {
				ContentProviderOperation operation = operations.get(i);
				// apply calls back into this provider's insert, update or delete; passing the
				// result array and index lets an operation read a URI or count produced by an
				// earlier one.
				results[i] = operation.apply(this, results, i);
				// When another thread is waiting, the work done so far is committed and a new
				// transaction is started, so a later failure undoes only the operations after the
				// last yield.
				db.yieldIfContendedSafely();
			}
			// Marked successful only after every operation returned, so the commit in
			// endTransaction covers the whole remaining list.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Creates the schema from scripts held by the model classes and rebuilds it from scratch when
	 * the version changes.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Passed to each model's create and index script.
		 */
		private Context mContext;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
			// Opening the database here runs onCreate or onUpgrade right away; setLocale sets
			// Lithuanian as the locale for the LOCALIZED collation of this connection.
			SQLiteDatabase db = getWritableDatabase();
			db.setLocale(new Locale("lt", "LT"));

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every table script runs before any index script, so each index finds its table
			// already created.
			Event.getCreatedScript(db, mContext);
			Place.getCreatedScript(db, mContext);
			Category.getCreatedScript(db, mContext);
			CategoryPlaces.getCreatedScript(db, mContext);

			Packages.getCreatedScript(db, mContext);
			Coupon.getCreatedScript(db, mContext);
			CouponGroup.getCreatedScript(db, mContext);
			OrderPackages.getCreatedScript(db, mContext);
			OrderCoupon.getCreatedScript(db, mContext);
			OrderCouponGroup.getCreatedScript(db, mContext);

			Trip.getCreatedScript(db, mContext);
			TripObjects.getCreatedScript(db, mContext);

			Event.getIndexScript(db, mContext);
			Place.getIndexScript(db, mContext);
			Category.getIndexScript(db, mContext);
			CategoryPlaces.getIndexScript(db, mContext);

			Packages.getIndexScript(db, mContext);
			Coupon.getIndexScript(db, mContext);
			CouponGroup.getIndexScript(db, mContext);
			OrderPackages.getIndexScript(db, mContext);
			OrderCoupon.getIndexScript(db, mContext);
			OrderCouponGroup.getIndexScript(db, mContext);

			Trip.getIndexScript(db, mContext);
			TripObjects.getIndexScript(db, mContext);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Both versions are logged before any table is dropped.
			AppLog.d("upgrading from:" + oldVersion + " to:" + newVersion);
			// Each table is dropped if present, so an upgrade from any older version discards all
			// stored rows, orders included.
			db.execSQL("DROP TABLE IF EXISTS events");
			db.execSQL("DROP TABLE IF EXISTS places");
			db.execSQL("DROP TABLE IF EXISTS categories");
			db.execSQL("DROP TABLE IF EXISTS places_category");

			db.execSQL("DROP TABLE IF EXISTS packages");
			db.execSQL("DROP TABLE IF EXISTS coupon");
			db.execSQL("DROP TABLE IF EXISTS coupon_group");
			db.execSQL("DROP TABLE IF EXISTS order_packages");
			db.execSQL("DROP TABLE IF EXISTS order_coupon");
			db.execSQL("DROP TABLE IF EXISTS order_coupon_group");

			db.execSQL("DROP TABLE IF EXISTS trips");
			db.execSQL("DROP TABLE IF EXISTS trip_places");
			// Recreates all tables and indexes at the new version, as on a first install.
			onCreate(db);
		}
	}

}
