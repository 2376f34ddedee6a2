/*
 * Declares a presenter with no members of its own beyond BasePresenter.
 */
package com.alderen.mobile.android.fzzs.patient.presenter;

public class CommonProblemItemPresenter extends BasePresenter {
	
}
