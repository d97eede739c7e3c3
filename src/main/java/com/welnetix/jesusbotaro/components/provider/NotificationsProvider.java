/*
 * Serves the four notification tables through the ContentProvider API, resolving each request URI
 * to a table and, for an item URI, to a single row. A static UriMatcher turns the URI into one of
 * eight codes, a collection code and an item code per table; every public method switches on that
 * code and throws IllegalArgumentException for anything else. Queries are first checked against a
 * per-table column list and then run through SQLiteQueryBuilder with an identity projection map,
 * while writes go straight to SQLiteDatabase. Writes notify the content resolver of the request
 * URI, and cursors are registered on it so observers see changes. The inner helper creates the
 * schema, including triggers that delete child rows when a notification row is deleted, and
 * rebuilds it on a version change after saving a value to shared preferences.
 */
package com.welnetix.jesusbotaro.components.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welnetix.jesusbotaro.util.Debug;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Permite enviar y recibir datos de la base de datos configurada.
 */
public class NotificationsProvider extends ContentProvider {

    /**
     * Renaming this opens a different file, so rows stored under the old name are no longer read.
     */
    private static final String DATABASE_NAME = "puublix_notifications.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
     * next open call onUpgrade, which drops the tables and recreates them empty.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * match returns UriMatcher.NO_MATCH for anything not registered, which every switch below
     * sends to its default branch.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Created in onCreate; the database file itself is only opened on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    private NotificationsDBHelper mDBHeper;

    /**
     * Each map sends a column name to the same name; query hands the matching map to
     * SQLiteQueryBuilder, which rewrites the requested projection through it.
     */
    private static HashMap<String, String> sNotificationsProjectionMap;

    private static HashMap<String, String> sImagesProjectionMap;

    private static HashMap<String, String> sVideosProjectionMap;

    private static HashMap<String, String> sLocationsProjectionMap;

    /**
     * Codes come in pairs, collection then single row, and delete, query and checkColumns share
     * one case branch per pair.
     */
    private static final int NOTIFICATIONS = 1;

    private static final int NOTIFICATION_ID = 2;

    private static final int IMAGES = 3;

    private static final int IMAGE_ID = 4;

    private static final int VIDEOS = 5;

    private static final int VIDEO_ID = 6;

    private static final int LOCATIONS = 7;

    private static final int LOCATION_ID = 8;

