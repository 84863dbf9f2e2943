package Utilities;

import Main.Settings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Вспомогательные функции рисования
public final class Misc {

    private static final int WIDTH_WAY_1 = 3; // полуширина внешней линии дороги/маршрута
    private static final int WIDTH_WAY_2 = 1; // полуширина внутренней линии

    // Высота рамки с текстом
    public static int GetTextInBoxHeight(Font font) {
        return font.getHeight() + 2 * Settings.Y_MRG_CELL;
    }

    // Ширина рамки с текстом; рамка с толщиной frame не уже своей высоты
    public static int GetTextInBoxSizeEx(String str, Font font, int frame) {
        // Short labels get a square box; each frame pixel beyond 1 adds one on both sides, so
        // frame 3 widens by 4.
        return Math.max(GetTextInBoxSize(str, font), GetTextInBoxHeight(font)) + 2 * (frame - 1);
    }

    // Текст в рамке, (x, y) - левый нижний угол рамки; возвращает ширину рамки
    public static int DrawTextInBox(Graphics g, String str, Font font, int x, int y, int rgbBack, int rgbFore) {
        return DrawBox(g, str, font, x, y, GetTextInBoxSize(str, font), GetTextInBoxHeight(font), rgbBack, rgbFore, 1);
    }

    // Текст в рамке толщиной frame, ширина рамки не меньше высоты
    public static int DrawTextInBoxEx(Graphics g, String str, Font font, int x, int y, int rgbBack, int rgbFore, int frame) {
        int w = GetTextInBoxSizeEx(str, font, frame);
        return DrawBox(g, str, font, x, y, w, GetTextInBoxHeight(font) + 2 * (frame - 1), rgbBack, rgbFore, frame);
    }

    // Тонкая линия (дорожная сеть)
    public static void DrawCut(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    // Широкая внешняя линия выделенной улицы и маршрута
    public static void DrawWay1(Graphics g, int x1, int y1, int x2, int y2) {
        DrawWideLine(g, x1, y1, x2, y2, WIDTH_WAY_1);
    }

    // Узкая внутренняя линия выделенной улицы и маршрута
    public static void DrawWay2(Graphics g, int x1, int y1, int x2, int y2) {
        DrawWideLine(g, x1, y1, x2, y2, WIDTH_WAY_2);
    }

    private static int GetTextInBoxSize(String str, Font font) {
        // A null string measures as empty, leaving only the two side margins.
        return font.stringWidth(str == null ? "" : str) + 2 * Settings.X_MRG_CELL;
    }

    private static int DrawBox(Graphics g, String str, Font font, int x, int y, int w, int h, int rgbBack, int rgbFore, int frame) {
        g.setColor(rgbBack);
        // y is the bottom edge, so the box spans y - h to y.
        g.fillRect(x, y - h, w, h);
        g.setColor(rgbFore);
        g.setStrokeStyle(Graphics.SOLID);
        for (int i = 0; i < frame; i++)
            g.drawRect(x + i, y - h + i, w - 2 * i, h - 2 * i);
        g.setFont(font);
        g.drawString(str == null ? "" : str, x + w / 2, y - h + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        return w;
    }

    // Линия шириной 2*halfWidth+1: параллельные отрезки со сдвигом поперек линии
    private static void DrawWideLine(Graphics g, int x1, int y1, int x2, int y2, int halfWidth) {
        // Copies shift across the line's main direction: vertically for mostly horizontal lines,
        // sideways otherwise, exact diagonals included. Half width 3 gives 7 copies.
        boolean bHorizontal = Math.abs(x2 - x1) > Math.abs(y2 - y1);
        for (int i = -halfWidth; i <= halfWidth; i++) {
            if (bHorizontal)
                g.drawLine(x1, y1 + i, x2, y2 + i);
            else
                g.drawLine(x1 + i, y1, x2 + i, y2);
        }
    }
}
