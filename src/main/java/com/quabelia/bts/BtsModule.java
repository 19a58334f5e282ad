/*
 * Abstract base for tab modules that copies the view and client references from BTS at
 * construction, so BTS must set those first; subclasses set the tab and image types and implement
 * init and close.
 */
package com.quabelia.bts;

import com.quabelia.bts.Constants.ImageType;
import com.quabelia.bts.Constants.TabType;

abstract class BtsModule {

	protected BTS bts;
	protected BtsView btsView;
	protected ClientApp clientApp;
	// Enum type of each tab
	protected TabType btsTabType;
	// Enum type of each image
	protected ImageType btsImageType;

	public BtsModule(BTS bts) {
		this.bts = bts;
		this.btsView = bts.btsView;
		this.clientApp = bts.clientApp;
	}

	public abstract boolean init();

	public abstract void close();

	public TabType getTabType() {
		return btsTabType;
	}

	public ImageType getImageType() {
		return btsImageType;
	}

}
