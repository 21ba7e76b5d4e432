/*
 * Formats a millisecond duration as MM:SS, or HH:MM:SS once hours are nonzero (3,725,000 ms gives
 * 01:02:05); null input returns null, and hours wrap at 24.
 */
package com.dravinor.witcher.activites.videoplayer.models;

public abstract class Utility {


  public static String timeConversion(Long millie) {
    Long seconds = null;
    if (millie != null) {
      seconds = (millie / 1000);
    }

    if (seconds != null) {
      long sec = (seconds) % 60;
      long min = (seconds / 60) % 60;
      long hrs = (seconds / 3600) % 24;



      if(hrs>0) {
        return String.format("%02d:%02d:%02d", hrs, min, sec);

      }
      else
        return String.format("%02d:%02d", min, sec);

    }
    return null;

  }

}
