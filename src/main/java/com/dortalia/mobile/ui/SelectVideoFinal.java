/*
 * A video selection screen fed from static fields. loadData copies videoList, event and
 * selectedParticipant into the inherited fields, so they must be assigned before loadData runs.
 * hasVideoAccess returns false.
 */
package com.dortalia.mobile.ui;

import java.util.ArrayList;

import app.event.Competition;
import app.event.Participant;

public class SelectVideoFinal extends SelectVideoActivity {

	public static ArrayList videoList;
	public static Competition event;
	public static Participant selectedParticipant;

	@Override
	protected boolean hasVideoAccess() {
		return false;
	}
	
	@Override
	protected void loadData() {
		videos = videoList;
		eventInfo = event;
		participant = selectedParticipant;
	}

}
