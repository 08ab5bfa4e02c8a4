/*
 * Draws a tile ground that scrolls under the party, which stays fixed at the centre of the screen.
 * Each direction key moves the party one tile and sets its facing; the right soft key opens a new
 * GameMenuCanvas over the game. Display, world position, facing, text cursor and images are static
 * fields shared with the menu and the midlet, while party HP and roster live on the instance.
 * loadStrings must run before nextLine or isEnd, and loadTiles before paint. saveGame and loadGame
 * must write and read the same fields in the same order in one record of the store "save".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 游戏画面 */
public class GameCanvas
  extends FullCanvas
{
  /** 显示对象 */
  public static Display display;
  /** 游戏画面对象，由构造函数设置 */
  public static GameCanvas gameInstance;
  /** 游戏文本：0简介，1帮助，2公司信息，3关于 */
  public static String[] strings;
  /** nextLine 在文本中读到的位置 */
  public static int stringPos;
  /** 退出提示类型 */
  public static byte exitPromptType;
  /** 队伍在世界中的坐标（像素） */
  public static short offsetWorldX;
  public static short offsetWorldY;
  /** 队伍朝向，即游戏动作 UP、DOWN、LEFT、RIGHT */
  public static short worldFacing;
  /** 队伍图片 */
  public static Image singleTileImage;
  /** 2x1 图块图片 */
  public static Image part2x1Image;
  /** 地面图块：图片3用每个调色板着色 */
  public static Image[] tileImages;
  /** 图块边长 */
  public static final int TILE = 16;
  /** 新游戏时第一个队员的最大体力 */
  public static final int START_HP = 100;
  /** 当前地图 */
  public int currentMap;
  /** 新游戏时队伍所在的图块列与行 */
  public int[] archiveIndex = new int[2];
  /** 4个队员位置的体力；最大体力为0的位置是空的 */
  public int[] hp = new int[4];
  public int[] maxHp = new int[4];
  /** 已加入的队员位置 */
  public int[] roster;

  public GameCanvas()
  {
    gameInstance = this;
  }

  /** 读取游戏文本：UTF-8，每行一条 */
  public void loadStrings()
  {
    try
    {
      InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/strings.txt"), "UTF-8");
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      // Reads one char at a time and ends a line only at '\n', so '\r' stays in the text (nextLine
      // handles it) and anything after the last '\n' is dropped: "a\nb" yields only {"a"}.
      for (int c = in.read(); c >= 0; c = in.read())
      {
        if (c == '\n')
        {
          lines.addElement(line.toString());
          line.setLength(0);
        }
        else
        {
          line.append((char)c);
        }
      }
      in.close();
      // If the resource is missing or unreadable, the exception is swallowed and strings keeps its
      // old value, which is null on a first load.
      strings = new String[lines.size()];
      lines.copyInto(strings);
    }
    catch (Exception e) {}
  }

  /** 从 stringPos 起取出 strings[i] 中能放进 width 像素宽的一行，在换行处断开 */
  public static String nextLine(int i, int width)
  {
    String s = strings[i];
    int start = stringPos;
    int end = start;
    // w sums the glyph widths. The scan stops before a '\r' or '\n', or at the first char that
    // overflows width. The end > start guard makes every line take at least one char, so a glyph
    // wider than width cannot stall the loop.
    for (int w = 0; end < s.length(); end++)
    {
      char c = s.charAt(end);
      w += GameMenuCanvas.font.charWidth(c);
      if ((c == '\r') || (c == '\n') || ((w > width) && (end > start))) {
        break;
      }
    }
    // Trace of "甲乙丙丁\r\n戊" at a width of three glyphs: the first call stops at 丁 (end 3) and
    // returns "甲乙丙". The next stops at '\r' and returns "丁", and the skips below move stringPos to
    // 6, so "戊" comes next.
    stringPos = end;
    // Consumes at most one '\r' and then one '\n', so a CRLF, a lone CR or a lone LF each count as
    // a single break. A doubled break yields an empty line on the next call.
    if ((stringPos < s.length()) && (s.charAt(stringPos) == '\r')) {
      stringPos++;
    }
    if ((stringPos < s.length()) && (s.charAt(stringPos) == '\n')) {
      stringPos++;
    }
    return s.substring(start, end);
  }

  /** strings[i] 是否已读完 */
  public static boolean isEnd(int i)
  {
    // An empty string counts as already read through, as does a stringPos left past the end from a
    // longer text.
    return stringPos >= strings[i].length();
  }

  /** 在给定范围画边框 */
  public static void drawFrame(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(2113696);
    // drawRect covers w+1 by h+1 pixels, so paint passes width-1 and height-1. The inner rectangle
    // is inset by one on each side to make a two-pixel border.
    g.drawRect(x, y, w, h);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
  }

  /** 用每个调色板给图片3着色，得到地面图块 */
  public static void loadTiles()
  {
    // The tile count follows GameMidlet.imgTiles. paint takes col+row modulo this count, so it
    // needs at least one tile.
    tileImages = new Image[GameMidlet.imgTiles.length];
    for (int i = 0; i < tileImages.length; i++) {
      tileImages[i] = GameMidlet.loadImage(3, i);
    }
  }

  /** 队伍的初始状态：第一个位置加入，体力全满，其它位置为空 */
  public void resetStats()
  {
    hp = new int[4];
    maxHp = new int[4];
    maxHp[0] = START_HP;
    hp[0] = START_HP;
    // Fresh arrays replace the old ones and the roster is rebuilt from them, leaving roster = {0}.
    refreshInventoryAndRoster();
  }

  /** 地图、世界坐标与朝向归零 */
  public void resetState()
  {
    currentMap = 0;
    offsetWorldX = 0;
    offsetWorldY = 0;
    worldFacing = 0;
  }

  /** 新游戏：队伍放在 archiveIndex 所指的图块上，面朝下 */
  public void initializeArchive()
  {
    // The cast to short means a tile index above 2047 wraps. For example, archiveIndex {5, 3}
    // gives (80, 48).
    offsetWorldX = (short)(archiveIndex[0] * TILE);
    offsetWorldY = (short)(archiveIndex[1] * TILE);
    worldFacing = DOWN;
  }

  /** 队伍在该地图休息，体力回满 */
  public void healPartyAfterRest(int map)
  {
    currentMap = map;
    // Empty slots have maxHp 0, so they stay at 0.
    for (int i = 0; i < hp.length; i++) {
      hp[i] = maxHp[i];
    }
  }

  /** 按队员状态重建队伍名单 */
  public void refreshInventoryAndRoster()
  {
    // Counts first and then fills, so roster is exactly sized and lists slots in order. For
    // example, maxHp {100, 0, 50, 0} gives roster {0, 2}.
    int count = 0;
    for (int i = 0; i < maxHp.length; i++) {
      if (maxHp[i] > 0) {
        count++;
      }
    }
    roster = new int[count];
    for (int i = 0, j = 0; i < maxHp.length; i++) {
      if (maxHp[i] > 0) {
        roster[j++] = i;
      }
    }
  }

  /** 存档：地图、世界坐标、朝向与队伍状态写入一条记录；存储拒绝时返回 false */
  public boolean saveGame()
  {
    try
    {
      // The record layout is int map, three shorts, then an int pair (hp, maxHp) for each of the 4
      // slots: 4 + 6 + 32 = 42 bytes.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(currentMap);
      out.writeShort(offsetWorldX);
      out.writeShort(offsetWorldY);
      out.writeShort(worldFacing);
      for (int i = 0; i < hp.length; i++)
      {
        out.writeInt(hp[i]);
        out.writeInt(maxHp[i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore("save", true);
      // The first save into a new store adds record 1. Every later save overwrites record 1.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** 读档；没有存档时返回 false */
  public boolean loadGame()
  {
    try
    {
      // With createIfNecessary false, a missing store throws, and the method returns false.
      RecordStore rs = RecordStore.openRecordStore("save", false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      // Parsing runs on the byte array already fetched, so the store is closed first. roster is
      // not rebuilt here. If a read fails midway, the fields read so far stay overwritten and
      // false is returned.
      currentMap = in.readInt();
      offsetWorldX = in.readShort();
      offsetWorldY = in.readShort();
      worldFacing = in.readShort();
      for (int i = 0; i < hp.length; i++)
      {
        hp[i] = in.readInt();
        maxHp[i] = in.readInt();
      }
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /** 画世界：地面图块随世界坐标滚动，队伍在画面中央（没有地图数据，图块按列加行挑选） */
  public void paint(Graphics g)
  {
    // left and top are the world coordinates of the screen's top-left corner, chosen so the
    // centred party tile sits at offsetWorld. For example, width 176 gives left = offsetWorldX -
    // 80.
    int left = offsetWorldX - (getWidth() - TILE) / 2;
    int top = offsetWorldY - (getHeight() - TILE) / 2;
    int n = tileImages.length;
    // 右移4位即除以 TILE 向下取整，坐标为负时也对
    for (int row = top >> 4; row * TILE < top + getHeight(); row++) {
      for (int col = left >> 4; col * TILE < left + getWidth(); col++) {
        // The double modulo keeps the index within 0..n-1 when col+row is negative: n = 4 and
        // col+row = -5 give -1 + 4 = 3. Anchor 20 is TOP|LEFT.
        g.drawImage(tileImages[((col + row) % n + n) % n], col * TILE - left, row * TILE - top, 20);
      }
    }
    // The party is drawn after the ground so it appears on top, and the frame is drawn last over
    // both.
    g.drawImage(singleTileImage, (getWidth() - TILE) / 2, (getHeight() - TILE) / 2, 20);
    drawFrame(g, 0, 0, getWidth() - 1, getHeight() - 1);
  }

  /** 方向键移动队伍一格并改变朝向；右软键打开游戏菜单 */
  public void keyPressed(int key)
  {
    if (key == KEY_SOFTKEY2)
    {
      // A new menu is made on each press, so no menu state carries over from an earlier visit.
      GameMenuCanvas menu = new GameMenuCanvas();
      menu.gameDisplayable = this;
      menu.updateItems();
      display.setCurrent(menu);
      return;
    }
    // Keys with no direction action return before facing or repaint change. The compound
    // assignments narrow to short, so a position moving past 32767 wraps to a negative value.
    int action = getGameAction(key);
    if (action == UP) {
      offsetWorldY -= TILE;
    } else if (action == DOWN) {
      offsetWorldY += TILE;
    } else if (action == LEFT) {
      offsetWorldX -= TILE;
    } else if (action == RIGHT) {
      offsetWorldX += TILE;
    } else {
      return;
    }
    // The facing stores the game action itself, such as Canvas.LEFT, which the tests compare
    // against.
    worldFacing = (short)action;
    repaint();
  }
}
