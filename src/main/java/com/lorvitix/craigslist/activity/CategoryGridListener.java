/*
 * Handles taps on the section quick-action widget of CategoryActivity. The label of the tapped
 * entry picks a section. The first category the activity's list then holds is shown in a toast and
 * selected.
 */
package com.lorvitix.craigslist.activity;

import android.widget.Toast;

import com.lorvitix.craigslist.model.Category;

import greendroid.widget.QuickActionWidget;

final class CategoryGridListener implements QuickActionWidget.OnQuickActionClickListener {
    
    final CategoryActivity activity;

    CategoryGridListener(final CategoryActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onQuickActionClicked(int position) {

        // The entry's label is cast to String; any other type throws ClassCastException.
        String section = (String) this.activity.sectionActions[position].label;
        // categoryList is read only after selectSection runs, so the default is the first entry of
        // the list as it stands after the section change.
        this.activity.selectSection(section);

        // select the first as default
        if (this.activity.categoryList.size() > 0){
            Category category = this.activity.categoryList.get(0);

            if (category != null) {
                Toast.makeText(this.activity
                        , "Category \""+category.name+"\" selected"
                        , Toast.LENGTH_SHORT)
                        .show();
                this.activity.selectCategory(category);
            }
        }
    }

}
