/*
 * Defines the names shared by the provider and its clients: one authority string and, for each of
 * four tables, its SQL name, content URI, collection and item MIME types, column names and default
 * sort order. Each nested class extends BaseColumns, so each table also gets the _id column name.
 * The provider registers its URI patterns under the same authority and path segments used to build
 * these URIs, and it creates the tables from these column names.
 */
package com.welnetix.jesusbotaro.components.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Representa la base de datos y las diferentes tablas y campos de cada tabla
 */
public final class NotificationsContract {

    /**
     * Every CONTENT_URI below is built from this value, and the provider's URI matcher registers
     * its patterns under it, so changing it changes both sides together.
     */
    public final static String AUTHORITY = "com.welnetix.provider.JesusBotaro";

    private NotificationsContract() {
    }

    /**
     * Rows here are the parents; the images, videos and locations tables point back to them
     * through their id_notification column.
     */
    public static final class Notifications implements BaseColumns {
        public static final String TABLE_NAME = "tbl_notifications";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notifications");

        /**
         * The provider's getType returns this for the collection URI, and CONTENT_ITEM_TYPE below
         * for a URI that ends in a numeric id.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.notifications";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.notifications";

        public static final String VERSION_CODE = "version";

        public static final String CATEGORY = "id_category";

        public static final String CREATED_AT = "created_at";

        public static final String START_DATE = "start_date";

        public static final String END_DATE = "end_date";

        public static final String TITLE = "title";

        public static final String DESCRIPTION = "description";

        public static final String COVER_IMAGE = "cover_image";

        public static final String IS_NEW = "is_new";

        /**
         * Sorts is_new ascending first, then the highest created_at first; rows (is_new 1,
         * created_at 200), (0, 100) and (0, 300) come back as (0, 300), (0, 100), (1, 200).
         */
        public static final String DEFAULT_SORT_ORDER = NotificationsContract.Notifications.IS_NEW + ", "
                + NotificationsContract.Notifications.CREATED_AT + " DESC";
    }

    public static final class Images implements BaseColumns {
        public static final String TABLE_NAME = "tbl_images";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/images");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.images";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.images";

        /**
         * Holds the _id of the parent notifications row; deleting that parent removes the matching
         * rows here through a trigger the provider creates.
         */
        public static final String ID_NOTIFICATION = "id_notification";

        public static final String IMAGE_PATH = "img_path";

        /**
         * img_path is a TEXT column, so DESC orders paths in reverse text order, not by insertion.
         */
        public static final String DEFAULT_SORT_ORDER = NotificationsContract.Images.IMAGE_PATH + " DESC";
    }

    public static final class Videos implements BaseColumns {
        public static final String TABLE_NAME = "tbl_videos";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.videos";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.videos";

        public static final String ID_NOTIFICATION = "id_notification";

        public static final String URL_VIDEO = "url_video";

        public static final String DEFAULT_SORT_ORDER = NotificationsContract.Videos.URL_VIDEO + " DESC";
    }

    public static final class Locations implements BaseColumns {
        public static final String TABLE_NAME = "tbl_locations";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/locations");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.locations";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.locations";

        public static final String ID_NOTIFICATION = "id_notification";

        public static final String COUNTRY = "country";

        public static final String CITY = "city";

        public static final String ADDRESS = "address";

        public static final String ALIAS = "alias";

        public static final String LATITUDE = "latitude";

        public static final String LONGITUDE = "longitude";

        public static final String DEFAULT_SORT_ORDER = NotificationsContract.Locations.COUNTRY + " DESC";
    }
}
