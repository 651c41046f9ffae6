package com.bosch.ptmt.thermal.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Paragraph;
import com.pdfjet.Point;
import com.pdfjet.TextColumn;
import com.pdfjet.TextLine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotesAndTodosExportFactory extends PdfExportBase {

    /**
     * Page number of the next page to open. Because it is a field, a recursive drawNotePages or
     * drawTodoPages call also advances it for its caller.
     */
    private int pageNo = 0;
    /**
     * Set when a to-do's text was split. The next call draws the remainder without a done or open
     * icon, and the flag is cleared after that one item.
     */
    private boolean todoContinued = false;
    /**
     * True while drawing the remainder of a split note element or to-do list. It suppresses the
     * note header and date, the two header lines reserved in the note line budget, and the to-do
     * title boxes.
     */
    private boolean continued = false;
    /**
     * True until a note's header and date have been drawn; drawNotePages sets it back to true for
     * each new note.
     */
    private boolean firstTime = true;
    /**
     * Selects the current to-do column. It starts false, so the first toggle in drawTodoPages
     * picks the left column on a fresh page and the next toggle picks the right column of the same
     * page.
     */
    private boolean isLeftSide;

    public NotesAndTodosExportFactory(Context context) {
        super(context);
    }

    /*Notes and Todos*/
    @Override
    public int addNotesAndTodosPages(PDF pdf, List<NoteModel> noteList, List<NoteModel> todoList, Context context,
                                     boolean addTodosOnly, Font font, String projectName, int pageCounter) {
        try {
            AbstractFactory mFactory;
            // Without a page factory nothing is drawn and the page count is returned unchanged.
            mFactory = FactoryProvider.getFactory("PAGE");
            if (mFactory == null) {
                return pageCounter;
            }
            PageProvider mPageProvider = mFactory.createPageTemplate("SKETCH");

            // The counter is stored before drawing, so getPageCounter reports the last stored
            // count even if drawing throws.
            setPageCounter(pageCounter);
            if (font == null) {
                // A missing font is loaded from the bundled DroidSans stream using the base
                // class's mPDF.
                font = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
            }
            // 90 works as a marker: drawNotePages and drawTodoPages open a new page when the
            // cursor equals it, so the first note starts on a fresh page.
            mCurrentPosition = 90;
//            Notes:
            if (noteList != null) {
                for (NoteModel noteModel : noteList) {
                    pageCounter = drawNotePages(pdf, context, font, pageCounter, mPageProvider, noteModel);
                    setPageCounter(pageCounter);
                }
            }

            if (todoList != null) {
                // Reset to the marker so the to-dos never share a page with the last note.
                mCurrentPosition = 90;
                for (NoteModel noteModel : todoList) {
                    pageCounter = drawTodoPages(pdf, context, font, pageCounter, mPageProvider, noteModel);
                    setPageCounter(pageCounter);
                }
            }
        } catch (Exception e) {
            // A failure is only printed; pages already added stay in the PDF and the last stored
            // count is returned.
            e.printStackTrace();
        }
        return getPageCounter();
    }

    /**
     * Draws one note, opening a new page when the cursor is past 480 or at the 90 marker, then
     * recurses on whatever part of the note did not fit. Returns the number of the next page.
     */
    private int drawNotePages(PDF pdf, Context context, Font font, int pageCounter, PageProvider mPageProvider, NoteModel noteModel) throws Exception {
        pageNo = pageCounter;
        // For example, a cursor of 500 left by the previous note gives a new page, with the cursor
        // reset to 70, just below the title band.
        if (mCurrentPosition > 480 || mCurrentPosition == 90) {
            mCurrentPosition = 70;
            mPdfPage = mPageProvider.createSketchPage(pageNo, mCurrentPosition, rgb_GreylightColor, font, pdf, "",
                    false);

            PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgbPdfTitle, mPdfPage);
            mPdfFontProjectName = new Font(pdf, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
            mPdfFontProjectName.setSize(16.0);
            PdfExportUtils.drawText(mPdfPage, context.getResources().getString(R.string.notes), mPdfFontProjectName, 30, 44, rgb_Blue);
            font.setSize(15.0);
            // The page number goes at the bottom right, 20 points in from the page edge.
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(pageNo), font, mPdfPage.getWidth() - 20, 588, rgb_Black);

            // pageNo now names the next page to be created.
            pageNo++;
        }
        setPageCounter(pageNo);
        NoteModel newNote = calculateNoteSizeAndDraw(noteModel, font, pdf);
        if (newNote != null) {
            // The recursive call's return value is not read, but the call updates the pageNo
            // field, so the value returned below still counts the pages it opened.
            drawNotePages(pdf, context, font, pageNo, mPageProvider, newNote);
        }
        // Cleared so the next note starts with its header and date and gets the full line budget.
        continued = false;
        firstTime = true;
        return pageNo;
    }

    /**
     * Draws one to-do note into the current column. A cursor past 520, or at the 90 marker, moves
     * to the next column, and a page is opened only when that column is the left one. Otherwise a
     * 20-point gap separates this note from the one before it.
     */
    private int drawTodoPages(PDF pdf, Context context, Font font, int pageCounter, PageProvider mPageProvider, NoteModel noteModel) throws Exception {
        pageNo = pageCounter;
        if (mCurrentPosition > 520 || mCurrentPosition == 90) {
            mCurrentPosition = 80;
            // Toggling gives two columns per page: the left column opens a page, and the right
            // column reuses it from the top.
            isLeftSide = !isLeftSide;

            if (isLeftSide) {
                mPdfPage = mPageProvider.createSketchPage(pageNo, mCurrentPosition, rgb_GreylightColor, font, pdf, "",
                        false);
                PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgbPdfTitle, mPdfPage);

                mPdfFontProjectName = new Font(pdf, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
                mPdfFontProjectName.setSize(16.0);
                PdfExportUtils.drawText(mPdfPage, context.getResources().getString(R.string.todos), mPdfFontProjectName, 30, 44, rgb_Blue);
                font.setSize(15.0);
                PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(pageNo), font, mPdfPage.getWidth() - 20, 588, rgb_Black);

                pageNo++;
            }
        } else {
            mCurrentPosition += 20;
        }

        setPageCounter(pageNo);
        NoteModel newNote = calculateTodoSizeAndDraw(noteModel, font, pdf);
        if (newNote != null) {
            // The remainder goes to the next call, which moves to another column if the cursor is
            // past 520 and otherwise adds another 20-point gap.
            drawTodoPages(pdf, context, font, pageNo, mPageProvider, newNote);
        }
        continued = false;
        return pageNo;
    }

    /**
     * Draws a to-do note's title row, count row and items into the current column and returns null
     * when everything fits. Otherwise it returns a new NoteModel holding the unfinished item's
     * remaining text followed by the items not yet drawn. If the column fills up before an item
     * starts, it returns only the undrawn items.
     */
    private NoteModel calculateTodoSizeAndDraw(NoteModel model, Font font, PDF pdf) throws Exception {
        // Identifiers of fully drawn items, used to leave them out of any remainder.
        List<String> drawnTodos = new ArrayList<>();
        int todoCount = model.getTodos().size();
        font.setSize(12.0);
        if (todoCount > 0) {
            if (!continued) {
                // Past 430 there is no room for the two 30-point header rows plus an item, so the
                // untouched model is handed back. Each retry in drawTodoPages adds 20, so from 440
                // the cursor steps through 460, 480, 500, 520 and 540, and only then moves to the
                // next column.
                if (mCurrentPosition > 430) {
                    return model;
                }
                // x is 20 for the left column or half the page width plus 10 for the right one.
                // Each box is half the page width minus 33 wide.
                PdfExportUtils.drawRectangularBox(mPdfPage, !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 20 : 20, mCurrentPosition,
                        mPdfPage.getWidth() / 2 - 33, 30, rgbPdfTitle);
                PdfExportUtils.drawText(mPdfPage, " " + truncate(model.getName(), 40) + " ", font,
                        !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 30 : 30, mCurrentPosition + 20, rgb_Black);
                // The leading spaces push the creation date to the right of the title on the same
                // baseline.
                PdfExportUtils.drawText(mPdfPage, "                                                                                                    " + PdfExportUtils.formatTimestampToDate(context, model.getCreatedDate()), font,
                        !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 30 : 30, mCurrentPosition + 20, rgb_Black);

                mCurrentPosition += 30;
                PdfExportUtils.drawRectangularBox(mPdfPage, !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 20 : 20, mCurrentPosition,
                        mPdfPage.getWidth() / 2 - 33, 30, rgb_GreylightColor);
                PdfExportUtils.drawText(mPdfPage, " " + truncate(String.valueOf(todoCount) + " " + context.getResources().getString(R.string.todos), 40) + " ", font,
                        !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 30 : 30, mCurrentPosition + 20, rgb_Black);
                mCurrentPosition += 30;

                // The height of -60 matches the two 30-point rows just drawn; the item outlines
                // below use the same negative-height pattern.
                PdfExportUtils.drawRectangularBoxTable(!isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 20 : 20, mCurrentPosition,
                        mPdfPage.getWidth() / 2 - 33, -60, rgbPdfTitle, mPdfPage);

            }
            for (NoteTodoModel todo : model.getTodos()) {

                StringBuilder sb = new StringBuilder();

                double y = mCurrentPosition;
                // 6 points of padding above each item's text.
                mCurrentPosition += 6;
                if (mCurrentPosition < 520) {
                    // Line budget from the space left below the cursor at 30 points per line; for
                    // example, 300 points left gives 10 lines.
                    int maxLines = (int) ((mPdfPage.getHeight() - mCurrentPosition) / 30);

                    String[] words = todo.getText().split(String.valueOf(' '));
                    int lines = 0;
                    int counter = 0;

                    // Words are appended while the count stays within the budget. A line is
                    // counted for each embedded newline and for each 50 characters of word length,
                    // with spaces not counted, so this only estimates the wrapped height.
                    for (String word : words) {
                        if (lines <= maxLines) {
                            if (word.contains("\n")) {
                                String[] temp = word.split("\n");
                                int i;
                                for (i = 0; i < temp.length - 1; i++) {
                                    if (lines <= maxLines) {
                                        sb.append(temp[i]).append("\n");
                                        lines++;
                                    }
                                }
                                if (lines <= maxLines) {
                                    sb.append(temp[i]).append(" ");
                                }
                            } else {
                                sb.append(word).append(" ");
                            }
                        }
                        counter += word.length();
                        if (counter >= 50) {
                            lines++;
                            counter = 0;
                        }
                    }
                    drawTodoDetailUnattached(sb, model, font);
                    mCurrentPosition += 6;
                    // height runs from the item's top y through both paddings and the drawn text,
                    // and sizes both the outline and the separator.
                    double height = mCurrentPosition - y;
                    PdfExportUtils.drawRectangularBoxTable(!isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 20 : 20, mCurrentPosition, mPdfPage.getWidth() / 2 - 33, -height, rgbPdfTitle, mPdfPage);
                    PdfExportUtils.drawVerticalLine(mPdfPage, !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 50 : 50, mCurrentPosition, !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 50 : 50, mCurrentPosition - height, 4, 1, rgbPdfTitle);

                    // The remainder of a split item gets no icon.
                    if (!todoContinued) {
                        if (todo.isDone()) {
                            drawMeasurementIconWithoutScale(pdf, mPdfPage, !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 23 : 23, mCurrentPosition + 3.5 - height, R.drawable.completed_todo, 25, 25);
                        } else {
                            drawMeasurementIconWithoutScale(pdf, mPdfPage, !isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 23 : 23, mCurrentPosition + 3.5 - height, R.drawable.incomplete_todo, 25, 25);

                        }
                    }
                    todoContinued = false;

                    // sb holds each drawn word plus a trailing space, so when the whole text fits,
                    // sb is at least as long as the text. For example, "buy milk" (8 characters)
                    // gives "buy milk " (9), so there is no split.
                    if (sb.length() != 0 && todo.getText().length() > sb.length()) {
                        continued = true;
                        String substring = todo.getText().substring(sb.length() - 1);
                        if (!substring.trim().isEmpty()) {
                            todoContinued = true;
                            NoteModel bufferedNote = new NoteModel();
                            bufferedNote.setCreatedDate(model.getCreatedDate());
                            bufferedNote.setProjectIdentifier(model.getProjectIdentifier());
                            bufferedNote.setIdentifier(model.getIdentifier());
                            // The remainder keeps the item's identifier and is followed by the
                            // note's other items that are not yet drawn.
                            bufferedNote.addTodoWithoutUndo(new NoteTodoModel(todo.getIdentifier(), substring));
                            for (NoteTodoModel todo2 : model.getTodos()) {
                                if (!drawnTodos.contains(todo2.getIdentifier()) &&
                                        todo2.getIdentifier() != todo.getIdentifier()) {
                                    bufferedNote.addTodoWithoutUndo(todo2);
                                }
                            }
                            return bufferedNote;
                        }
                    }
                    drawnTodos.add(todo.getIdentifier());
                    continued = false;
                } else {
                    // The column is full before this item starts. The undrawn items go to a note
                    // without name or date, and continued stops the title boxes from being drawn
                    // again for it.
                    continued = true;
                    NoteModel bufferedNote = new NoteModel();
                    for (NoteTodoModel todo2 : model.getTodos()) {
                        if (!drawnTodos.contains(todo2.getIdentifier())) {
                            bufferedNote.addTodoWithoutUndo(todo2);
                        }
                    }
                    return bufferedNote;
                }
            }
        }
        // Reached when the list is empty or every item fit.
        return null;
    }

    /**
     * Draws the kept text of one item as a justified column 325 points wide, 40 points right of
     * the column edge, and moves the cursor to 2 points below where the text ended.
     */
    private Point drawTodoDetailUnattached(StringBuilder todoStringBuilder, NoteModel model, Font font) throws Exception {
        font.setSize(12.0);

        TextColumn pRightTextColumn = new TextColumn(font);
        pRightTextColumn.setLineBetweenParagraphs(false);
        pRightTextColumn.setLineSpacing(1.0);
        {   //paragraph - TodoDetail
            Paragraph paragraph = new Paragraph();
            paragraph.setAlignment(3);
            TextLine text = new TextLine(font);
            text.setText(todoStringBuilder.toString());
            text.setColor(rgb_Black);
            paragraph.add(text);

            pRightTextColumn.addParagraph(paragraph);
        }
        pRightTextColumn.setPosition((!isLeftSide ? mPdfPage.getWidth() / 2 - 10 + 20 : 20) + 40, mCurrentPosition);
        pRightTextColumn.setSize(325, 50);
        // drawOn with true draws the text and returns the point where it ended.
        Point point = pRightTextColumn.drawOn(mPdfPage, true);
        mCurrentPosition = point.getY() + 2;
        return point;

    }


    /**
     * Draws a note's elements, each as text with an optional image to its right. Returns null when
     * all fit, a new note with the current element and the later ones when an image would start too
     * low or the page is full, or a new note carrying the rest of the current element's text and
     * the elements after it.
     */
    private NoteModel calculateNoteSizeAndDraw(NoteModel model, Font font, PDF pdf) throws Exception {

        String detailText = null;
        File imageFile = null;
        boolean hasImage = false;

        for (NoteElementModel noteElementModel : model.getNoteElements()) {

            StringBuilder sb = new StringBuilder();
            // Elements with no image and only blank text are skipped.
            if (noteElementModel.hasImage() || noteElementModel.getElementText().trim().length() > 0) {
                if (noteElementModel != null) {
                    detailText = noteElementModel.getElementText();
                    imageFile = noteElementModel.getImageFile();
                    hasImage = noteElementModel.hasImage();
                }

                double y = mCurrentPosition;
                // Leaves 20 points below the previous element before this one starts.
                mCurrentPosition += 20;

                //Calculate no. of max lines can be shown
                int maxLines = (int) ((mPdfPage.getHeight() - mCurrentPosition) / 24) - (continued ? 0 : 2);

                // maxLines, computed above, allows 24 points per line and keeps two lines for the
                // header and date unless continued. The word loop below counts lines the same way
                // as the to-do loop, one per newline and one per 50 characters of words.
                String[] words = detailText.split(String.valueOf(' '));
                int lines = 0;
                int counter = 0;

                for (String word : words) {
                    if (lines <= maxLines) {
                        if (word.contains("\n")) {
                            String[] temp = word.split("\n");
                            int i;
                            for (i = 0; i < temp.length - 1; i++) {
                                if (lines <= maxLines) {
                                    sb.append(temp[i]).append("\n");
                                    lines++;
                                }
                            }
                            if (lines <= maxLines) {
                                sb.append(temp[i]).append(" ");
                            }
                        } else {
                            sb.append(word).append(" ");
                        }
                    }
                    counter += word.length();
                    if (counter >= 50) {
                        lines++;
                        counter = 0;
                    }
                }
                // An image needs the lower half of the page; past half height + 30, or when an
                // earlier element filled the page past 480, this element and the ones after it are
                // handed back to be retried.
                if (((hasImage) && mCurrentPosition > (mPdfPage.getHeight() / 2.0) + 30) || y > 480) {
                    NoteModel remainingNote = new NoteModel();
                    remainingNote.setName(model.getName());
                    remainingNote.setCreatedDate(model.getCreatedDate());
                    remainingNote.setNoteElements(new ArrayList<>(model.getNoteElements().subList(model.getNoteElements().indexOf(noteElementModel), model.getNoteElements().size())));
                    return remainingNote;
                }

                // The text is drawn in the left half of the page, starting at x 50.
                Point point = drawNoteDetailUnattached(sb, model, font);

                // Without an image the cursor follows the text, 4.8 points below where it ends.
                if (!hasImage) {
                    mCurrentPosition = point.getY() + 4.8f;
                }

                double height = mCurrentPosition - y;
                if (hasImage) {
                    // The image box has a 4:3 shape: its width is half the page width minus 150,
                    // and its height is three quarters of that.
                    double imageHeight = ((mPdfPage.getWidth() / 2.0 - 150) * 3.0) / 4.0;
                    Bitmap bitmap = (BitmapFactory.decodeFile(imageFile.getPath()));
                    int x;
                    // Portrait images start 60 points further right than landscape ones (+135
                    // instead of +75 from the middle of the page).
                    if (bitmap.getHeight() > bitmap.getWidth()) {
                        x = (int) ((mPdfPage.getWidth() / 2.0) + 135);
                    } else {
                        x = (int) ((mPdfPage.getWidth() / 2.0) + 75);
                    }

                    double drawnImageHeight = drawBgImage(mPdfPage, imageFile.getPath(), x, y + 10 + 15, (int) (mPdfPage.getWidth() / 2.0 - 150), (int) imageHeight, 100, pdf);

                    // The taller of the text and the image plus a 30-point gap sets the left box
                    // height and the cursor. For example, text 80 high beside an image 120 high
                    // gives a height of 150.
                    double textHeight = point.getY() + 4.8f - y;
                    double imageAndGapHeight = drawnImageHeight + 30;
                    double finalHeight = Math.max(textHeight, imageAndGapHeight);

                    //right color box
                    PdfExportUtils.drawRectangularBoxTable((mPdfPage.getWidth() / 2.0) + 10, y + 10, mPdfPage.getWidth() / 2 - 33, (imageAndGapHeight), rgb_GreylightColor, mPdfPage);


                    //left color box
                    PdfExportUtils.drawRectangularBoxTable(20, y + 10, mPdfPage.getWidth() / 2 - 33, finalHeight, rgb_GreylightColor, mPdfPage);
                    mCurrentPosition = y + finalHeight;
                }
                if (!hasImage) {
                    PdfExportUtils.drawRectangularBoxTable(20, y + 10, mPdfPage.getWidth() / 2 - 33, height, rgb_GreylightColor, mPdfPage);
                }
                // A 12-point gap follows every element.
                mCurrentPosition += 12;

                // The element is split when text was left over or the cursor has reached 480.
                if (noteElementModel.getElementText().length() > sb.length() || mCurrentPosition >= 480) {
                    firstTime = false;
                    continued = true;

                    // If all the text fit and only the page is full, the flags are reset so the
                    // next element starts fresh with a header. Because of the word loop's trailing
                    // space, the remainder below is then empty, nothing is returned, and the next
                    // element's y > 480 check hands it back.
                    if (noteElementModel.getElementText().length() <= sb.length() && mCurrentPosition >= 480) {
                        continued = false;
                        firstTime = true;
                    }

                    String substring = noteElementModel.getElementText().substring(sb.length() - 1);

                    // A blank remainder is not carried over.
                    if (!substring.trim().isEmpty()) {

                        NoteModel bufferedNote = new NoteModel();
                        // The remainder note copies the source note's image folder, name, date and
                        // identifiers.
                        bufferedNote.setImagesFolder(model.getImagesFolder());
                        bufferedNote.setName(model.getName());
                        bufferedNote.setCreatedDate(model.getCreatedDate());
                        bufferedNote.setProjectIdentifier(model.getProjectIdentifier());
                        bufferedNote.setIdentifier(model.getIdentifier());
                        // The remainder keeps the element's image identifier and folder and is
                        // followed by the note's later elements. The anonymous list subclass
                        // captures substring and the element, so both must stay effectively final.
                        bufferedNote.setNoteElements(new ArrayList<NoteElementModel>() {{
                            String imageID = noteElementModel.getImageIdentifier();
                            File folder = noteElementModel.getImageFolder();
                            add(new NoteElementModel(substring, imageID, null, null, folder));
                            addAll(model.getNoteElements().subList(model.getNoteElements().indexOf(noteElementModel) + 1, model.getNoteElements().size()));
                        }});

                        return bufferedNote;
                    }
                }
                // The element is finished, so the next one gets the full line budget.
                continued = false;
            }
        }
        // null means every element was drawn.
        return null;
    }

    /**
     * Draws the kept text piece by piece: each newline-separated piece becomes its own justified
     * column 325 wide at x 50, and the cursor moves to 4 points below each. On a fresh note, the
     * first piece is preceded by the note name, cut to 30 characters, with a colon. The creation
     * date is drawn right-aligned on that same first line, and firstTime then turns false so later
     * pieces and elements get neither.
     */
    private Point drawNoteDetailUnattached(StringBuilder noteDetailStringBuilder, NoteModel model, Font font) throws Exception {
        Point point = null;
        String[] split;
        // Trimming keeps a lone trailing newline from causing a split.
        if (noteDetailStringBuilder.toString().trim().contains("\n")) {
            split = noteDetailStringBuilder.toString().split("\n");
        } else {
            split = new String[]{noteDetailStringBuilder.toString()};
        }

        for (String detail : split) {
            // Where the piece begins; the date column is placed here so it lines up with the
            // header.
            double startY = mCurrentPosition;
            font.setSize(12f);
            TextColumn pRightTextColumn = new TextColumn(font);
            pRightTextColumn.setLineBetweenParagraphs(false);
            pRightTextColumn.setLineSpacing(1.0);
            Paragraph pHeaderLeft = new Paragraph();
            pHeaderLeft.setAlignment(0);
            Paragraph paragraph = new Paragraph();
            paragraph.setAlignment(0);
            {   //paragraph - itemDetail
                paragraph.setAlignment(3);
                TextLine text = new TextLine(font);
                text.setText(detail);
                text.setColor(rgb_Black);
                paragraph.add(text);
            }

            {   //paragraph - header
                TextLine headerText = new TextLine(font);
                headerText.setText(truncate(model.getName(), 30) + ":");
                headerText.setColor(rgb_Black);
                pHeaderLeft.add(headerText);
            }
            if (!continued) {
                if (firstTime) {
                    pRightTextColumn.addParagraph(pHeaderLeft);
                }
            }
            pRightTextColumn.addParagraph(paragraph);
            pRightTextColumn.setPosition(50, mCurrentPosition);
            pRightTextColumn.setSize(325, 50);

            point = pRightTextColumn.drawOn(mPdfPage, true);
            Log.d("com.bosch.ptmt.thermal.service.project.PDFExportService", "drawNoteDetailUnattached: continued: " + continued + " firsttime: " + firstTime + " string:" + detail);

            if (!continued) {
                if (firstTime) {
                    firstTime = false;
                    //DATE PARAGRAPH
                    Paragraph dParagraph = new Paragraph();
                    dParagraph.setAlignment(2);
                    TextLine dText = new TextLine(font);
                    dText.setText(PdfExportUtils.formatTimestampToDate(context, model.getCreatedDate()));
                    dParagraph.add(dText);

                    TextColumn dColumn = new TextColumn(font);
                    dColumn.setLineBetweenParagraphs(false);
                    dColumn.setLineSpacing(1.0);
                    dColumn.addParagraph(dParagraph);
                    dColumn.setPosition(50, startY);
                    dColumn.setSize(325, 50);
                    dColumn.drawOn(mPdfPage, true);
                }
            }
            mCurrentPosition = point.getY() + 4;
        }
        // Returns the end point of the last piece; callers use its y.
        return point;
    }
}
