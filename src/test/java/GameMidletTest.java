/*
 * Runs the real MIDlet headlessly in MicroEmulator. Each test restarts it, dismisses the logo,
 * then injects key codes and waits for the event queue before checking menu or GameCanvas state.
 * Static fields are read directly, and hp and strings are sometimes written to set up cases. The
 * tests assume this menu order: start at 0, load at 1, help at 3, credits at 4 and exit at 5, with
 * a save item skipped while no game runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** 用 MicroEmulator 无界面启动游戏，把按键交给画面，逐个检查菜单功能 */
public class GameMidletTest
{
  /**
   * These are the codes the emulated device maps to the four game actions. GameCanvas turns them
   * into moves through getGameAction.
   */
  static final int KEY_UP = -1;
  static final int KEY_DOWN = -2;
  static final int KEY_LEFT = -3;
  static final int KEY_RIGHT = -4;
  /**
   * Select and right soft use the key codes from the FullCanvas stub.
   */
  static final int KEY_SELECT = FullCanvas.KEY_SOFTKEY3;
  static final int KEY_RIGHT_SOFT = FullCanvas.KEY_SOFTKEY2;

  @Before
  public void start()
    throws Exception
  {
    // startGame 把已加载的资源当作恢复运行而跳过启动，所以每个测试先清掉上一个测试的资源
    GameMidlet.imgData = null;
    // Record stores live in memory instead of files. The system class loader lets the test see the
    // same static fields the MIDlet sets.
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
    settle();
    // 启动后先显示 Logo，第一个键只关掉它
    press(KEY_SELECT);
  }

  /** 把按键放进模拟器的事件队列，等它处理完 */
  static void press(int key)
    throws Exception
  {
    MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().keyPressed(key);
    settle();
  }

  /** 等事件队列中已有的事件及它们引起的事件都处理完 */
  static void settle()
    throws Exception
  {
    // The first round runs after the events already queued. The second runs after any events those
    // enqueued, such as a setCurrent caused by a key.
    queued();
    queued();
  }

  static void queued()
    throws Exception
  {
    // done is held until wait releases it, and the runnable must lock done before notifying, so
    // the notify cannot be lost. After 5 seconds the wait ends silently.
    final Object done = new Object();
    synchronized (done)
    {
      GameCanvas.display.callSerially(new Runnable()
      {
        public void run()
        {
          synchronized (done) {
            done.notify();
          }
        }
      });
      done.wait(5000);
    }
  }

  static GameMenuCanvas menu()
  {
    // This throws ClassCastException while the game canvas is current, so call it only while a
    // menu shows.
    return (GameMenuCanvas)GameCanvas.display.getCurrent();
  }

  static GameCanvas engine()
  {
    return GameMidlet.instance.gameEngine;
  }

  static void startNewGame()
    throws Exception
  {
    // Select on the start item shows the briefing, and right soft leaves it for the game.
    press(KEY_SELECT);
    press(KEY_RIGHT_SOFT);
  }

  @Test
  public void startupShowsMenu()
  {
    assertEquals("开始游戏", menu().items[menu().itemIndex]);
    assertNull(menu().text);
  }

  @Test
  public void upDownWrapAndSkipSaveWithoutGame()
    throws Exception
  {
    // With no game, index 2 (save) is skipped: up from 0 wraps to 5, down wraps back to 0, two
    // downs reach 3, and up from 3 lands on 1.
    press(KEY_UP);
    assertEquals(5, menu().itemIndex);
    press(KEY_DOWN);
    assertEquals(0, menu().itemIndex);
    press(KEY_DOWN);
    press(KEY_DOWN);
    assertEquals(3, menu().itemIndex);
    press(KEY_UP);
    assertEquals(1, menu().itemIndex);
  }

  @Test
  public void newGameShowsBriefingThenGameAtArchiveIndex()
    throws Exception
  {
    press(KEY_SELECT);
    assertEquals(GameMidlet.textBriefing + "\r\n", menu().text);
    press(KEY_RIGHT_SOFT);
    assertSame(engine(), GameCanvas.display.getCurrent());
    assertEquals(engine().archiveIndex[0] * 16, GameCanvas.offsetWorldX);
    assertEquals(engine().archiveIndex[1] * 16, GameCanvas.offsetWorldY);
    assertEquals(Canvas.DOWN, GameCanvas.worldFacing);
  }

