/*
 * Unlike Nokia's DirectGraphics interface, this has no drawing methods.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** 替身：代替诺基亚 UI 的 DirectGraphics；画面不调用它的方法，它只持有原来的 Graphics */
public class DirectGraphics
{
  /** 原来的 Graphics */
  public Graphics graphics;

  public DirectGraphics(Graphics g)
  {
    graphics = g;
  }
}
