package com.dravinor.witcher.utils.version_settings;

/**
 * Groups one Update and one Notify. Each stays null until its setter is called, so readers must
 * check for null.
 */
public class VersionSettings {

   private Update update;
   private Notify notify;

   public void setUpdate(Update update) {
      this.update = update;
   }
   public Update getUpdate() {
      return this.update;
   }

   public Notify getNotify() {
      return this.notify;
   }
   public void setNotify(Notify notify) {
      this.notify = notify;
   }
}
