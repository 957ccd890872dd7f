/*
 * Plain holder for a color string, its normal and pressed variants and two int ids, with a getter
 * and setter for each and no checks beyond Java's null and 0 defaults.
 */
package com.calvotor.widget;

public class ColorStyle{
	
	private String color;
	private String color_normal;
	private String color_pressed;
	/**
	 * Each setter changes only its own field; nothing ties the int ids to the strings, so callers
	 * set each one separately.
	 */
	private int normalId;
	private int pressedId;
	
	

	public String getColor() {
		return color;
	}

	public String getColor_normal() {
		return color_normal;
	}

	public String getColor_pressed() {
		return color_pressed;
	}

	

	public int getNormalId() {
		return normalId;
	}

	public int getPressedId() {
		return pressedId;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setColor_normal(String color_normal) {
		this.color_normal = color_normal;
	}

	public void setColor_pressed(String color_pressed) {
		this.color_pressed = color_pressed;
	}

	

	public void setNormalId(int normalId) {
		this.normalId = normalId;
	}

	public void setPressedId(int pressedId) {
		this.pressedId = pressedId;
	}	

	
	

}
