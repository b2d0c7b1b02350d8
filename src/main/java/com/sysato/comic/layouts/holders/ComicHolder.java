/*
 * Caches a comic row's child views, looked up once by id at construction so binding code need not
 * search the tree again. A missing id leaves its field null, because findViewById returns null and
 * casting null does not throw.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;

public class ComicHolder extends BaseHolder {

    public ImageView coverView;
    public TextView titleView;
    public TextView dateView;
    public TextView priceView;
    public TextView unitView;
    public ImageView selectView;
    public View foregroundView;
    public ImageView payMarkView;

    public ComicHolder(View itemView) {
        super(itemView);
        coverView = (ImageView) itemView.findViewById(R.id.cover_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        dateView = (TextView) itemView.findViewById(R.id.date_view);
        priceView = (TextView) itemView.findViewById(R.id.price_view);
        unitView = (TextView) itemView.findViewById(R.id.unit_view);
        selectView = (ImageView) itemView.findViewById(R.id.select_view);
        // Kept as a plain View, so any view type fits here.
        foregroundView = itemView.findViewById(R.id.foreground_view);
        payMarkView = (ImageView)itemView.findViewById(R.id.pay_mark);
    }
}
