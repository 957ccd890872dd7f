package com.calvotor.widget.wheelview;

/**
 * Items shown by a {@link WheelView}.
 */
public interface WheelAdapter {

	int getItemsCount();

	/** Text of the item at index, 0 to getItemsCount() - 1. */
	String getItem(int index);
}
