package com.example.animewitcher.activites.videoplayer.models;

public abstract class Utility { //Utility is an abstract class

    /**
     * Converts milliseconds to "HH:MM:SS", or to "MM:SS" when the hour part is 0. A null input
     * returns null. For example, 3725000 ms gives 01:02:05 and 65000 ms gives 01:05.
     */
    public static String timeConversion(Long value) { //takes long as an argument
        String songTime; //creates new String called songTime

        if (value != null) { //if value does not equal null, this is the body
            long duration = value / 1000; //duration is equal to the value divided by 1000
            //value is in milliseconds so we need to divide it by 1000 to get the time in seconds

            // following lines of code are similar to that of timekeeping. we cant have 70 seconds or 70 minutes for a timer.
            long hrs = (duration / 3600) % 24;
            long min = (duration / 60) % 60;
            long sec = duration % 60;

            // Hours wrap at 24, so 25 hours shows as 01:00:00 and exactly one day drops to the
            // "MM:SS" form.
            if (hrs > 0) { //if hours is greater than 0
                songTime = String.format("%02d:%02d:%02d", hrs, min, sec); //if hours is greater than 0, then, songTime will equal hours, min, and sec

            } else {
                songTime = String.format("%02d:%02d", min, sec); //if not, minutes and seconds only
            }
        } else {
            return null;
        }

        return songTime;
    }


}
