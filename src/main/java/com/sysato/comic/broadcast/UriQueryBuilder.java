/*
 * Builds an SQL selection for a content URI whose last path segment is a row id, optionally
 * narrowed by an extra clause.
 */
package com.sysato.comic.broadcast;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class UriQueryBuilder {

    public static String buildIdSelection(Uri uri, String where) {
        StringBuffer selection = new StringBuffer();
        long id = ContentUris.parseId(uri);

        // For example, id 42 with where "read=1 or new=1" gives "_id=42 and (read=1 or new=1)".
        // The parentheses keep an OR inside where from loosening the id test.
        selection.append(BaseColumns._ID).append("=").append(id);
        if (where != null && where.length() > 0) {
            selection.append(" and (").append(where).append(")");
        }

        return selection.toString();
    }
}
