// Stand-in for com.pdfjet.TextColumn of older PDFjet releases; the served PDFjet 5.75 has no
// such class. It is not the real library class: a small column that wraps its paragraphs'
// words to the column width and draws them line by line with the 5.75 TextLine.
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class TextColumn {

    // alignment values of the older PDFjet Align (left 0, center 1, right 2, justify 3)
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;

    private final Font font;
    private final List<Paragraph> paragraphs = new ArrayList<>();
    private boolean lineBetweenParagraphs = true;
    private double lineSpacing = 1.0;
    private double x;
    private double y;
    private double w;
    private double h;

    public TextColumn(Font font) {
        this.font = font;
    }

    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    public void setLineBetweenParagraphs(boolean lineBetweenParagraphs) {
        this.lineBetweenParagraphs = lineBetweenParagraphs;
    }

    public void setLineSpacing(double lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(double w, double h) {
        this.w = w;
        this.h = h;
    }

    /**
     * Lays the paragraphs out from the top of the column and draws them when draw is true. The
     * height only sizes the column: text below it is still laid out. Returns the point below the
     * last line.
     */
    public Point drawOn(Page page, boolean draw) throws Exception {
        double lineY = y;
        for (int p = 0; p < paragraphs.size(); p++) {
            Paragraph paragraph = paragraphs.get(p);
            for (TextLine textLine : paragraph.list) {
                Font lineFont = textLine.getFont() == null ? font : textLine.getFont();
                double lineHeight = lineFont.getBodyHeight() * lineSpacing;
                for (String row : wrap(textLine.getText() == null ? "" : textLine.getText(), lineFont)) {
                    if (draw && !row.isEmpty()) {
                        double rowX = x;
                        double rowWidth = lineFont.stringWidth(row);
                        if (paragraph.alignment == ALIGN_RIGHT) {
                            rowX = x + w - rowWidth;
                        } else if (paragraph.alignment == ALIGN_CENTER) {
                            rowX = x + (w - rowWidth) / 2;
                        }
                        TextLine out = new TextLine(lineFont, row);
                        out.setColor(textLine.getColor());
                        out.setPosition(rowX, lineY + lineFont.getAscent());
                        out.drawOn(page);
                    }
                    lineY += lineHeight;
                }
            }
            if (lineBetweenParagraphs && p < paragraphs.size() - 1) {
                lineY += font.getBodyHeight() * lineSpacing;
            }
        }
        return new Point(x, lineY);
    }

    /**
     * Splits at line breaks, then fills each row with as many words as fit the column width. A
     * word wider than the column is cut into pieces that fit.
     */
    private List<String> wrap(String text, Font lineFont) {
        List<String> rows = new ArrayList<>();
        for (String part : text.split("\n", -1)) {
            StringBuilder row = new StringBuilder();
            for (String word : part.trim().split(" +")) {
                String candidate = row.length() == 0 ? word : row + " " + word;
                if (w <= 0 || lineFont.stringWidth(candidate) <= w) {
                    row.setLength(0);
                    row.append(candidate);
                    continue;
                }
                if (row.length() > 0) {
                    rows.add(row.toString());
                    row.setLength(0);
                }
                while (word.length() > 1 && lineFont.stringWidth(word) > w) {
                    int fit = Math.max(1, lineFont.getFitChars(word, w));
                    rows.add(word.substring(0, fit));
                    word = word.substring(fit);
                }
                row.append(word);
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
