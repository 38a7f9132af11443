/*
 * Static helpers that check for a null or empty string, format a date or a duration in seconds as
 * text, and write a byte array to a file path.
 */
package com.message.util.tools;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class AppUtils{
    public static boolean isNullOrEmpty(String str){
        return str == null || str.length() == 0;
    }
    
    public static String getStringByDate(Date date){
        return DateFormat.format("yyyy-MM-dd kk:mm", date).toString();
    }
    
    public static String getStringByDuration(int second){
        DecimalFormat df = new DecimalFormat("00");
        // Minutes are not wrapped at 60, so 125 gives "02:05" and 3725 gives "62:05".
        String minute = df.format(second/60);
        String ss = df.format(second%60);
        return minute + ":" + ss;
    }
    
    public static boolean writeDataToFile(Context context, String filename, byte[] data){
      // filename is used as the full path, and any failure is printed and reported as false.
      try(FileOutputStream os = new FileOutputStream(filename)){
          os.write(data);
          return true;
      }catch(Exception e){
          e.printStackTrace();
          return false;
      }
    }
}