    static {
        // Relaciona cada Uri de entrada pasado al content provider con un codigo
        // en caso de que el Uri coincida con un patron
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Agrega un patron que selecciona la URL content://<AUTHORITY>/notifications
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "notifications", NOTIFICATIONS);
        // Agrega un patron que selecciona la URL content://<AUTHORITY>/notifications/3
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "notifications/#", NOTIFICATION_ID);
        // Agrega un patron que selecciona la URL content://<AUTHORITY>/images
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "images", IMAGES);
        // Agrega un patron que selecciona la URL content://<AUTHORITY>/images/3
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "images/#", IMAGE_ID);

        // Agrega un patron que selecciona la URL content://<AUTHORITY>/videos
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "videos", VIDEOS);
        // Agrega un patron que selecciona la URL content://<AUTHORITY>/videos/3
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "videos/#", VIDEO_ID);
        // Agrega un patron que selecciona la URL content://<AUTHORITY>/locations
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "locations", LOCATIONS);
        // Agrega un patron que selecciona la URL content://<AUTHORITY>/locations/3
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "locations/#", LOCATION_ID);

        //Especifica las columnas para ser seleccionadas desde "tbl_notifications"
        sNotificationsProjectionMap = new HashMap<String, String>();
        // The same columns appear in the available list in checkColumns; a column added to a table
        // has to be added in both places, or queries that name it are rejected.
        sNotificationsProjectionMap.put(NotificationsContract.Notifications._ID, NotificationsContract.Notifications._ID);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.VERSION_CODE,
                NotificationsContract.Notifications.VERSION_CODE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.CATEGORY, NotificationsContract.Notifications.CATEGORY);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.CREATED_AT,
                NotificationsContract.Notifications.CREATED_AT);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.START_DATE,
                NotificationsContract.Notifications.START_DATE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.END_DATE,
                NotificationsContract.Notifications.END_DATE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.TITLE, NotificationsContract.Notifications.TITLE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.DESCRIPTION,
                NotificationsContract.Notifications.DESCRIPTION);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.COVER_IMAGE,
                NotificationsContract.Notifications.COVER_IMAGE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.IS_NEW, NotificationsContract.Notifications.IS_NEW);

        //Especifica las columnas para ser seleccionadas desde "tbl_images"
        sImagesProjectionMap = new HashMap<String, String>();
        sImagesProjectionMap.put(NotificationsContract.Images._ID, NotificationsContract.Images._ID);
        sImagesProjectionMap.put(NotificationsContract.Images.ID_NOTIFICATION, NotificationsContract.Images.ID_NOTIFICATION);
        sImagesProjectionMap.put(NotificationsContract.Images.IMAGE_PATH, NotificationsContract.Images.IMAGE_PATH);

        //Especifica las columnas para ser seleccionadas desde "tbl_videos"
        sVideosProjectionMap = new HashMap<String, String>();
        sVideosProjectionMap.put(NotificationsContract.Videos._ID, NotificationsContract.Videos._ID);
        sVideosProjectionMap.put(NotificationsContract.Videos.ID_NOTIFICATION, NotificationsContract.Videos.ID_NOTIFICATION);
        sVideosProjectionMap.put(NotificationsContract.Videos.URL_VIDEO, NotificationsContract.Videos.URL_VIDEO);

        //Especifica las columnas para ser seleccionadas desde "tbl_locations"
        sLocationsProjectionMap = new HashMap<String, String>();
        sLocationsProjectionMap.put(NotificationsContract.Locations._ID, NotificationsContract.Locations._ID);
        sLocationsProjectionMap.put(NotificationsContract.Locations.ID_NOTIFICATION, NotificationsContract.Locations.ID_NOTIFICATION);
        sLocationsProjectionMap.put(NotificationsContract.Locations.COUNTRY, NotificationsContract.Locations.COUNTRY);
        sLocationsProjectionMap.put(NotificationsContract.Locations.CITY, NotificationsContract.Locations.CITY);
        sLocationsProjectionMap.put(NotificationsContract.Locations.ADDRESS, NotificationsContract.Locations.ADDRESS);
        sLocationsProjectionMap.put(NotificationsContract.Locations.ALIAS, NotificationsContract.Locations.ALIAS);
        sLocationsProjectionMap.put(NotificationsContract.Locations.LATITUDE, NotificationsContract.Locations.LATITUDE);
        sLocationsProjectionMap.put(NotificationsContract.Locations.LONGITUDE, NotificationsContract.Locations.LONGITUDE);
    }

    /**
     * OVERRIDE de la clase ContentProvider.
     */
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; building the helper does not touch the file,
        // so schema creation or upgrade happens later, on the first read or write.
        mDBHeper = new NotificationsDBHelper(getContext());
        return true;
    }

    /**
     * OVERRIDE de la clase ContentProvider.
     */
    @Override
    public String getType(Uri uri) {
        String type = "";
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                type = NotificationsContract.Notifications.CONTENT_TYPE;
                break;
            case NOTIFICATION_ID:
                type = NotificationsContract.Notifications.CONTENT_ITEM_TYPE;
                break;
            case IMAGES:
                type = NotificationsContract.Images.CONTENT_TYPE;
                break;
            case IMAGE_ID:
                type = NotificationsContract.Images.CONTENT_ITEM_TYPE;
                break;
            case VIDEOS:
                type = NotificationsContract.Videos.CONTENT_TYPE;
                break;
            case VIDEO_ID:
                type = NotificationsContract.Videos.CONTENT_ITEM_TYPE;
                break;
            case LOCATIONS:
                type = NotificationsContract.Locations.CONTENT_TYPE;
                break;
            case LOCATION_ID:
                type = NotificationsContract.Locations.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: "+uri);
        }
        return type;
    }

    /**
     * OVERRIDE de la clase ContentProvider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The writable database is opened before the URI is checked, so even a call with an
        // unknown URI can trigger creation or upgrade of the file before the switch throws.
        SQLiteDatabase dataBase = mDBHeper.getWritableDatabase();
        String tagetTable ;
        int uriMatched = sUriMatcher.match(uri);
        // Starts true for collection URIs; the item branches clear it and choose the _id column,
        // so the delete below is restricted to one id.
        boolean deleteMultipleRecords = true;
        String ColumIdName = "";
        switch (uriMatched) {
            case NOTIFICATIONS:
            case NOTIFICATION_ID:
                // Deleting notification rows also removes, through the triggers created in the
                // helper, the image, video and location rows whose id_notification equals each
                // deleted _id.
                tagetTable = NotificationsContract.Notifications.TABLE_NAME;
                if (uriMatched == NOTIFICATION_ID) {
                    ColumIdName = NotificationsContract.Notifications._ID;
                    deleteMultipleRecords = false;
                }
                break;
            case IMAGES:
            case IMAGE_ID:
                tagetTable = NotificationsContract.Images.TABLE_NAME;
                if (uriMatched == IMAGE_ID) {
                    ColumIdName = NotificationsContract.Images._ID;
                    deleteMultipleRecords = false;
                }
                break;
            case VIDEOS:
            case VIDEO_ID:
                tagetTable = NotificationsContract.Videos.TABLE_NAME;
                if (uriMatched == VIDEO_ID) {
                    ColumIdName = NotificationsContract.Videos._ID;
                    deleteMultipleRecords = false;
                }
                break;
            case LOCATIONS:
            case LOCATION_ID:
                tagetTable = NotificationsContract.Locations.TABLE_NAME;
                if (uriMatched == LOCATION_ID) {
                    ColumIdName = NotificationsContract.Locations._ID;
                    deleteMultipleRecords = false;
                }
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: "+uri);
        }
        int count;
        if (deleteMultipleRecords) {
            // A null or empty selection leaves the delete unrestricted, so every row of the target
            // table is removed.
            count = dataBase.delete(tagetTable, selection, selectionArgs);
        } else {
            String itemID = uri.getPathSegments().get(1);
            count = dataBase.delete(tagetTable, ColumIdName + "=" + itemID
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                    selectionArgs);
        }
        // Observers of the request URI are notified whether or not any row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * OVERRIDE de la clase ContentProvider.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection URIs are accepted here; an item URI such as .../images/3 has no case and
        // throws.
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        String targetTable;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                targetTable = NotificationsContract.Notifications.TABLE_NAME;
                break;
            case IMAGES:
                targetTable = NotificationsContract.Images.TABLE_NAME;
                break;
            case VIDEOS:
                targetTable = NotificationsContract.Videos.TABLE_NAME;
                break;
            case LOCATIONS:
                targetTable = NotificationsContract.Locations.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: "+uri);
        }

        // SQLiteDatabase.insert returns the new row's rowid, or -1 when the insert fails, for
        // example on a duplicate notifications _id.
        long rowId = db.insert(targetTable, null, values);
        if (rowId > 0) {
            // Appends the rowid to the request URI, so .../images with rowid 5 gives .../images/5,
            // which matches IMAGE_ID for later reads; for the notifications table, whose _id is a
            // TEXT key, the appended number is SQLite's rowid rather than the _id value.
            Uri notificationUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(notificationUri, null);
            return notificationUri;
        }
        // Reached for any rowid below 1, so callers get an exception instead of a null URI.
        throw new SQLException("Error al insertar fila en "+uri);
    }

    /**
     * OVERRIDE de la clase ContentProvider.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Runs before the table switch, so a projection naming an unknown column fails before the
        // database is opened; an unknown URI also throws here first, with the message from
        // checkColumns.
        checkColumns(uri, projection);

        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        int uriMatched = sUriMatcher.match(uri);
        String defaultOrder;
        switch (uriMatched) {
            case NOTIFICATIONS:
            case NOTIFICATION_ID:
                qBuilder.setTables(NotificationsContract.Notifications.TABLE_NAME);
                defaultOrder = NotificationsContract.Notifications.DEFAULT_SORT_ORDER;
                // With a projection map set, the builder passes each requested column through the
                // map, and a null projection selects every value in the map, which here is every
                // column of the table.
                qBuilder.setProjectionMap(sNotificationsProjectionMap);
                if (uriMatched == NOTIFICATION_ID) {
                    // appendWhere adds _id=<segment> to the builder's own WHERE, which the builder
                    // joins with the caller's selection using AND, so an item URI never returns
                    // other rows.
                    qBuilder.appendWhere(NotificationsContract.Notifications._ID + "=" + uri.getPathSegments().get(1));
                }
                break;
            case IMAGES:
            case IMAGE_ID:
                qBuilder.setTables(NotificationsContract.Images.TABLE_NAME);
                defaultOrder = NotificationsContract.Images.DEFAULT_SORT_ORDER;
                qBuilder.setProjectionMap(sImagesProjectionMap);
                if (uriMatched == IMAGE_ID) {
                    qBuilder.appendWhere(NotificationsContract.Images._ID + "=" + uri.getPathSegments().get(1));
                }
                break;
            case VIDEOS:
            case VIDEO_ID:
                qBuilder.setTables(NotificationsContract.Videos.TABLE_NAME);
                defaultOrder = NotificationsContract.Videos.DEFAULT_SORT_ORDER;
                qBuilder.setProjectionMap(sVideosProjectionMap);
                if (uriMatched == VIDEO_ID) {
                    qBuilder.appendWhere(NotificationsContract.Videos._ID + "=" + uri.getPathSegments().get(1));
                }
                break;
            case LOCATIONS:
            case LOCATION_ID:
                qBuilder.setTables(NotificationsContract.Locations.TABLE_NAME);
                defaultOrder = NotificationsContract.Locations.DEFAULT_SORT_ORDER;
                qBuilder.setProjectionMap(sLocationsProjectionMap);
                if (uriMatched == LOCATION_ID) {
                    qBuilder.appendWhere(NotificationsContract.Locations._ID + "=" + uri.getPathSegments().get(1));
                }
                break;
            default:
                throw new IllegalArgumentException("URI desconocida "+uri);
        }

        String orderBy;
        // An empty string counts like null, so passing "" still falls back to the table's default
        // order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultOrder;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase dataBase = mDBHeper.getReadableDatabase();
        // No GROUP BY or HAVING is applied; the caller's selection and selectionArgs go to the
        // builder unchanged.
        Cursor cursor = qBuilder.query(dataBase, projection, selection, selectionArgs, null, null, orderBy);

        // The cursor is registered on this URI including its descendants, so an insert into images
        // that notifies .../images/5 also reaches a cursor obtained from .../images.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * OVERRIDE de la clase ContentProvider.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the notifications table can be updated; URIs for images, videos or locations match
        // the UriMatcher but still fall to the default branch and throw.
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        int count;
        String where;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                Debug.Log("Se actualiza por aqui NOTIFICATIONS");
                count = db.update(NotificationsContract.Notifications.TABLE_NAME, values, selection, selectionArgs);
                break;
            case NOTIFICATION_ID:
                Debug.Log("Se actualiza por aqui NOTIFICATIONS_ID");
                // As in delete, the second path segment is the id; for .../notifications/9 with
                // selection is_new=1 the where clause becomes _id=9 AND (is_new=1).
                String notificationId = uri.getPathSegments().get(1);
                where = NotificationsContract.Notifications._ID + '=' + notificationId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update(NotificationsContract.Notifications.TABLE_NAME, values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: "+uri);
        }
        // Runs after either branch, whatever count is, so observers are notified even when no row
        // changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Comprueba que las columnas esten disponibles en la base de datos.
     *
     * @param uri El URI a consultar.
     * @param proj Las columnas a consultar.
     * @throws IllegalArgumentException si las columnas no estan disponibles en la base de datos
     */
    private void checkColumns(Uri uri, String[] proj) {
        // available repeats the keys of the matching projection map for the same URI; keep both in
        // step with the table definitions in the helper.
        String[] available;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
            case NOTIFICATION_ID:
                available = new String[]{
                        NotificationsContract.Notifications._ID,
                        NotificationsContract.Notifications.VERSION_CODE,
                        NotificationsContract.Notifications.CATEGORY,
                        NotificationsContract.Notifications.CREATED_AT,
                        NotificationsContract.Notifications.START_DATE,
                        NotificationsContract.Notifications.END_DATE,
                        NotificationsContract.Notifications.TITLE,
                        NotificationsContract.Notifications.DESCRIPTION,
                        NotificationsContract.Notifications.COVER_IMAGE,
                        NotificationsContract.Notifications.IS_NEW};
                break;
            case IMAGES:
            case IMAGE_ID:
                available = new String[]{
                        NotificationsContract.Images._ID,
                        NotificationsContract.Images.ID_NOTIFICATION,
                        NotificationsContract.Images.IMAGE_PATH};
                break;
            case VIDEOS:
            case VIDEO_ID:
                available = new String[]{
                        NotificationsContract.Videos._ID,
                        NotificationsContract.Videos.ID_NOTIFICATION,
                        NotificationsContract.Videos.URL_VIDEO};
                break;
            case LOCATIONS:
            case LOCATION_ID:
                available = new String[]{
                        NotificationsContract.Locations._ID,
                        NotificationsContract.Locations.ID_NOTIFICATION,
                        NotificationsContract.Locations.COUNTRY,
                        NotificationsContract.Locations.CITY,
                        NotificationsContract.Locations.ADDRESS,
                        NotificationsContract.Locations.ALIAS,
                        NotificationsContract.Locations.LATITUDE,
                        NotificationsContract.Locations.LONGITUDE};
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: "+uri);
        }
        // A null projection means all columns and skips the check.
        if (proj != null) {
            // Comparing sets makes order and repeats irrelevant; for notifications, {title, _id}
            // passes while {title, title, foo} fails because foo is not in the list.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(proj));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Columnas desconocidas en la proyeccion de "+uri);
            }
        }
    }

    /**
     * Administra las versiones de la BD y permite la creacion de las diferentes tablas en la BD.
     */
    private class NotificationsDBHelper extends SQLiteOpenHelper {

        /**
         * Instancia un objeto para manejar la administracion de la BD local.
         *
         * @param context El contexto de la aplicacion.
         */
        public NotificationsDBHelper(Context context) {
            // A null CursorFactory gives the default cursors; the name and version constants
            // decide which file is opened and whether onCreate or onUpgrade runs.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Crea las diferentes tablas para administrar las notificaciones.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file has no schema yet, on the first database open;
            // SQLiteOpenHelper wraps it in a transaction, so a failing statement leaves no partial
            // schema.
            Debug.Log("Creando base de datos...");
            StringBuilder sqlSentenceBuffer = new StringBuilder();
            // SQL para crear tabla principal de notificaciones
            sqlSentenceBuffer.append("CREATE TABLE ")
                    .append(NotificationsContract.Notifications.TABLE_NAME)
                    .append(" (")
                    .append(NotificationsContract.Notifications._ID)
                    .append(" TEXT NOT NULL PRIMARY KEY,")
                    .append(NotificationsContract.Notifications.VERSION_CODE)
                    .append(" INTEGER,")
                    .append(NotificationsContract.Notifications.CATEGORY)
                    .append(" INTEGER,")
                    .append(NotificationsContract.Notifications.CREATED_AT)
                    .append(" INTEGER,")
                    .append(NotificationsContract.Notifications.START_DATE)
                    .append(" INTEGER,")
                    .append(NotificationsContract.Notifications.END_DATE)
                    .append(" INTEGER,")
                    .append(NotificationsContract.Notifications.TITLE)
                    .append(" TEXT,")
                    .append(NotificationsContract.Notifications.DESCRIPTION)
                    .append(" TEXT,")
                    .append(NotificationsContract.Notifications.COVER_IMAGE)
                    .append(" TEXT,")
                    .append(NotificationsContract.Notifications.IS_NEW)
                    .append(" INTEGER);");
            // The notifications _id is declared TEXT NOT NULL PRIMARY KEY, so inserts must supply
            // it, and a repeated _id makes insert return -1, which the provider turns into an
            // SQLException.
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            // Clearing the shared buffer makes the next statement start empty; without it the next
            // CREATE would be appended to the previous one.
            sqlSentenceBuffer.setLength(0);
            // SQL para crear la tabla con las imagenes de las notificaciones
            sqlSentenceBuffer.append("CREATE TABLE ")
                    .append(NotificationsContract.Images.TABLE_NAME)
                    .append(" (")
                    .append(NotificationsContract.Images._ID)
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(NotificationsContract.Images.ID_NOTIFICATION)
                    .append(" TEXT,")
                    .append(NotificationsContract.Images.IMAGE_PATH)
                    .append(" TEXT);");
            // Child tables use INTEGER PRIMARY KEY AUTOINCREMENT, so their _id is the rowid that
            // insert returns, and id_notification is TEXT so it can hold a notifications _id.
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            // SQL para crear la tabla con los videos de las notificaciones
            sqlSentenceBuffer.append("CREATE TABLE ")
                    .append(NotificationsContract.Videos.TABLE_NAME)
                    .append(" (")
                    .append(NotificationsContract.Videos._ID)
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(NotificationsContract.Videos.ID_NOTIFICATION)
                    .append(" TEXT,")
                    .append(NotificationsContract.Videos.URL_VIDEO)
                    .append(" TEXT);");
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            // SQL para crear la tabla con las ubicaciones de las notificaciones
            sqlSentenceBuffer.append("CREATE TABLE ")
                    .append(NotificationsContract.Locations.TABLE_NAME)
                    .append(" (")
                    .append(NotificationsContract.Locations._ID)
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(NotificationsContract.Locations.ID_NOTIFICATION)
                    .append(" TEXT,")
                    .append(NotificationsContract.Locations.COUNTRY)
                    .append(" TEXT,")
                    .append(NotificationsContract.Locations.CITY)
                    .append(" TEXT,")
                    .append(NotificationsContract.Locations.ADDRESS)
                    .append(" TEXT,")
                    .append(NotificationsContract.Locations.ALIAS)
                    .append(" TEXT,")
                    .append(NotificationsContract.Locations.LATITUDE)
                    .append(" TEXT,")
                    .append(NotificationsContract.Locations.LONGITUDE)
                    .append(" TEXT);");
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            // SQL para crear el trigger para borrar las imagenes relacionadas a una notificacion
            // cuando se borra la notificacion padre
            sqlSentenceBuffer.append("CREATE TRIGGER delete_records_from_")
                    .append(NotificationsContract.Images.TABLE_NAME)
                    .append(" BEFORE DELETE ON ")
                    .append(NotificationsContract.Notifications.TABLE_NAME)
                    .append(" FOR EACH ROW BEGIN DELETE FROM ")
                    .append(NotificationsContract.Images.TABLE_NAME)
                    .append(" WHERE ")
                    .append(NotificationsContract.Images.TABLE_NAME)
                    .append('.')
                    .append(NotificationsContract.Images.ID_NOTIFICATION)
                    .append(" = OLD.")
                    .append(NotificationsContract.Notifications._ID)
                    .append("; END;");
            // The trigger fires before each notifications row is deleted and removes the image
            // rows whose id_notification equals that row's OLD._id; deleting the notification with
            // _id 42 also removes every image row with id_notification 42 in the same statement.
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            // SQL para crear el trigger para borrar los videos relacionados a una notificacion
            // cuando se borra la notificacion padre
            sqlSentenceBuffer.append("CREATE TRIGGER delete_records_from_")
                    .append(NotificationsContract.Videos.TABLE_NAME)
                    .append(" BEFORE DELETE ON ")
                    .append(NotificationsContract.Notifications.TABLE_NAME)
                    .append(" FOR EACH ROW BEGIN DELETE FROM ")
                    .append(NotificationsContract.Videos.TABLE_NAME)
                    .append(" WHERE ")
                    .append(NotificationsContract.Videos.TABLE_NAME)
                    .append('.')
                    .append(NotificationsContract.Videos.ID_NOTIFICATION)
                    .append(" = OLD.")
                    .append(NotificationsContract.Notifications._ID)
                    .append("; END;");
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            // SQL para crear el trigger para borrar las ubicaciones relacionadas a una notificacion
            // cuando se borra la notificacion padre
            sqlSentenceBuffer.append("CREATE TRIGGER delete_records_from_")
                    .append(NotificationsContract.Locations.TABLE_NAME)
                    .append(" BEFORE DELETE ON ")
                    .append(NotificationsContract.Notifications.TABLE_NAME)
                    .append(" FOR EACH ROW BEGIN DELETE FROM ")
                    .append(NotificationsContract.Locations.TABLE_NAME)
                    .append(" WHERE ")
                    .append(NotificationsContract.Locations.TABLE_NAME)
                    .append('.')
                    .append(NotificationsContract.Locations.ID_NOTIFICATION)
                    .append(" = OLD.")
                    .append(NotificationsContract.Notifications._ID)
                    .append("; END;");
            // The three triggers are independent of each other, so a new child table needs its own
            // trigger built the same way.
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            Debug.Log("Base de datos creada correctamente.");
        }

        /**
         * Administra la actualizacion de las tablas en caso de que se actualice la version
         * de la BD configurada.
         * @param db La base de datos
         * @param oldVersion La version anterior de la base de datos
         * @param newVersion La version actualizada de la base de datos que se maneja
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Has to run before the tables are dropped, since it reads min(version) from the
            // notifications table that the following statements remove.
            refreshVersionCode(db);
            Debug.Log("Ejecutar actualizacion de la base de datos...");
            // Se eliminan las tablas y se llama a onCreate para volver a crear la
            // base de datos
            StringBuilder sqlSentenceBuffer = new StringBuilder();

            // Each statement is built in the shared buffer, executed, logged and cleared, as in
            // onCreate.
            sqlSentenceBuffer.append("DROP TABLE IF EXISTS ")
                    .append(NotificationsContract.Notifications.TABLE_NAME);
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            sqlSentenceBuffer.append("DROP TABLE IF EXISTS ")
                    .append(NotificationsContract.Images.TABLE_NAME)
                    .append(';')
                    .append("DROP TRIGGER IF EXIST ")
                    .append(NotificationsContract.Images.TABLE_NAME)
                    .append(".delete_records_from_")
                    .append(NotificationsContract.Images.TABLE_NAME)
                    .append(';');
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            sqlSentenceBuffer.append("DROP TABLE IF EXISTS ")
                    .append(NotificationsContract.Videos.TABLE_NAME)
                    .append(';')
                    .append("DROP TRIGGER IF EXIST ")
                    .append(NotificationsContract.Videos.TABLE_NAME)
                    .append(".delete_records_from_")
                    .append(NotificationsContract.Videos.TABLE_NAME)
                    .append(";");
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            sqlSentenceBuffer.append("DROP TABLE IF EXISTS ")
                    .append(NotificationsContract.Locations.TABLE_NAME)
                    .append(";")
                    .append("DROP TRIGGER IF EXIST ")
                    .append(NotificationsContract.Locations.TABLE_NAME)
                    .append(".delete_records_from_")
                    .append(NotificationsContract.Locations.TABLE_NAME)
                    .append(";");
            db.execSQL(sqlSentenceBuffer.toString());
            Debug.Log(sqlSentenceBuffer.toString());
            sqlSentenceBuffer.setLength(0);
            // Recreating through onCreate gives the file the current schema and triggers with
            // empty tables; oldVersion and newVersion are not read, so every version change takes
            // this path.
            onCreate(db);
        }

        /**
         * Guarda en las preferencias el codigo de version minimo de las notificaciones menos uno.
         * @param db La base de datos
         */
        private void refreshVersionCode(SQLiteDatabase db) {
            Debug.Log("Reestableciendo version_code...");
            // getContext() here is the enclosing provider's, reachable because
            // NotificationsDBHelper is an inner, non-static class.
            SharedPreferences notificationsPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = notificationsPreferences.edit();
            int versionCode = 0;
            // An aggregate query always yields exactly one row, even on an empty table, where
            // min() is NULL; an empty table keeps 0.
            Cursor versionCodeCursor = db.query(NotificationsContract.Notifications.TABLE_NAME,
                    new String[]{"min(" + NotificationsContract.Notifications.VERSION_CODE + ')'},
                    null, null, null, null, null, null);
            if (versionCodeCursor != null) {
                if (versionCodeCursor.moveToFirst() && !versionCodeCursor.isNull(0)) {
                    // Stores one below the smallest version present; with rows at versions 5, 7
                    // and 9 the minimum is 5 and 4 is saved.
                    versionCode = versionCodeCursor.getInt(0) - 1;
                }
                versionCodeCursor.close();
            }
            // The value is saved as a String under last_version_code, so code reading this
            // preference has to use getString and parse it; getInt on a String preference throws
            // ClassCastException.
            editor.putString("last_version_code", String.valueOf(versionCode));
            // commit writes synchronously, so the preference is on disk before onUpgrade goes on
            // to drop the tables.
            editor.commit();
        }
    }
}
