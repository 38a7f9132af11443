/*
 * Builds absolute paths for attachment files under the app's external files directory and makes
 * send-out tokens from the clock. The three public build methods differ only in the SendOut,
 * ReceiveIn or Favorite subfolder they pass to buildFileName.
 */
package com.message.util.tools;

import android.content.Context;

import java.io.File;
import java.util.Date;

public class AttachedFileHelper{
    public static String buildFileName(Context context, String token, String fileExt, boolean isThumb, String isSend){
        String fullFileName = "";
        File sdFiles = context.getExternalFilesDir(null);
        String dirs = sdFiles + "/" + isSend;
        File tempDirs = new File(dirs);
        // The subfolder is created here when it is missing, before the path is returned to the
        // caller that writes to it.
        if(!tempDirs.exists() || !tempDirs.isDirectory() ){
            tempDirs.mkdirs();
        }
        
        // For token "1700", ext "jpg", isThumb true and SendOut, the result is
        // <externalFilesDir>/SendOut/1700_thumb.jpg.
        String filename = token + (isThumb ? "_thumb" : "") + "." + fileExt;
        fullFileName = dirs + "/" +filename;
        return fullFileName;
    }
    
    public static String buildSendOutFileName(Context context, String token, String fileExt, boolean isThumb){
        return buildFileName(context, token, fileExt, isThumb, "SendOut");
    }
    
    public static String buildReceiveFileName(Context context, String token, String fileExt, boolean isThumb){
        return buildFileName(context, token, fileExt, isThumb, "ReceiveIn");
    }
    
    public static String buildFavoriteFileName(Context context, String token, String fileExt, boolean isThumb){
        return buildFileName(context, token, fileExt, isThumb, "Favorite");
    }
    
    public static String getSendOutToken(){
        // The token is the current time in milliseconds, so two calls in the same millisecond give
        // the same token.
        long r = new Date().getTime();
        return String.valueOf(r);
    }
}
