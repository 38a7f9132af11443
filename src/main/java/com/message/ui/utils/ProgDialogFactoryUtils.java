package com.message.ui.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Tracks a single app-wide ProgressDialog in a static field, so only one dialog is known at a
 * time.
 */
public class ProgDialogFactoryUtils {
	
	private static ProgressDialog dialog = null;
	
	public static void createProgDialog(Context context,String title,String strMsg){
		try{
			// An existing dialog is reused and its text is updated in the window it was first
			// shown in; if it can no longer be shown there, a new one is built with this context.
			if (dialog == null) {
				dialog = ProgressDialog.show(context, title, strMsg, true, true);
			}
			else{
				try{
					UpdateDialgText(context,title,strMsg);
					dialog.show();
				}catch(Exception staleWindow){
					dialog = ProgressDialog.show(context, title, strMsg, true, true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Always shows a new dialog and replaces the field. A titleId of -1 means no title.
	 */
	public static void createProgDialog(Context context,int titleId, int msgId){
		dismissDialog();
		try{
			 if (titleId==-1) {
				 dialog = ProgressDialog.show(context, null,context.getString(msgId), true, true);
			}
			 else{
			     dialog = ProgressDialog.show(context, context.getString(titleId),context.getString(msgId), true, true);
			 }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void UpdateDialgText(Context context,String title, String value){
		try{
		    if(dialog!=null){
		    	dialog.setTitle(title);
		    	dialog.setMessage(value);
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void dismissDialog(){
		try{
			if(dialog!=null){
				if (dialog.isShowing())
					dialog.dismiss();
			    // Cleared even when not showing, so the next create call builds a fresh dialog.
			    dialog = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	  
	}
}
