/*
 * Lays out a picture's text notes and to-do lists in the right half of PDF pages built with the
 * pdfjet library, and places density-specific icon drawables as scaled PNG images.
 * addNotesAndTodos is the entry point: it sorts the picture's notes by type, draws a grey frame,
 * then hands text notes to addTextNotePages and to-do notes to addTodoNotePages. Both page methods
 * share state with writeNotesAndTodosDetails: the inherited vertical cursor mCurrentPosition, the
 * page counter, and the finishedNotes and finishedTodos lists. When the cursor passes 480 they
 * start a new picture, thermal-image or thermo page. A list that would run past the local page
 * height is cut at a cropped item and resumed on the next pass of an outer loop.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps per-export state for the note layout: the picture and thermo models used to rebuild a
 * page, the thermal flag, and the lists of notes already written on the current page.
 */
public class PicturePdfExportBaseFactory extends PdfExportBase {
    /**
     * The context is stored twice: in the base class through super, and in mContext, which the
     * page builders and the to-do label lookup read.
     */
    PicturePdfExportBaseFactory(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Horizontal shift subtracted from the left edge of the to-do frame and passed to the detail
     * writer; it starts at 0 and is not changed within this class.
     */
    int leftOffset = 0;
    /**
     * Picture passed to addPicturePage or addThermalImagePage when notes run onto a new page; it
     * is not assigned in this class, so it must hold the current picture before the note methods
     * run.
     */
    PictureModel picture;

    Context mContext;
    /**
     * Model passed to addThermoPage when isThermalPage is true; like picture, it is only read
     * here.
     */
    ThermoModel thermo;
    /**
     * Copied from the picture in addNotesAndTodos; at each page break it chooses between a
     * thermal-image page and a plain picture page.
     */
    private boolean isThermalPicture = false;
    /**
     * Handed to the note and to-do methods as their pageNumber argument.
     */
    private int picturePageCounter;

    private void setThermalPicture(boolean isThermalPicture) {
        this.isThermalPicture = isThermalPicture;
    }

    private int getPicturePageCounter() {
        return picturePageCounter;
    }

    public void setPicturePageCounter(int picturePageCounter) {
        this.picturePageCounter = picturePageCounter;
    }

    /**
     * Notes written on the current page, passed to writeNotesAndTodosDetails. A text note is added
     * once per element written, so it can appear more than once. The list is cleared whenever a
     * page break starts.
     */
    List<NoteModel> finishedNotes = new ArrayList<>();
    private List<NoteModel> finishedTodos = new ArrayList<>();

    @Override
    public void openDocument(File file, PDF pdf) throws Exception {
        super.openDocument(file, pdf);
    }

    /**
     * Does nothing for a null picture. Otherwise it splits the notes by type, draws the frame, and
     * lays out text notes before to-dos, so the to-dos follow the text notes in the same flow of
     * pages.
     */
    void addNotesAndTodos(PDF pdfDoc, PictureModel pictureModel, Font font, boolean showNotes, boolean showTodos) {
        ArrayList<NoteModel> notes = new ArrayList<>();
        ArrayList<NoteModel> todos = new ArrayList<>();
        // Set only when some note would print something: a text note whose first element has
        // non-blank text or an image, or a to-do note whose first item has non-blank text.
        Boolean hasNotes = false;

        if (pictureModel == null)
            return;

        // Notes of any other type are ignored.
        for (NoteModel note : pictureModel.getAllNotes()) {
            if (note.getNoteType() == NoteType.Text) {
                notes.add(note);

                if (note.getNoteElements() != null && note.getNoteElements().size() > 0
                        && (note.getNoteElements().get(0).getElementText().trim().length() > 0
                        || note.getNoteElements().get(0).hasImage())) {
                    hasNotes = true;
                }
            } else if (note.getNoteType() == NoteType.Todos) {
                todos.add(note);

                if (note.getTodos() != null && note.getTodos().size() > 0 && note.getTodos().get(0).getText().trim().length() > 0) {
                    hasNotes = true;
                }
            }
        }

        // rect is the shared field that computeBounds fills in the page methods. The path receives
        // the picture's thumbnail outline and is passed on to the detail writer.
        rect = new RectF();
        Path p = new Path();
        Paint bgTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgTextPaint.setStyle(Paint.Style.STROKE);
        setThermalPicture(pictureModel.isThermalPicture());
        pictureModel.getThumbnailPath(p);

        // The frame is drawn only when there is printable content and the cursor is above 455 (840
        // - 385), which leaves room for it. It starts 15 below the cursor on the right half, and
        // its width is half the page minus 22. Drawing exceptions are printed and the layout
        // carries on.
        if ((notes.size() > 0 || todos.size() > 0) && hasNotes && mCurrentPosition < (840 - 385)) {
            try {
                PdfExportUtils.drawRectangularBoxTable((mPdfPage.getWidth() / 2), (mCurrentPosition + 15),
                        (mPdfPage.getWidth() / 2) - 25 + 3, (mPdfPage.getHeight() - mCurrentPosition) - 40, rgb_GreylightColor, mPdfPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The cursor moves 25 down whether or not the frame was drawn.
        mCurrentPosition += 25;

        // Both show flags also reach the page methods, which forward them to the page builders and
        // to the writer.
        if (notes.size() > 0 && showNotes) {
            addTextNotePages(pdfDoc, notes, p, font, getPicturePageCounter(), false, showNotes, showTodos);
        }

        if (todos.size() > 0 && showTodos) {
            addTodoNotePages(pdfDoc, todos, p, font, getPicturePageCounter(), false, showNotes, showTodos);
        }
    }

    /**
     * Writes text notes one element at a time and numbers each note with a blue diamond;
     * pageNumber is not read in the body. Returns at once unless some note's first element has an
     * image or non-blank text.
     */
    void addTextNotePages(PDF pdfDoc, List<NoteModel> notes, Path path, Font font, int pageNumber, boolean isThermalPage, boolean showNotesFlag, boolean showTodoFlag) {
        boolean hasTextNote = false;
        // Works on a copy, so finished notes can be removed from the front without touching the
        // caller's list.
        ArrayList<NoteModel> noteModelArrayList = new ArrayList<>(notes);
        CGSize pageSize;

        for (int idx = 0; idx < noteModelArrayList.size(); idx++) {
            if (noteModelArrayList.get(idx).getNoteElements() != null && noteModelArrayList.get(idx).getNoteElements().size() > 0
                    && (noteModelArrayList.get(idx).getNoteElements().get(0).hasImage() || noteModelArrayList.get(idx).getNoteElements().get(0).getElementText().trim().length() > 0)) {
                hasTextNote = true;
                break;
            }
        }

        if (!hasTextNote) {
            return;
        }

        // croppedItem holds the element that did not fit on the previous pass; while it is set,
        // earlier elements of that note are not written again. id counts passes of the inner loop,
        // including passes over skipped notes and over resumed notes.
        NoteElementModel croppedItem = null;
        int id = 0;

        while (noteModelArrayList.size() > 0) {
            // Each pass of the outer loop starts a fresh local layout: a 895 by 578 size and y
            // starting at 58. When the pass ends, the cursor moves 25 down.
            pageSize = CGSize.Make(895.0, 578.0);
            int tempX = 0;
            float yPosition = 58; // Starting Y position for notes (starting point)

            while (noteModelArrayList.size() > 0) {
                id++;

                if (tempX == 0) {
                    tempX = 1;
                }

                NoteModel note = noteModelArrayList.get(0);
                if (note.getNoteElements() == null) {
                    noteModelArrayList.remove(0);
                    continue;
                }
                float noteY = yPosition;
                // A note without an element list is skipped here. The null test above only decides
                // whether to draw at all.
                for (NoteElementModel element : note.getNoteElements()) {
                    if (element.hasImage() || element.getElementText().trim().length() > 0) {
                        Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", "addTextNotePages: mCurrentPosition " + mCurrentPosition);
                        // Past 480 the cursor is beyond the usable area, so a new page of the same
                        // kind is added with its continuation flag true, and a new frame is drawn
                        // 10 above the new cursor.
                        if (mCurrentPosition > 480) {
                            finishedNotes.clear();
                            try {
                                pageCounter = getPageCounter() + 1;
                                if (isThermalPage) {
                                    addThermoPage(pdfDoc, thermo, mContext, true, font, null, getPageCounter(), showNotesFlag, showTodoFlag);
                                } else if (isThermalPicture) {
                                    addThermalImagePage(pdfDoc, picture, mContext, true, font, null, getPageCounter(), showNotesFlag, showTodoFlag);
                                } else {
                                    addPicturePage(pdfDoc, picture, mContext, true, font, null, getPageCounter(), showNotesFlag, showTodoFlag);
                                }

                                PdfExportUtils.drawRectangularBoxTable((mPdfPage.getWidth() / 2), (mCurrentPosition - 10),
                                        (mPdfPage.getWidth() / 2) - 25 + 3, (mPdfPage.getHeight() - mCurrentPosition) - 20, rgb_GreylightColor, mPdfPage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            // Ids of two or more digits start their label 3 units further left (13
                            // instead of 16), so the number sits inside the diamond.
                            if (id > 9) {
                                PdfExportUtils.drawDiamond(rgb_Blue, String.valueOf(id), (mPdfPage.getWidth() / 2) + 20, mCurrentPosition + 10,
                                        (mPdfPage.getWidth() / 2) + 13, mCurrentPosition + 15,
                                        13, mPdfPage, 15, false, rgb_White, font);
                            } else {
                                PdfExportUtils.drawDiamond(rgb_Blue, String.valueOf(id), (mPdfPage.getWidth() / 2) + 20, mCurrentPosition + 10,
                                        (mPdfPage.getWidth() / 2) + 16, mCurrentPosition + 15,
                                        13, mPdfPage, 15, false, rgb_White, font);
                            }
                        } catch (Exception e) {
                            Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", " Exception in adding content to note page ", e);
                        }

                        if (croppedItem == null || croppedItem == element) {
                            float imageWidth = 3.13f;

                            // An element fits while 3.13 is at most 578 - noteY - 65. noteY starts
                            // at 58 and grows by 18.13 per element, so the 25th element leaves it
                            // at 511.25. The 26th element, with 1.75 left, becomes croppedItem and
                            // ends this pass.
                            if (imageWidth > pageSize.getHeight() - noteY - 65) {
                                croppedItem = element;
                                break;
                            }

                            // The note is recorded before writing, so the writer already sees it
                            // among this page's finished notes.
                            finishedNotes.add(note);
                            noteY += 18.130001f;

                            try {
                                writeNotesAndTodosDetails(pdfDoc, note, element, null, true, id, false, isThermalPage, font, pdfDoc, finishedNotes, finishedTodos, isThermalPicture, thermo, picture, mContext, leftOffset, plan, wall, null, "PICTURE", path, null, 0, showNotesFlag, showTodoFlag);
                            } catch (Exception e) {
                                Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", " Exception in adding content to note page ", e);
                            }

                            // Clearing after a write lets every later element of the same note
                            // pass the check above.
                            croppedItem = null;
                        }
                    }
                }

                path.computeBounds(rect, true);
                // A note whose first element has text or an image advances y by at least 5.08,
                // even if none of its elements were written. A finished note leaves the list, and
                // its end y becomes the start of the next note; a cropped note stays at the front
                // and the pass ends.
                if (note.getNoteElements().size() > 0) {
                    if (note.getNoteElements().get(0).getElementText().trim().length() > 0) {
                        noteY = (float) Math.max(yPosition + 3.08 + 2, noteY);
                    } else if (note.getNoteElements().get(0).hasImage()) {
                        noteY = (float) Math.max(yPosition + 3.08 + 2, noteY);
                    }
                    if (croppedItem == null) {
                        noteModelArrayList.remove(0);
                        yPosition = noteY;
                    } else {
                        break;
                    }
                } else {
                    if (croppedItem == null) {
                        noteModelArrayList.remove(0);
                        yPosition = noteY;
                    } else {
                        break;
                    }
                }
            }

            mCurrentPosition += 25;
        }

        // A cursor between 420 and 480 is pushed to 481, just over the page-break threshold. The
        // next content that tests against 480 then starts on a new page instead of using the small
        // space left.
        if (this.mCurrentPosition > 420 && this.mCurrentPosition < 480) {
            this.mCurrentPosition = 481;
        }
    }

    /**
     * Lays out to-do lists much as addTextNotePages does for text notes, with a green diamond and
     * a label per item, open items before done ones, y starting at 33, and a separate id counter.
     * Returns at once unless some note's first to-do has non-blank text.
     */
    void addTodoNotePages(PDF pdfDoc, List<NoteModel> notes, Path path, Font font, int pageNumber, boolean isThermalPage, boolean showNotesFlag, boolean showTodoFlag) {

        boolean hasTodo = false;
        ArrayList<NoteModel> noteModelArrayList = new ArrayList<>(notes);

        for (int idx = 0; idx < noteModelArrayList.size(); idx++) {
            if (noteModelArrayList.get(idx).getTodos() != null && noteModelArrayList.get(idx).getTodos().size() > 0
                    && noteModelArrayList.get(idx).getTodos().get(0).getText().trim().length() > 0) {
                hasTodo = true;
                break;
            }
        }

        if (!hasTodo) {
            return;
        }

        NoteTodoModel croppedItem = null;
        boolean useLayout2 = false;
        int id = 0;

        while (noteModelArrayList.size() > 0) {
            CGSize pageSize = CGSize.Make(895.0, 578.0);
            int tempX = 0;
            float yPosition = 33; // Starting Y position for todos

            while (noteModelArrayList.size() > 0) {
                id++;

                if (tempX == 0) {
                    tempX = 1;
                }

                NoteModel noteModel = noteModelArrayList.get(0);
                // diamondCrop lets the diamond pass start from the cropped item. Once it matches,
                // it is cleared, so every later to-do in the note also gets a diamond and a label
                // at the current cursor.
                NoteTodoModel diamondCrop = croppedItem;
                for (NoteTodoModel todo : noteModel.getTodos()) {
                    if (diamondCrop == null || diamondCrop == todo) {
                        // This page break forwards the show flags, while the breaks inside the two
                        // writing loops below pass false for both.
                        if (this.mCurrentPosition > 480) {
                            try {
                                this.finishedTodos.clear();
                                this.finishedNotes.clear();
                                useLayout2 = !useLayout2;
                                path.computeBounds(rect, true);
                                pageCounter = getPageCounter() + 1;

                                if (isThermalPage) {
                                    addThermoPage(pdfDoc, thermo, mContext, true, font, null, getPageCounter(), showNotesFlag, showTodoFlag);
                                } else if (isThermalPicture) {
                                    addThermalImagePage(pdfDoc, picture, mContext, true, font, null, getPageCounter(), showNotesFlag, showTodoFlag);
                                } else {
                                    addPicturePage(pdfDoc, picture, mContext, true, font, null, getPageCounter(), showNotesFlag, showTodoFlag);
                                }

                                // The to-do frame starts 5 above the new cursor and is shifted
                                // left by leftOffset; the cursor then moves 5 down past the
                                // frame's top edge.
                                PdfExportUtils.drawRectangularBoxTable((mPdfPage.getWidth() / 2) - this.leftOffset, this.mCurrentPosition - 5,
                                        (mPdfPage.getWidth() / 2) - 25 + 3, (mPdfPage.getHeight() - this.mCurrentPosition) - 25, rgb_GreylightColor, mPdfPage);
                                this.mCurrentPosition += 5;
                                useLayout2 = false;
                            } catch (Exception e) {
                                Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", " Exception in adding todo page ", e);
                            }
                        }
                        try {
                            if (id > 9) {
                                PdfExportUtils.drawDiamond(rgb_GreenTitle, String.valueOf(id), (mPdfPage.getWidth() / 2) + 20, this.mCurrentPosition + 9,
                                        (mPdfPage.getWidth() / 2) + 13, this.mCurrentPosition + 15,
                                        13, mPdfPage, 12, true, rgb_White, font);
                            } else {
                                PdfExportUtils.drawDiamond(rgb_GreenTitle, String.valueOf(id), (mPdfPage.getWidth() / 2) + 20, this.mCurrentPosition + 9,
                                        (mPdfPage.getWidth() / 2) + 16, this.mCurrentPosition + 15,
                                        13, mPdfPage, 12, true, rgb_White, font);
                            }
                            // The label is the to_do string resource, then the id, then a colon,
                            // drawn 40 units right of the page middle.
                            PdfExportUtils.drawText(mPdfPage, mContext.getResources().getString(R.string.to_do) + " " + String.valueOf(id) + " : ", font, (mPdfPage.getWidth() / 2) + 40, this.mCurrentPosition + 12, rgb_Black);
                        } catch (Exception e) {
                            Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", " Exception in adding drawing diamond shape ", e);
                        }

                        diamondCrop = null;
                    }
                }

                // noteY tracks the local height used by this note; the open and done loops share
                // it, so both count toward the same limit.
                float noteY = yPosition;

                // Open todos first
                for (NoteTodoModel todo : noteModel.getTodos()) {
                    // An open item fits while 3.13 is at most 578 - noteY - 20. Starting at 33 and
                    // adding 5.13 per item, noteY reaches 556.26 after 102 items, so the 103rd
                    // item is cropped. croppedItem is then an open item, so the done loop skips
                    // every item and the pass ends; the next pass resumes at that item.
                    if (croppedItem == null || croppedItem == todo) {
                        if (!todo.isDone()) {
                            float f = 3.13f;
                            if (f > pageSize.getHeight() - noteY - 20) {
                                croppedItem = todo;
                                break;
                            }

                            noteY += 5.13f;

                            try {
                                if (this.mCurrentPosition > 480) {
                                    try {
                                        this.finishedTodos.clear();
                                        this.finishedNotes.clear();
                                        useLayout2 = !useLayout2;
                                        path.computeBounds(rect, true);
                                        pageCounter = getPageCounter() + 1;

                                        if (isThermalPage) {
                                            addThermoPage(pdfDoc, thermo, mContext, true, font, null, getPageCounter(), false, false);
                                        } else if (isThermalPicture) {
                                            addThermalImagePage(pdfDoc, picture, mContext, true, font, null, getPageCounter(), false, false);
                                        } else {
                                            addPicturePage(pdfDoc, picture, mContext, true, font, null, getPageCounter(), false, false);
                                        }

                                        PdfExportUtils.drawRectangularBoxTable((mPdfPage.getWidth() / 2) - this.leftOffset, this.mCurrentPosition - 5,
                                                (mPdfPage.getWidth() / 2) - 25 + 3, (mPdfPage.getHeight() - this.mCurrentPosition) - 25, rgb_GreylightColor, mPdfPage);

                                        this.mCurrentPosition += 5;
                                        useLayout2 = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The note is added before each write, so it appears once per
                                // to-do written on the page.
                                this.finishedTodos.add(noteModel);
                                writeNotesAndTodosDetails(pdfDoc, noteModel, null, todo, false, id, false, isThermalPage, font, pdfDoc, this.finishedNotes, this.finishedTodos, this.isThermalPicture, this.thermo, this.picture, this.mContext, this.leftOffset, this.plan, this.wall, null, "PICTURE", path, null, 0, showNotesFlag, showTodoFlag);
                            } catch (Exception e) {
                                Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", " Exception in adding content to todo page ", e);
                            }
                            croppedItem = null;
                        }
                    }
                }

                // Then the completed todos
                for (NoteTodoModel todo : noteModel.getTodos()) {
                    if (croppedItem == null || croppedItem == todo) {
                        // Done items go through the same fit check and page break, but the writer
                        // receives true as its done flag, against false in the loop above.
                        if (todo.isDone()) {
                            float f = 3.13f;
                            if (f > pageSize.getHeight() - noteY - 20) {
                                croppedItem = todo;
                                break;
                            }

                            noteY += 5.13f;

                            if (this.mCurrentPosition > 480) {
                                try {
                                    this.finishedTodos.clear();
                                    this.finishedNotes.clear();
                                    useLayout2 = !useLayout2;
                                    path.computeBounds(rect, true);
                                    pageCounter = getPageCounter() + 1;

                                    if (isThermalPage) {
                                        addThermoPage(pdfDoc, thermo, mContext, true, font, null, getPageCounter(), false, false);
                                    } else if (isThermalPicture) {
                                        addThermalImagePage(pdfDoc, picture, mContext, true, font, null, getPageCounter(), false, false);
                                    } else {
                                        addPicturePage(pdfDoc, picture, mContext, true, font, null, getPageCounter(), false, false);
                                    }

                                    PdfExportUtils.drawRectangularBoxTable((mPdfPage.getWidth() / 2) - this.leftOffset, this.mCurrentPosition - 5,
                                            (mPdfPage.getWidth() / 2) - 25 + 3, (mPdfPage.getHeight() - this.mCurrentPosition) - 25, rgb_GreylightColor, mPdfPage);

                                    this.mCurrentPosition += 5;
                                    useLayout2 = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                this.finishedTodos.add(noteModel);
                                writeNotesAndTodosDetails(pdfDoc, noteModel, null, todo, false, id, true, isThermalPage, font, pdfDoc, this.finishedNotes, this.finishedTodos, this.isThermalPicture, this.thermo, this.picture, this.mContext, this.leftOffset, this.plan, this.wall, null, "PICTURE", path, null, 0, showNotesFlag, showTodoFlag);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            croppedItem = null;
                        }
                    }
                }

                // A finished note leaves the list with y at least 5.08 below its start. A cropped
                // note stays at the front, and the inner loop ends without moving the cursor.
                if (noteModel.getTodos().size() > 0) {
                    if (croppedItem == null) {
                        noteY = (float) Math.max(yPosition + 3.08 + 2, noteY);
                        noteModelArrayList.remove(0);
                    } else {
                        break;
                    }
                } else {
                    if (croppedItem == null) {
                        noteModelArrayList.remove(0);
                    } else {
                        break;
                    }
                }

                // Reached only for a finished note: its end y seeds the next note, and the cursor
                // moves 15 down.
                yPosition = noteY;
                path.computeBounds(rect, true);
                this.mCurrentPosition += 15;
            }
        }
    }

    /**
     * Draws an icon drawable at the given density as a PDF image, scaled so its height becomes
     * targetHeight. The resource must be a bitmap drawable, or the cast fails.
     */
    @Override
    public void drawMeasurementIcon(PDF pdfDoc, Page pdfPage, double x, double y, int mMessageTypeId, float targetHeight, Context context, int density) throws IOException {

        Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawableForDensity(mMessageTypeId, density)).getBitmap();
        // Example: a target height of 20 over an 80 pixel bitmap gives a ratio of 0.25, which is
        // passed to scaleBy.
        double ratio = targetHeight / bitmap.getHeight();
        // The bitmap goes through a PNG file because the pdfjet Image here is built from a stream.
        // The cache directory comes from the base class context, not the context argument, and
        // every call overwrites the same file, so calls must not overlap.
        File cacheFile = new File(this.context.getCacheDir(), "PDFImages.png");
        FileOutputStream fileOutStream = new FileOutputStream(cacheFile);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
        fileOutStream.flush();
        fileOutStream.close();

        if (cacheFile.exists()) {
            BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            FileInputStream fileInputStream = new FileInputStream(cacheFile);

            // Failures while building or drawing the image are dropped, so the icon is simply
            // absent; the finally block still closes the input stream.
            try {
                Image image = new Image(pdfDoc, fileInputStream, ImageType.PNG);
                image.setPosition(x, y);
                image.scaleBy(ratio);
                image.drawOn(pdfPage);
            } catch (Exception ignored) {
            } finally {
                fileInputStream.close();
            }
        }
    }
}
