package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 替身：代替发行商按启动次数计费的试用类。启动次数记在 RecordStore 中，前几次免费；
 * 之后一律回答未付费并返回 false。没有任何办法把它标为已付费。
 */
public class TrialOnLaunches
{
  /** 免费启动次数 */
  public static final int FREE_LAUNCHES = 5;

  /** 记一次启动；还在免费次数内时返回 true，否则 false（记录失败也是 false） */
  public static boolean checkOnLaunchesBilling(MIDlet midlet)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("trial", true);
      byte[] launches = new byte[1];
      if (rs.getNumRecords() == 0) {
        rs.addRecord(launches, 0, 1);
      } else {
        launches = rs.getRecord(1);
      }
      boolean free = launches[0] < FREE_LAUNCHES;
      if (free)
      {
        launches[0]++;
        rs.setRecord(1, launches, 0, 1);
      }
      rs.closeRecordStore();
      return free;
    }
    catch (RecordStoreException e)
    {
      return false;
    }
  }
}
