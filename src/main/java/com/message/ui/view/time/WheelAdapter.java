/*
 * Declares the lookups a wheel needs: item count, item text and maximum length.
 */
package com.message.ui.view.time;

public interface WheelAdapter {

    int getItemsCount();

    String getItem(int index);

    int getMaximumLength();
}
