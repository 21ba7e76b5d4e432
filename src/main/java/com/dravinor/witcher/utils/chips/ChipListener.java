/*
 * Defines the two callbacks for when a chip at an index is selected or deselected.
 */
package com.dravinor.witcher.utils.chips;

public interface ChipListener {
    void chipSelected(int index);
    void chipDeselected(int index);
}
