/*
 * Draws text from one image strip that holds every glyph side by side, with an offsets table
 * giving each glyph's left edge in the strip. A glyph's width is the difference between its offset
 * and the next one. indexOf maps a character to its slot in charSet, and every width, drawing and
 * wrapping step goes through it. drawText clips to one glyph at a time and shifts the strip so
 * only that glyph shows. wrapText measures lines with the same widths, and drawCentered uses
 * textWidth to center a line on x = 120.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont2 {

    public Image image;
    private char[] charSet;
    /**
     * Needs charSet.length + 1 entries, because charWidth and drawText read the entry at index + 1
     * as the glyph's right edge.
     */
    private int[] charOffsets;
    public int spacing;
    public int lineHeight;
    private int charCount;
    public final static char[] alphabet = {' ', 'а', 'б', 'в', 'г', 'д', 'е', 'ё', 'ж', 'з',
            'и', 'й', 'к', 'л', 'м', 'н', 'о', 'п', 'р', 'с', 'т', 'у', 'ф', 'х', 'ц',
            'ч', 'ш', 'щ', 'ъ', 'ы', 'ь', 'э', 'ю', 'я', 'А', 'Б', 'В', 'Г', 'Д', 'Е',
            'Ё', 'Ж', 'З', 'И', 'Й', 'К', 'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т', 'У',
            'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э', 'Ю', 'Я', '0', '1', '2',
            '3', '4', '5', '6', '7', '8', '9', ':', ',', '.', '!', '¡', '¿', '?', '%',
            '$', '&', '#', '(', ')', '=', '\'', '"', '+', '-', '*', '/', '{', '}', '[', ']'};
    public final static int[] comicSans14Offsets = {0, 5, 14, 23, 31, 40, 50, 60, 70,
            83, 90, 100, 111, 120, 131, 143, 153, 163, 172,
            182, 191, 199, 209, 221, 231, 240, 248, 259, 270,
            278, 291, 298, 307, 322, 332, 343, 353, 363, 375,
            388, 399, 410, 426, 436, 448, 460, 471, 484, 497,
            510, 523, 538, 547, 558, 570, 582, 593, 607, 620,
            631, 646, 661, 672, 689, 698, 709, 726, 738, 747,
            755, 765, 775, 786, 797, 806, 817, 827, 836, 841,
            846, 850, 856, 862, 870, 878, 889, 901, 913, 927,
            935, 943, 950, 956, 962, 970, 977, 987, 998, 1006,
            1014, 1022, 1031};
    public final static int arial9OutlineOffsets[] = {0, 7, 13, 19, 24, 29, 35, 41, 47,
            54, 59, 65, 71, 76, 82, 89, 95, 101, 107,
            113, 119, 124, 131, 138, 144, 151, 157, 164, 172,
            178, 185, 191, 197, 205, 211, 220, 226, 232, 238,
            247, 254, 261, 272, 278, 285, 292, 298, 305, 314,
            321, 328, 335, 341, 348, 355, 362, 369, 376, 384,
            390, 399, 409, 417, 425, 431, 437, 446, 453, 459,
            463, 469, 475, 482, 487, 493, 500, 506, 512, 515,
            518, 521, 524, 527, 533, 539, 547, 554, 562, 570,
            575, 580, 586, 590, 595, 602, 606, 611, 616, 621,
            626, 630, 634};

    public final static int[] arial9Offsets = {0, 6, 10, 14, 17, 20, 24, 28, 32,
            37, 40, 44, 48, 51, 55, 60, 64, 68, 72,
            76, 80, 83, 88, 93, 97, 102, 106, 111, 117,
            121, 126, 130, 134, 140, 144, 151, 155, 159, 163,
            170, 175, 180, 189, 193, 198, 203, 207, 212, 219,
            224, 229, 234, 238, 243, 248, 253, 258, 263, 269,
            273, 280, 288, 294, 300, 304, 308, 315, 320, 324,
            326, 330, 334, 339, 343, 347, 351, 355, 359, 360,
            361, 362, 363, 364, 368, 373, 379, 384, 391, 395,
            398, 401, 405, 406, 409, 414, 416, 419, 422, 425,
            428, 430, 432};

    public BitmapFont2(String imagePath, char[] charSet, int[] charOffsets) throws Exception {

        this.image = Image.createImage(imagePath);
        this.charSet = charSet;
        this.charOffsets = charOffsets;
        this.charCount = charSet.length;
        this.spacing = 1;
        // Three pixels of leading are added below the strip height.
        this.lineHeight = image.getHeight() + 3;

    }

    /**
     * A linear scan that returns 0 for a character not in charSet, so unknown characters are drawn
     * and measured as the first glyph (the space in alphabet).
     */
    private int indexOf(final char c) {
        int index = 0;
        while (c != charSet[index]) {
            index++;
            if (index >= charCount) {
                break;
            }
        }
        if (index == charCount) {
            return 0;
        }
        return index;
    }

    private int charWidth(final char c) {
        final int index = indexOf(c);

        // Example with comicSans14Offsets: 'а' is index 1, so its width is 14 - 5 = 9 pixels.
        return charOffsets[index + 1] - charOffsets[index];
    }

    /**
     * Every character adds its width plus spacing, including the last one. Two 9-pixel glyphs with
     * spacing 1 give 20.
     */
    private int textWidth(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i)) + spacing;
        }

        return width;
    }

    public final void drawText(final Graphics g, final String text, int x, final int y) {
        char character;
        int index;
        int charWidth;

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        for (short i = 0; i < text.length(); i++) {
            character = text.charAt(i);
            index = indexOf(character);
            // The width is looked up before the newline test, so '\n' is measured as the fallback
            // glyph but never drawn.
            charWidth = charOffsets[index + 1] - charOffsets[index];
            // Drawing stops at the first newline, so only the first line of multi-line text is
            // shown.
            if ('\n' == character) {
                break;
            }

            // The clip is replaced rather than intersected, so each glyph shows only its own
            // column of the strip.
            g.setClip(x, y, charWidth, image.getHeight());
            // Moves the strip left by the glyph's offset so that the glyph's left edge lands on x.
            // For 'а' in comicSans14, strip column 5 lands at x.
            g.drawImage(image, x - charOffsets[index], y, Graphics.LEFT | Graphics.TOP);
            x += charWidth + spacing;
        }

        // Restores the caller's clip, which the per-glyph setClip calls overwrote.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns an empty array for empty text. '\n' and '^' force a break, which drops the line's
     * trailing spaces, and consecutive breaks add no empty lines.
     */
    public final String[] wrapText(final String text, final int maxWidth) {
        String[] lines = null;
        final int length = text.length();
        // First pass counts the lines, second pass fills them in
        for (int pass = 1; pass >= 0; pass--) {
            int lineIndex = 0;
            int lineWidth = 0, startIndex = 0, lastWhitespace = -1,
                    lineMaxWidth = maxWidth, charWidth;
            char character;

            for (int i = 0; i < length; i++) {
                character = text.charAt(i);

                if (character == ' ') {
                    lastWhitespace = i;
                }

                if (character == '\n' || character == '^') { // '^' also breaks the line
                    if (lineWidth != 0) {
                        if (pass == 0) {
                            lines[lineIndex] = text.substring(startIndex, i).trim();
                        }

                        lineIndex++;
                        lineWidth = 0;
                        lineMaxWidth = maxWidth;
                    }
                    startIndex = i + 1;
                    lastWhitespace = i;
                } else {
                    charWidth = (charWidth(character) + spacing);

                    // Example with arial9Offsets, spacing 1 and maxWidth 15 for "аб вг": 'а'
                    // brings the width to 5 and 'б' to 10. The space would make it 17, so the text
                    // wraps at index 2 and "аб" becomes the first line.
                    if (lineWidth + charWidth > lineMaxWidth) {
                        //Line is too long.
                        //Cut off the characters to a single line
                        //and adjust the position of 'i' (our
                        //next pointer, or 'cursor').
                        if (lastWhitespace != -1 && lastWhitespace > startIndex) {
                            if (pass == 0) {
                                lines[lineIndex] = text.substring(startIndex, lastWhitespace);
                            }
                            startIndex = lastWhitespace + 1;
                        } else {
                            if (pass == 0) {
                                lines[lineIndex] = text.substring(startIndex, i);
                            }
                            startIndex = i;
                        }

                        // The outer i++ restarts the scan at startIndex, so the characters after
                        // the break are measured again for the new line.
                        i = startIndex - 1;
                        lineIndex++;
                        lineWidth = 0;
                        lineMaxWidth = maxWidth;
                        continue;
                    }

                    lineWidth += charWidth;
                }
            }

            // Stores whatever is left after the last break. A leftover with no width adds no line.
            if (lineWidth > 0) {
                if (pass == 0) {
                    lines[lineIndex] = text.substring(startIndex, length);
                }
                lineIndex++;
            }

            if (pass == 1) {
                lines = new String[lineIndex];
            }
        }

        return lines;
    }

    public final void drawCentered(final Graphics g, final String text, final int y) {
        // Starts the text half its measured width to the left of x = 120.
        drawText(g, text, 120 - (textWidth(text) >> 1), y);
    }
}