  @Test
  public void gameMovesAndOpensMenuThatContinues()
    throws Exception
  {
    startNewGame();
    short x = GameCanvas.offsetWorldX;
    press(KEY_LEFT);
    assertEquals(x - 16, GameCanvas.offsetWorldX);
    assertEquals(Canvas.LEFT, GameCanvas.worldFacing);
    press(KEY_RIGHT_SOFT);
    assertEquals("继续游戏", menu().items[menu().itemIndex]);
    press(KEY_SELECT);
    assertSame(engine(), GameCanvas.display.getCurrent());
  }

  @Test
  public void saveThenLoadPutsPartyBack()
    throws Exception
  {
    startNewGame();
    press(KEY_LEFT);
    press(KEY_RIGHT_SOFT);
    press(KEY_DOWN);
    press(KEY_DOWN);
    press(KEY_SELECT);
    assertTrue(menu().isDisplayTips);
    assertEquals("保存成功！", menu().tipsDetail);
    press(KEY_SELECT);
    press(KEY_RIGHT_SOFT);
    // After the save, the party moves and is hurt, so the asserts below pass only if load restores
    // position, facing and hp.
    press(KEY_UP);
    press(KEY_RIGHT);
    engine().hp[0] = 1;
    press(KEY_RIGHT_SOFT);
    press(KEY_DOWN);
    press(KEY_SELECT);
    assertSame(engine(), GameCanvas.display.getCurrent());
    assertEquals((engine().archiveIndex[0] - 1) * 16, GameCanvas.offsetWorldX);
    assertEquals(engine().archiveIndex[1] * 16, GameCanvas.offsetWorldY);
    assertEquals(Canvas.LEFT, GameCanvas.worldFacing);
    assertEquals(GameCanvas.START_HP, engine().hp[0]);
    assertEquals(1, engine().roster.length);
  }

  @Test
  public void loadWithoutSaveSaysNoRecord()
    throws Exception
  {
    press(KEY_DOWN);
    press(KEY_SELECT);
    assertTrue(menu().isDisplayTips);
    assertEquals("无可用的记录！", menu().tipsDetail);
  }

  @Test
  public void helpScrollsAndCreditsShowAndReturn()
    throws Exception
  {
    press(KEY_DOWN);
    press(KEY_DOWN);
    press(KEY_SELECT);
    assertEquals(GameMidlet.textHelp + "\r\n", menu().text);
    // The help text runs longer than one screen, so select scrolls by one. The credits fit, so
    // select leaves scroll at 0.
    assertFalse(menu().isTextEnd);
    press(KEY_SELECT);
    assertEquals(1, menu().scroll);
    press(KEY_RIGHT_SOFT);
    assertNull(menu().text);
    press(KEY_DOWN);
    press(KEY_SELECT);
    assertEquals(GameMidlet.textCredits + "\r\n", menu().text);
    press(KEY_SELECT);
    assertEquals(0, menu().scroll);
    press(KEY_RIGHT_SOFT);
    assertNull(menu().text);
  }

  @Test
  public void exitDestroysMidlet()
    throws Exception
  {
    // Up from the first item wraps to exit.
    press(KEY_UP);
    press(KEY_SELECT);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
  }

  @Test
  public void showTextScreenShowsStringAndResetsGame()
    throws Exception
  {
    startNewGame();
    engine().hp[0] = 1;
    // showTextScreen is called directly rather than through a key, so settle waits for what it
    // queues.
    GameMidlet.instance.showTextScreen((byte)2);
    settle();
    assertEquals(GameCanvas.strings[2] + "\r\n", menu().text);
    assertEquals(GameCanvas.START_HP, engine().hp[0]);
    assertEquals(0, GameCanvas.offsetWorldX);
  }

  @Test
  public void nextLineBreaksAtLineEndsAndWidth()
  {
    GameCanvas.strings[0] = "甲乙丙丁\r\n戊";
    GameCanvas.stringPos = 0;
    // The width fits exactly three glyphs, assuming every test character has the width of the one
    // measured.
    int width = GameMenuCanvas.font.charWidth((char)0x7532) * 3;
    assertEquals("甲乙丙", GameCanvas.nextLine(0, width));
    assertEquals("丁", GameCanvas.nextLine(0, width));
    assertEquals("戊", GameCanvas.nextLine(0, width));
    assertTrue(GameCanvas.isEnd(0));
  }
}
