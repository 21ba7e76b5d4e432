// Small working replacement for the LitePal ORM (org.litepal): base class of the model classes;
// save() stores the object as a new row of its table (see LitePal).
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {
    /**
     * Always inserts a new row, where LitePal's save() updates an already saved object.
     */
    public boolean save() {
        return LitePal.insert(this);
    }
}
