/*
 * SelectVideoActivity variant with both video access and follow buttons turned on.
 */
package com.dortalia.mobile.ui;

public class SelectVideoMore extends SelectVideoActivity {

	@Override
	protected boolean hasVideoAccess() {
		return true;
	}

	@Override
	protected boolean shouldShowFollowButtons() {
		return true;
	}
	


}
