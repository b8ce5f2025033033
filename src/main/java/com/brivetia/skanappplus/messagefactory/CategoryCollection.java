/*
 * Extends CategoryAttributes with a set of categories keyed by integer id that can be added,
 * removed, cleared and queried, filled from a Hashtable plus CSV text, and round-tripped through
 * loadFromBytes and toBytes.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.Hashtable;

public interface CategoryCollection extends CategoryAttributes {
    String getItemsCsv();
    String getItemDescriptionsCsv();

    boolean removeCategory(int categoryId);
    void addCategory(Category category);
    void clearCategories();
    int[] getIds();
    int getCount();
    String getCategoryName(int categoryId);
    boolean containsCategory(int categoryId);

    void loadCategories(Hashtable<Integer, Category> categories, String csv);
    void loadCategoryDescriptions(Hashtable<Integer, Category> categories, String csv);

    boolean loadFromBytes(byte[] data);
    byte[] toBytes();
}
