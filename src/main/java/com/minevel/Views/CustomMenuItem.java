package com.minevel.Views;

/**
 * One toolbar button of a CustomMenu: its caption, image, border and colour, whether it is
 * enabled, and whether it shows its swapped ("t2"/"i2") content.
 */
public class CustomMenuItem {

	private int id;
	String caption;
	String imageLink;
	boolean bordered;
	String backgroundColor;
	boolean enabled = true;
	private boolean swapped = false;
	/** The menu showing this item and its place there, set by CustomMenu.setMenuItems. */
	CustomMenu menu;
	int index;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * @param imageLink the image's name or URL, or null for a caption only
	 */
	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	/**
	 * @param bordered "yes" draws the item as a rounded, bordered button
	 */
	public void setBordered(String bordered) {
		this.bordered = "yes".equals(bordered);
	}

	/**
	 * @param color the hex colour of a bordered item
	 */
	public void setBackgroundColor(String color) {
		this.backgroundColor = color;
	}

	/**
	 * Greys the item out; taps on it are ignored until removeDisable.
	 */
	public void addDisable() {
		enabled = false;
	}

	public void removeDisable() {
		enabled = true;
	}

	/**
	 * Marks the item swapped and shows its current caption and image.
	 */
	public void addSwap() {
		swapped = true;
		refresh();
	}

	/**
	 * Marks the item unswapped and shows its current caption and image.
	 */
	public void removeSwap() {
		swapped = false;
		refresh();
	}

	public boolean getSwapState() {
		return swapped;
	}

	private void refresh() {
		if (menu != null) menu.refreshToolbarButton(index);
	}
}
