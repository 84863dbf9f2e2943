/*
 * Shows a scrollable grid of house addresses for one road and lets the user pick one, which moves
 * the map pointer there. SetAddrList must run first. It decodes one record of the map's address
 * resource into addrRecords, turning packed map coordinates into geo points and byte-coded names
 * into strings, and it records the widest name. paint then sizes the cells from that width, fills
 * columns top to bottom, and draws arrows where entries lie before or after the visible window.
 * Keys, pointer taps and commands move selectedPos and begPosition through KeyCodeAction, and a
 * Timer repeats a held action. MakeSelect or Uninitialize returns to the map display.
 */
package Main;

import Structs.GeoPoint;
import Structs.MapPoint;

import Utilities.Misc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class AddrDisplay extends Canvas implements CommandListener {

	private CityGuideMIDlet myMidlet;

	private final static int Y_MRG_TBL = 5; // вертикальный отступ таблицы
	private final static int X_MRG_TBL = 5; // горизонтальный отступ таблицы
	private final static int X_MRG_CELL = 3; // горизонтальный отступ текста в ячейке
	private final static int Y_MRG_CELL = 2; // вертикальный отступ текста в ячейке

	/**
	 * Colours are 0x00RRGGBB values passed to Graphics.setColor.
	 */
	private final static int RGB_BACK= 0x00FFFFFF;
	private final static int RGB_CELL_SEL_FOR = 0x2000;
	private final static int RGB_CELL_SEL_BACK = 0x00c0e0c0;
	private final static int RGB_CELL_FOR = 0x00000000;
	private final static int RGB_CELL_BACK = 0x00ffffff;
	private final static int RGB_ARROW = 0x00808080;

	/**
	 * Widest address text in pixels of Settings.fontCell; it fixes cellWidth for every cell.
	 */
	private int maxStrWidth = 0;
	/**
	 * Grid geometry recomputed on each paint: the rows and columns that fit, their product
	 * numbCells, and nmbToDraw, the number of entries shown from begPosition.
	 */
	private int rowNumber, columnNumber, numbCells, nmbToDraw;
	private int cellWidth, cellHeight;
	private int margineX, margineY;
	/**
	 * begPosition is the index of the entry in the grid's top-left cell and selectedPos is the
	 * highlighted entry. The prev values are -1 after SetAddrList, which makes paint redraw the
	 * title and every cell.
	 */
	private int begPosition, prevBegPosition, selectedPos, prevSelectedPos;

	//Отображаемые стрелки
	private boolean bLeft    = false,
	                bRight   = false,
	                bUp      = false,
	                bDown    = false;

	private int leftX1, leftX2, leftY1, leftY2;
	private int rightX1, rightX2, rightY1, rightY2;
	private int upX1, upX2, upY1, upY2;
	private int downX1, downX2, downY1, downY2;

	/**
	 * Game action of the last accepted key, replayed by the repeat timer.
	 */
	private int codeAction = 0;
	/**
	 * Counts actions so that KeyCodeAction can request garbage collection on every tenth one.
	 */
	private int numbKeyStroke = 0;

	private String strRoadName = null;

	/**
	 * Replaced by a new Timer whenever a repeat starts, since a cancelled java.util.Timer cannot
	 * schedule tasks again.
	 */
	private Timer timer = new Timer();

	/**
	 * Runs on the timer thread and replays the stored game action through its owner.
	 */
	private static class TimerTaskDelay extends TimerTask {

		private final AddrDisplay owner;

		private TimerTaskDelay(AddrDisplay aOwner) {
			owner = aOwner;
		}

		public void run() {
			owner.StartKeyStrokeRepetition();
		}
	}

	/**
	 * One address: its position in geographic coordinates and its label.
	 */
	private class AddrRecord {

		public GeoPoint geoPoint;
		public String strAddr;

	}

	/**
	 * Null until SetAddrList succeeds and again after Uninitialize; paint draws nothing while it
	 * is null.
	 */
	private AddrRecord[] addrRecords = null;

	private Command goToCommand = null;
	private Command mapCommand = null;

	/**
	 * The commands are added before this canvas becomes its own listener, so both are in place
	 * before it is shown.
	 */
	public AddrDisplay(CityGuideMIDlet aMyMidlet) {
		myMidlet = aMyMidlet;
		InitCommands();
		setCommandListener(this);
	}

	/**
	 * Drops the list and returns to the map display; selectedPos is left at -1 until SetAddrList
	 * sets it again.
	 */
	public void Uninitialize() {
		selectedPos = -1;
		prevSelectedPos = -1;
		addrRecords = null;
		myMidlet.SwitchDisplayable(null, myMidlet.mapDisplay);
		System.gc();
	}

	/**
	 * Decodes the address record at offset inside address buffer number index. It returns false if
	 * there is no main map layer, no buffer, a zero count or any read error. The count takes one
	 * byte or, if that byte's high bit is set, its seven low bits plus a second byte shifted left
	 * by 7: bytes 0x85 0x02 give 5 | 256 = 261. All coordinates come first, as one absolute point
	 * followed by deltas, and then all names in the same order.
	 */
	public boolean SetAddrList(String aRoadName, int index, int offset, boolean fullScreen) {
		strRoadName = aRoadName;
		begPosition = 0;
		selectedPos = 0;
		prevBegPosition = -1;
		prevSelectedPos = -1;
		addrRecords = null;

		MapLayer activeLayer = myMidlet.mapManager.GetMainMapLayer();
		if (activeLayer == null) return false;
		// Full screen mode is set here, before paint reads getWidth and getHeight.
		setFullScreenMode(fullScreen);
		maxStrWidth = 0;
		MapPoint mapPoint = new MapPoint();
		MapPoint mapPointTmp = new MapPoint();

		byte[] buffer = myMidlet.mapManager.GetMapBuffer(MapManager.RES_ADDRS, index);
		if (buffer == null) return false;
		ByteArrayInputStream is = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(is);
		try {
			dis.skip(offset);
			int num = dis.readUnsignedByte();
			if ((num & 0x80) != 0) {
				int tmp = dis.readUnsignedByte();
				tmp = tmp << 7;
				num &= 0x7F;
				num = num | tmp;
			}
			// A zero count is thrown to the catch below, so the method returns false with
			// addrRecords still null.
			if (num == 0) throw new Exception();
			addrRecords = new AddrRecord[num];
			GetFirstXY(dis, mapPoint);
			addrRecords[0] = new AddrRecord();
			addrRecords[0].geoPoint = new GeoPoint();
			activeLayer.ConvertMapToGeo(mapPoint, addrRecords[0].geoPoint); 
			for (int i = 1; i < num; i++) {
				GetNextXY(dis, mapPointTmp);
				// Each delta is added to the previous absolute point, so the points form a chain:
				// a start of (100, 40) with deltas (3, -2) and (-1, 5) gives (103, 38) and then
				// (102, 43).
				mapPoint.x += mapPointTmp.x;
				mapPoint.y += mapPointTmp.y;
				addrRecords[i] = new AddrRecord();
				addrRecords[i].geoPoint = new GeoPoint();
				activeLayer.ConvertMapToGeo(mapPoint, addrRecords[i].geoPoint);
			}
			// Получаем имена адресов
			for (int i = 0; i < num ; i++) {
				// A name byte with the high bit set carries a house number in its low seven bits
				// instead of text, so 0x8C gives "12". Otherwise the byte is the count of
				// character codes that follow, each looked up in SearchDisplay.STREETS_CHARS_RU;
				// codes past the table's end are read but skipped.
				int streetLength = dis.readUnsignedByte();
				if ((streetLength & 0x80) != 0) {
					streetLength &= 0x7F;
					addrRecords[i].strAddr = Integer.toString(streetLength);
				} else {
					StringBuffer strLine = new StringBuffer(streetLength);
					for (int j = 0; j < streetLength; j++) {
						int curChar = dis.readUnsignedByte();
						if (curChar < SearchDisplay.STREETS_CHARS_RU.length) {
							strLine.append(SearchDisplay.STREETS_CHARS_RU[curChar]);
						}
					}
					addrRecords[i].strAddr = strLine.toString();				
				}
				// Определить максимальную длину строки
				maxStrWidth = Math.max(maxStrWidth, Settings.fontCell.stringWidth(addrRecords[i].strAddr));
			}
		} catch (Exception e) {
			// Any exception, including running off the end of the buffer, lands here, and
			// addrRecords may then be only partly filled.
			return false;
		}

		System.gc();

		return true;
	}

	/**
	 * Reads the absolute first point. A zero lead byte means two 24-bit big-endian values follow,
	 * so bytes 01 02 03 give x = 0x010203. Otherwise the lead byte is the low byte of x, and when
	 * its lowest bit is 1 a second byte supplies bits 8 to 15, so 0x05 0x02 gives 0x0205. y is
	 * read the same way, and the flag bit stays inside each value.
	 */
	private void GetFirstXY(DataInputStream dis, MapPoint point) throws IOException {
		int firstByte = dis.readUnsignedByte();
		if (firstByte == 0) {
			// Если 0x00 (особое значение) - координаты по 3 байта
			int b1 = dis.readUnsignedByte();
			int b2 = dis.readUnsignedByte();
			int b3 = dis.readUnsignedByte();
			point.x = b3;
			b2 = b2 << 8;
			point.x = point.x | b2;
			b1 = b1 << 16;
			point.x = point.x | b1;
			b1 = dis.readUnsignedByte();
			b2 = dis.readUnsignedByte();
			b3 = dis.readUnsignedByte();
			point.y = b3;
			b2 = b2 << 8;
			point.y = point.y | b2;
			b1 = b1 << 16;
			point.y = point.y | b1;
		} else {
			// Иначе - имеем дело с 8 или 16 битными координатами
			point.x = firstByte;
			if ((point.x & 0x01) != 0) {
				int tmp = dis.readUnsignedByte();
				tmp = tmp << 8;
				point.x = point.x | tmp;
			}
			point.y = dis.readUnsignedByte();
			if ((point.y & 0x01) != 0) {
				int tmp = dis.readUnsignedByte();
				tmp = tmp << 8;
				point.y = point.y | tmp;
			}
		}
	}

	/**
	 * Reads one signed delta per axis in the same one- or two-byte form, then sign-extends it from
	 * 8 or 16 bits. A single byte 0xFE becomes -2, and bytes 0x03 0xFF become 0xFF03, which then
	 * becomes -253.
	 */
	private void GetNextXY(DataInputStream dis, MapPoint point) throws IOException {
		point.x = dis.readUnsignedByte();
		if ((point.x & 0x01) != 0) {
			int tmp = dis.readUnsignedByte();
			tmp = tmp << 8;
			point.x = point.x | tmp;
			if ((point.x & 0x8000) != 0) point.x = point.x | 0xFFFF0000;
		} else {
			if ((point.x & 0x80) != 0) point.x = point.x | 0xFFFFFF00;
		}
		point.y = dis.readUnsignedByte();
		if ((point.y & 0x01) != 0) {
			int tmp = dis.readUnsignedByte();
			tmp = tmp << 8;
			point.y = point.y | tmp;
			if ((point.y & 0x8000) != 0) point.y = point.y | 0xFFFF0000;
		} else {
			if ((point.y & 0x80) != 0) point.y = point.y | 0xFFFFFF00;
		}
	}

	/**
	 * Recomputes the grid from the current screen size on every call, so a change of screen mode
	 * or size is picked up at the next repaint.
	 */
	public void paint(Graphics g) {
		if (addrRecords == null) return;
		bLeft  = false;
		bRight = false;
		bUp    = false;
		bDown  = false;

		int widthScreen = getWidth();
		int heightScreen = getHeight();
		cellWidth = maxStrWidth + 2*X_MRG_CELL;
		cellHeight = Settings.fontCell.getHeight() + 2*Y_MRG_CELL;
		int nTitleHeight = Misc.GetTextInBoxHeight(Settings.fontCell);
		// Example: a 240x320 screen with font height 16 and title height 20 gives cellHeight 20
		// and (320 - 20 - 15) / 20 = 14 rows. A widest name of 30 px gives cellWidth 36 and (240 -
		// 10) / 36 = 6 columns, centred by margineX = (240 - 216) / 2 = 12.
		rowNumber = (heightScreen - nTitleHeight - 3*Y_MRG_TBL) / cellHeight;
		columnNumber = (widthScreen - 2*X_MRG_TBL) / cellWidth;
		margineX = (widthScreen - cellWidth * columnNumber) / 2;
		margineY = nTitleHeight + 2*Y_MRG_TBL;
		numbCells = rowNumber * columnNumber;

		// Определяем сколько ячеек нужно прорисовать	
		nmbToDraw = addrRecords.length - begPosition;
		if (nmbToDraw > numbCells) nmbToDraw = numbCells;

		if ((selectedPos - nmbToDraw) > begPosition) {
			begPosition = selectedPos - nmbToDraw + 1; 
		}

		g.setColor(RGB_CELL_SEL_BACK);
		g.fillRect(0, 0, widthScreen, heightScreen);
		// The title is drawn when the window has moved or after a reset.
		if ((begPosition != prevBegPosition) || (prevSelectedPos == -1)) {
			g.setColor(RGB_BACK);
			g.fillRect(0, 0, widthScreen, heightScreen);
			// Прорисовка заголовка перечня
			int strWidth = Settings.fontCell.stringWidth(strRoadName);
			int posX = Math.max((widthScreen - strWidth)/2, 0);
			Misc.DrawTextInBox(g, strRoadName, Settings.fontCell, posX, Y_MRG_TBL + nTitleHeight, RGB_CELL_SEL_BACK, RGB_CELL_FOR);			
		}
		g.setColor(RGB_BACK);
		// Прорисовка левой и верхней стрелок
		if (begPosition != 0) {
			bLeft = true;
			// The left arrow sits in the margin beside the first row and the up arrow above the
			// first column, both shown only when entries precede the window.
			leftX1 = margineX - X_MRG_TBL;
			leftX2 = leftX1 + X_MRG_TBL;
			leftY1 = margineY;
			leftY2 = leftY1 + cellHeight;
			drawArrow(g, leftX2, leftY1, leftX1, (leftY1+leftY2)/2, leftX2, leftY2);

			bUp = true;
			upX1 = margineX;
			upX2 = upX1 + cellWidth;
			upY1 = margineY - Y_MRG_TBL;
			upY2 = upY1 + Y_MRG_TBL;
			drawArrow(g, upX1, upY2, upX2, upY2, (upX1+upX2)/2, upY1);
		}
		// Entries beyond the window give a right arrow beside the last row and a down arrow below
		// the last column.
		if (begPosition + nmbToDraw < addrRecords.length) {
			// Прорисовка правой и нижней стрелок
			bRight = true;
			rightX1 = widthScreen - margineX;
			rightX2 = rightX1 + X_MRG_TBL;
			rightY1 = margineY + cellHeight * (rowNumber -1);
			rightY2 = rightY1 + cellHeight;
			drawArrow(g, rightX1, rightY1, rightX1, rightY2, rightX2, (rightY1+rightY2)/2);

			bDown = true;
			downX1 = widthScreen - margineX - cellWidth;
			downX2 = downX1 + cellWidth;
			downY1 = margineY + cellHeight * rowNumber;
			downY2 = downY1 + Y_MRG_TBL;
			drawArrow(g, downX1, downY1, downX2, downY1, (downX1+downX2)/2, downY2);
		}

		// Clamps begPosition so the window does not run past the list end, then back to zero for
		// lists shorter than the grid.
		if (begPosition + numbCells > addrRecords.length) begPosition = addrRecords.length - numbCells;
		if (begPosition < 0) begPosition = 0;

		// Index i runs down each column first: with 14 rows, i = 15 is column 1, row 1, showing
		// entry begPosition + 15.
		for (int i = 0; i < nmbToDraw; i++) {
			int px = i / rowNumber;
			int py = i % rowNumber;
			if ((begPosition + rowNumber * px + py) == selectedPos) {
				//Выделение ячейки
				drawCell(g, py, px, begPosition + i, RGB_CELL_SEL_BACK, RGB_CELL_SEL_FOR);
			} else if ((begPosition != prevBegPosition) || (prevSelectedPos == -1) || (prevSelectedPos == i)) {
				//Разрисовка ячейки
				drawCell(g, py, px, begPosition + i, RGB_CELL_BACK, RGB_CELL_FOR);
			}
		}
	}

	private void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.setColor(RGB_ARROW);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(RGB_CELL_FOR);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);
	}

	/**
	 * Draws entry curPos in cell (row, column); the second outline, offset by one pixel, gives a
	 * two-pixel border.
	 */
	private void drawCell(Graphics g, int row, int column, int curPos, int cBack, int cFore) {
		int cellX = cellWidth * column + margineX;
		int cellY = cellHeight * row + margineY;
		g.setColor(cBack);
		g.fillRect(cellX, cellY, cellWidth, cellHeight);
		g.setColor(RGB_CELL_FOR);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawRect(cellX, cellY, cellWidth, cellHeight);
		g.drawRect(cellX+1, cellY+1, cellWidth, cellHeight);
		g.setColor(cFore);
		g.setFont(Settings.fontCell);
		g.drawString(addrRecords[curPos].strAddr, cellX + X_MRG_CELL + Y_MRG_CELL, cellY+Y_MRG_CELL, 0);
	}

	/**
	 * Releasing a key stops any repeat started in keyPressed.
	 */
	protected void keyReleased(int keyCode) {
		timer.cancel();
	}

	/**
	 * Clear or star closes the list. Any other key maps to a game action, and only when
	 * KeyCodeAction accepts it does a fresh timer repeat it after Settings.DELAY_KEY_REPETITION,
	 * then every Settings.DELAY_KEY_RATE.
	 */
	protected void keyPressed(int keyCode) {
		timer.cancel();
		switch (keyCode) {
			case Settings.CLEAR_KEY:
			case KEY_STAR:
				Uninitialize();
				break;
			default:
				codeAction = getGameAction(keyCode);
				if (!KeyCodeAction(codeAction)) return;
				// Таймер повтора нажатия
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTaskDelay(this), Settings.DELAY_KEY_REPETITION, Settings.DELAY_KEY_RATE);
		}
	}

	private void StartKeyStrokeRepetition() {
		KeyCodeAction(codeAction);
	}

	/**
	 * Applies one navigation step and returns true when selectedPos differs from prevSelectedPos
	 * and a repaint was requested; callers use this to decide whether to start repetition. UP and
	 * DOWN move by one entry, while LEFT and RIGHT move by a whole column of rowNumber entries,
	 * all clamped to the list. begPosition follows so that the selection stays visible. FIRE
	 * selects and returns false.
	 */
	private boolean KeyCodeAction(int gameAction) {
		numbKeyStroke++;
		if ((numbKeyStroke % 10) == 0) System.gc();
		if (addrRecords.length == 0) return false;
		switch (gameAction) {
			case UP:
				// Вверх
				selectedPos--;
				if (selectedPos < 0) selectedPos = 0;
				if (selectedPos == prevSelectedPos) return false;  
				if (selectedPos < begPosition) begPosition = selectedPos; 
				break;
			case LEFT:
				// Влево
				selectedPos -= rowNumber;
				if (selectedPos < 0) selectedPos = 0;
				if (selectedPos == prevSelectedPos) return false;  
				// Moving left scrolls the window one column back when the selection has left it.
				if (begPosition > selectedPos) begPosition = begPosition - rowNumber;
				if (begPosition < 0) begPosition = 0;
				break;
			case RIGHT:
				// Вправо
				selectedPos += rowNumber;
				if (selectedPos >= addrRecords.length) selectedPos = addrRecords.length-1;
				if (selectedPos == prevSelectedPos) return false;
				// Moving right scrolls one column forward. If the selection is still beyond the
				// window, it is then put in the last cell: with 84 cells and selectedPos 100,
				// begPosition becomes 17.
				if (begPosition < (selectedPos - numbCells + 1)) begPosition = begPosition + rowNumber;
				if ((begPosition + numbCells) <= selectedPos) begPosition = selectedPos - numbCells + 1;
				break;
			case DOWN:
				// Вниз
				selectedPos++;
				if (selectedPos >= addrRecords.length) selectedPos = addrRecords.length - 1;
				if (selectedPos == prevSelectedPos) return false;
				if ((begPosition + numbCells) <= selectedPos) begPosition = selectedPos - numbCells + 1; 
				break;
			case FIRE:
				MakeSelect();
				return false;
		}

		// The final clamp keeps the last window full whenever the list has at least numbCells
		// entries.
		if ((begPosition + numbCells) > addrRecords.length) begPosition = addrRecords.length - numbCells;
		if (begPosition < 0) begPosition = 0;

		//Перерисовка экрана
		if (selectedPos == prevSelectedPos) return false;  
		repaint();
		return true;
	}

	/**
	 * Hands the selected address to the roads manager and switches to map layer 1. It then
	 * converts the geo point into that layer's map coordinates, moves the map pointer there and
	 * closes the list. It reads addrRecords[selectedPos], so it needs a loaded list and a valid
	 * selection.
	 */
	void MakeSelect() {
		timer.cancel();
		myMidlet.roadsManager.SetSelectedAddr(addrRecords[selectedPos].geoPoint, addrRecords[selectedPos].strAddr);
		myMidlet.mapManager.SetLayer(1);
		MapLayer activeLayer = myMidlet.mapManager.GetCurrMapLayer();
		MapPoint point = new MapPoint();
		activeLayer.ConvertGeoToMap(addrRecords[selectedPos].geoPoint, point, false);
		myMidlet.mapPointer.SetPosition(point.x, point.y);	
		Uninitialize();
	}

	void makeCancel() {
		Uninitialize();
	}

	/**
	 * A tap left or right of the grid, or above or below it, acts as the matching arrow when that
	 * arrow is shown. A tap inside the grid selects the entry under it at once. Example: with 14
	 * rows, a tap in column 2, row 3 gives i = 31 and selects begPosition + 31, unless i is past
	 * the drawn cells.
	 */
	protected void pointerPressed(int x, int y) {
		timer.cancel();
		boolean codeFunc = false;
		
		// Если стрелка влево
		if (x < margineX) {
			if (!bLeft) return;
			// Переключение влево
			codeFunc = KeyCodeAction(LEFT);
			// Если стрелка вправо
		} else if (x > margineX + cellWidth * columnNumber) {
			if (!bRight) return;
			//Стрелка вправо 
			codeFunc = KeyCodeAction(RIGHT);
			// Если стрелка вверх
		} else if (y < margineY) {
			if (!bUp) return ;
			codeFunc = KeyCodeAction(UP);
			// Если стрелка вниз
		} else if (y > margineY + cellHeight * rowNumber) {
			if (!bDown) return;
			codeFunc = KeyCodeAction(DOWN);
			// Нажатие на ячейке
		} else {
			int py = (y-margineY) / cellHeight;
			int px = (x-margineX) / cellWidth;
			int i = rowNumber * px + py;
			if (i >= nmbToDraw) return;
			selectedPos = begPosition + i;
			MakeSelect();
			return;
		}
		if (codeFunc) {
			// Таймер повтора нажатия
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTaskDelay(this), Settings.DELAY_KEY_REPETITION, Settings.DELAY_KEY_RATE);
		}
	}

	/**
	 * Lifting the pointer stops the repeat.
	 */
	protected void pointerReleased(int x, int y) {
		timer.cancel();
	}

	protected void pointerDragged(int x, int y) {
	}

	/**
	 * goToCommand acts like FIRE and mapCommand closes the list.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == goToCommand) {
			MakeSelect();
		} else if (command == mapCommand) {
			Uninitialize();
		}
	}

	/**
	 * The ASCII prefix of each label names the key with the same effect: Fire to select and * to
	 * return to the map.
	 */
	protected void InitCommands() {
		goToCommand = new Command("Fire.\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.ITEM, 1);
		addCommand(goToCommand);
		mapCommand = new Command("*.\u041d\u0430 \u043a\u0430\u0440\u0442\u0443", Command.BACK, 20);
		addCommand(mapCommand);
	}

}
