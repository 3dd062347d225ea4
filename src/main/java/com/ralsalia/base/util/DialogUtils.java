/*
 * Shows or dismisses a possibly null Dialog, printing and swallowing exceptions; showDialog
 * returns true only when a dialog not already showing was shown without error.
 */
package com.ralsalia.base.util;

import android.app.Dialog;

public class DialogUtils {
	
	public static boolean showDialog(Dialog dialog) {
		if(dialog != null && !dialog.isShowing()){
            try{
                dialog.show();
                return true;
            }catch(Exception e){
                e.printStackTrace();
            }
			
		}
		return false;
	}
	
	public static void dismissDialog(Dialog dialog) {
		if(dialog != null){
            try{
                dialog.dismiss();
            }catch(Exception e){
                e.printStackTrace();
            }
			
		}
	}

}
