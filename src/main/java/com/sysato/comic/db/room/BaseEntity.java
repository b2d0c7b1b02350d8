/*
 * Empty base type that ComicFavorite extends, adding no fields or behaviour to it.
 */
package com.sysato.comic.db.room;

public class BaseEntity {
}
