/*
 * A RememberDialog asking for a rating: the positive button opens the store through
 * Utils.openMarket, "Later" has no listener, and the "Na!" button is added only when getShown()
 * exceeds 2.
 */
package com.pelrezo.fotofoglite;

import android.os.Bundle;

public class RateMeDialog extends RememberDialog {

	public static final Policy policy = new Policy( 3, 3 );
	
	private OnClickListener buttonYesListener = new OnClickListener() {
		public void onClick(int which) {
			Utils.openMarket(RateMeDialog.this);
		}	
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setMessage( getString(R.string.txtPlzRateMe), 15);
		  
		setButton( BUTTON_POSITIVE, "Rate me !",  buttonYesListener);
		setButton( BUTTON_NEUTRAL, "Later", null);
				
		if(getShown() > 2) {				 
			setButton( BUTTON_NEGATIVE, "Na!", null);
		}
	}
}
