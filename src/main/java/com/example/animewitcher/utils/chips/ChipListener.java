/*
 * Callback for chip selection changes, each reporting the chip's index.
 */
package com.example.animewitcher.utils.chips;

public interface ChipListener {
        void chipSelected(int index);

        void chipDeselected(int index);
    }
