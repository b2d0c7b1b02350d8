/*
 * Plain mutable holder for one title's reading position and page counts; lastPage starts at -1.
 */
package com.sysato.comic.models;

public class ReadingProgress {

    public int id;

    public String title;
    public int currentPage;
    public int lastPage = -1;
    public int totalPages;
    public int pageCount;
    public int state;
}
