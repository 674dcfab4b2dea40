/*
 * Holds the display state for an image on a model object: its address, a fallback address, a
 * placeholder resource, and flags for loaded, not found, fade-in and disk caching. By default
 * there is an image, fade-in and disk caching are on, and both addresses are empty.
 */
package com.soldelin.sdm.model;

import java.io.Serializable;

public class SDMImagable implements Serializable {
	private static final long serialVersionUID = 2930978324561742215L;
	private int emptyImage;
	private boolean hasImage;
	private boolean imageLoaded;
	private boolean imageNotFound;
	private boolean doFadeIn;
	private boolean diskCache;
	private String imageAddress;
	private String altImageAddress;
	
	public SDMImagable() {
		this.imageAddress = "";
		this.altImageAddress = "";
		this.hasImage = true;
		this.imageLoaded = false;
		this.imageNotFound = false;
		this.doFadeIn = true;
		this.diskCache = true;
	}
	
	public void setImageNotFound(boolean imageNotFound) {
		this.imageNotFound = imageNotFound;
	}

	public void setEmptyImage(int emptyImage) {
		this.emptyImage = emptyImage;
	}
	
	public int getEmptyImage() {
		return emptyImage;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	public boolean hasImage() {
		return hasImage;
	}

	public void setImageLoaded(boolean imageLoaded) {
		this.imageLoaded = imageLoaded;
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public boolean isImageNotFound() {
		return imageNotFound;
	}
	
	public void setImageAddress(String imageAddress) {
		this.imageAddress = imageAddress;
	}
	
	public void setAltImageAddress(String altImageAddress) {
		this.altImageAddress = altImageAddress;
	}
	
	public String getAltImageAddress() {
		return altImageAddress;
	}
	
	/**
	 * Null and empty both count as having no fallback address.
	 */
	public boolean hasAltImageAddress() {
		String altImageAddress = this.getAltImageAddress(); 
		return altImageAddress != null && altImageAddress.length() > 0;
	}

	public String getImageAddress() {
		return imageAddress;
	}
	
	/**
	 * Reads through the overridable getImageAddress, so a subclass that computes its address, as
	 * SDMCountry does, is checked by that computed value.
	 */
	public boolean hasImageAddress() {
		String imageAddress = this.getImageAddress(); 
		return imageAddress != null && imageAddress.length() > 0;
	}

	/**
	 * Returns this, so the call can be chained.
	 */
	public SDMImagable setDoFadeIn(boolean doFadeIn) {
		this.doFadeIn = doFadeIn;
		return this;
	}

	public boolean isDoFadeIn() {
		return doFadeIn;
	}

	public void setDiskCache(boolean diskCache) {
		this.diskCache = diskCache;
	}

	public boolean isDiskCache() {
		return diskCache;
	}
}
