import javax.microedition.lcdui.Graphics;

/**
 * ASCII bitmap font: a glyph strip with one glyph per character from ' ' (code 32) on, each as
 * wide as its entry in widths. Drawing is BitmapFont2's.
 */
public final class BitmapFont {
    private final BitmapFont2 font;

    public BitmapFont(String imagePath, byte[] widths, byte spacing, byte lineHeight) throws Exception {
        char[] charSet = new char[widths.length];
        int[] charOffsets = new int[widths.length + 1];
        for (int i = 0; i < widths.length; i++) {
            charSet[i] = (char) (' ' + i);
            charOffsets[i + 1] = charOffsets[i] + widths[i];
        }
        this.font = new BitmapFont2(imagePath, charSet, charOffsets);
        this.font.spacing = spacing;
        this.font.lineHeight = lineHeight;
    }

    public final void drawCentered(Graphics g, String text, int y) {
        this.font.drawCentered(g, text, y);
    }
}
