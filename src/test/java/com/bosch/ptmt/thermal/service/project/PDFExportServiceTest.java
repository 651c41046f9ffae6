/*
 * Runs project exports through the PDF service under Robolectric and reads the files back with
 * PDFBox to check page counts and text. exportProject builds a fresh activity and registers it
 * with the application. It then creates a project named Site A holding a thermal picture backed by
 * a synthetic JPEG, a note and a to-do. It selects that project, sets the multi-export flag, calls
 * onHandleIntent directly and returns files/Site_A.pdf. Optional arguments attach a to-do list to
 * the image or append elements to the note, so each test can shape the pagination it probes.
 * pageText extracts one page, and the number of pieces from String.split counts how often a phrase
 * occurs.
 */
package com.bosch.ptmt.thermal.service.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.pdf.impl.NotesAndTodosExportFactory;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** A project's PDF with a thermal image, a note and a to-do, read back page by page. */
@RunWith(RobolectricTestRunner.class)
public class PDFExportServiceTest {

    @Test
    public void projectPdfHasThermalImageNoteAndTodoPages() throws Exception {
        // Without a contents page, the image, the note and the to-do are expected to take one page
        // each, in that order.
        try (PDDocument pdf = PDDocument.load(exportProject(false))) {
            assertEquals(3, pdf.getNumberOfPages());
            assertTrue(pageText(pdf, 1).contains("IMG_0001"));
            assertTrue(pageText(pdf, 2).contains("Moisture under the window"));
            assertTrue(pageText(pdf, 3).contains("Seal the window frame"));
        }
    }

    /** A note with a second text writes each text once. */
    @Test
    public void noteTextsAreEachWrittenOnce() throws Exception {
        // Splitting on a phrase that occurs once gives two pieces and twice gives three, and more
        // text follows the phrase so the last piece is never empty and dropped; the full text is
        // the failure message.
        try (PDDocument pdf = PDDocument.load(exportProject(false, 0, new NoteElementModel("Crack in the plaster", null, null, null, null)))) {
            String text = new PDFTextStripper().getText(pdf);
            assertEquals(text, 2, text.split("Moisture under the window").length);
            assertTrue(text.contains("Crack in the plaster"));
        }
    }

    /** A note text that runs onto the next page is followed there by the note's later texts. */
    @Test
    public void noteTextsAfterAnOverflowingTextAreWritten() throws Exception {
        StringBuilder lines = new StringBuilder("Line 1");
        for (int i = 2; i <= 40; i++) {
            lines.append("\nLine ").append(i);
        }
        try (PDDocument pdf = PDDocument.load(exportProject(false, 0, new NoteElementModel(lines.toString(), null, null, null, null),
                new NoteElementModel("Crack in the plaster", null, null, null, null)))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("Line 40") && text.contains("Crack in the plaster"));
        }
    }

    /** A long note text followed by a photo is written once, the photo moving on as needed. */
    @Test(timeout = 120000)
    public void longNoteTextBeforeAPhotoIsWrittenOnce() throws Exception {
        StringBuilder lines = new StringBuilder("Line 1");
        for (int i = 2; i <= 14; i++) {
            lines.append("\nLine ").append(i);
        }
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // The photo is a real JPEG written into the same cache folder that the photo element is
        // given.
        thermalJpeg(new File(folder, "photo.jpg"));
        try (PDDocument pdf = PDDocument.load(exportProject(false, 0, new NoteElementModel(lines.toString(), null, null, null, null),
                new NoteElementModel("", "photo", null, null, folder)))) {
            String text = new PDFTextStripper().getText(pdf);
            assertEquals(text, 2, text.split("Moisture under the window").length);
            assertEquals(text, 2, text.split("Line 14").length);
        }
    }

    /** A note text after a photo that fills the page is written on the next page. */
    @Test
    public void noteTextAfterAPhotoFillingThePageIsWritten() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        thermalJpeg(new File(folder, "photo.jpg"));
        // Five short lines come before the photo, and the text element after the photo must still
        // appear once the photo has used up the page.
        try (PDDocument pdf = PDDocument.load(exportProject(false, 0, new NoteElementModel("Line 1\nLine 2\nLine 3\nLine 4\nLine 5", null, null, null, null),
                new NoteElementModel("", "photo", null, null, folder), new NoteElementModel("Crack in the plaster", null, null, null, null)))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Crack in the plaster"));
        }
    }

    /** Notes and to-dos drawn in one go start the to-dos on their own titled page. */
    @Test
    public void todosAfterNotesStartOnTheirOwnTitledPage() throws Exception {
        // Calls the notes and to-dos factory directly with a pdfjet PDF and the DroidSans font
        // from the app's assets, without going through the service.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoteModel note = new NoteModel("Wall", null, NoteType.Text, null, activity.getCacheDir(), null, "0");
        note.getNoteElements().get(0).setElementText("Moisture under the window");
        NoteModel todo = new NoteModel("Repairs", null, NoteType.Todos, null, null, null, "0");
        todo.addTodoWithoutUndo(new NoteTodoModel("Seal the window frame"));
        File file = new File(activity.getCacheDir(), "notes.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            PDF pdf = new PDF(out);
            Font font = new Font(pdf, activity.getAssets().open("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
            new NotesAndTodosExportFactory(activity).addNotesAndTodosPages(pdf, Arrays.asList(note), Arrays.asList(todo),
                    activity, false, font, "Site A", 1);
            // Closing the pdfjet document writes its ending before the file stream closes, and
            // PDFBox loads the file only after that.
            pdf.close();
        }
        try (PDDocument pdf = PDDocument.load(file)) {
            // Page 2 must hold both the To-dos title and the to-do item.
            String todoPage = pageText(pdf, 2);
            assertTrue(todoPage, todoPage.contains("To-dos") && todoPage.contains("Seal the window frame"));
        }
    }

    /** A project-level export puts a contents page first, listing each section with its page. */
    @Test
    public void projectLevelPdfStartsWithFilledContentsPage() throws Exception {
        // With the project-level flag a contents page comes first, so the three content pages
        // shift to 2–4, and the contents list numbers the sections 1 to 3 with the image as 1.1.
        try (PDDocument pdf = PDDocument.load(exportProject(true))) {
            assertEquals(4, pdf.getNumberOfPages());
            String contents = pageText(pdf, 1);
            assertTrue(contents, contents.contains("Table of contents"));
            assertTrue(contents, contents.contains("1. Thermal image"));
            assertTrue(contents, contents.contains("1.1 IMG_0001"));
            assertTrue(contents, contents.contains("2. Notes"));
            assertTrue(contents, contents.contains("3. To-dos"));
            assertTrue(pageText(pdf, 2).contains("IMG_0001"));
            assertTrue(pageText(pdf, 4).contains("Seal the window frame"));
        }
    }

    /** A to-do on the image with more open items than one pass holds is written to its end. */
    @Test(timeout = 120000)
    public void longTodoListOnImageIsWrittenToItsEnd() throws Exception {
        // One to-do on the image holds 110 open items, and the last one, Item 110, must be in the
        // text, so the list continues past however many items one pass writes.
        try (PDDocument pdf = PDDocument.load(exportProject(false, 110))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Item 110"));
        }
    }

    /** A second export handled by the same service instance writes its own file. */
    @Test
    public void secondExportOnTheSameServiceWritesItsOwnPdf() throws Exception {
        // One service instance handles two intents in turn, and only the second file, Site_B.pdf,
        // is checked, so anything left over from the first export must not keep it from being
        // written.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((ThermalApp) activity.getApplication()).setActivity(activity);
        PDFExportService service = Robolectric.buildService(PDFExportService.class).create().get();
        for (String name : Arrays.asList("Site A", "Site B")) {
            ProjectModel project = ThermalApp.getProjectManager(activity).createProjectWithName(name);
            NoteModel todo = new NoteModel("Repairs", null, NoteType.Todos, null, null, null, "0");
            todo.addTodoWithoutUndo(new NoteTodoModel("Seal the window frame"));
            project.addTodo(todo);
            ThermalApp.saveSelectedProjID(project.getIdentifier());
            DialogUtil.isMultiExport = true;
            // These intents carry only the to-do check and a to-do list, so the to-do is expected
            // on the first page.
            service.onHandleIntent(new Intent(activity, PDFExportService.class)
                    .putExtra("ProjectID", project.getIdentifier())
                    .putStringArrayListExtra("SortedPlans", new ArrayList<String>())
                    .putStringArrayListExtra("SortedPictures", new ArrayList<String>())
                    .putStringArrayListExtra("SortedThermalImages", new ArrayList<String>())
                    .putStringArrayListExtra("sortedNotes", new ArrayList<String>())
                    .putStringArrayListExtra("sortedTodos", new ArrayList<>(Arrays.asList(todo.getIdentifier())))
                    .putExtra("todocheck", true));
        }
        try (PDDocument pdf = PDDocument.load(new File(activity.getFilesDir(), "Site_B.pdf"))) {
            assertTrue(pageText(pdf, 1).contains("Seal the window frame"));
        }
    }

    /**
     * Plain export with no to-dos on the image and no extra note elements.
     */
    private static File exportProject(boolean projectLevel) throws Exception {
        return exportProject(projectLevel, 0);
    }

    private static File exportProject(boolean projectLevel, int imageTodos, NoteElementModel... moreNoteElements) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((ThermalApp) activity.getApplication()).setActivity(activity);
        // The file returned below, Site_A.pdf, is named after this project, with the space turned
        // into an underscore, as Site B gives Site_B.pdf.
        ProjectModel project = ThermalApp.getProjectManager(activity).createProjectWithName("Site A");

        PictureModel image = PictureModel.newInstance("IMG_0001", new Date(), true);
        image.setDeviceName("GTC_400C");
        image.setPathToPicture(thermalJpeg(new File(activity.getCacheDir(), "IMG_0001.JPG")).getPath());
        // When imageTodos is above 0 the image gets a to-do note holding Item 1 to Item n; when it
        // is 0 nothing is attached.
        if (imageTodos > 0) {
            NoteModel checks = new NoteModel("Checks", null, NoteType.Todos, null, null, null, "0");
            for (int i = 1; i <= imageTodos; i++) {
                checks.addTodoWithoutUndo(new NoteTodoModel("Item " + i));
            }
            image.addNote(checks);
        }
        project.addPictureModel(image);
        NoteModel note = new NoteModel("Wall", null, NoteType.Text, null, activity.getCacheDir(), null, "0");
        note.getNoteElements().get(0).setElementText("Moisture under the window");
        // Extra elements go after the note's first element, the one holding Moisture under the
        // window.
        note.getNoteElements().addAll(Arrays.asList(moreNoteElements));
        project.addNote(note);
        NoteModel todo = new NoteModel("Repairs", null, NoteType.Todos, null, null, null, "0");
        todo.addTodoWithoutUndo(new NoteTodoModel("Seal the window frame"));
        project.addTodo(todo);
        ThermalApp.saveSelectedProjID(project.getIdentifier());
        // The selected project and the multi-export flag are static values, set before the service
        // runs.
        DialogUtil.isMultiExport = true;

        // Each sorted list holds the identifiers to export in order; plans and plain pictures stay
        // empty, and the two check flags turn on the notes and to-dos sections.
        Intent intent = new Intent(activity, PDFExportService.class)
                .putExtra("ProjectID", project.getIdentifier())
                .putStringArrayListExtra("SortedPlans", new ArrayList<String>())
                .putStringArrayListExtra("SortedPictures", new ArrayList<String>())
                .putStringArrayListExtra("SortedThermalImages", new ArrayList<>(Arrays.asList(image.getIdentifier())))
                .putStringArrayListExtra("sortedNotes", new ArrayList<>(Arrays.asList(note.getIdentifier())))
                .putStringArrayListExtra("sortedTodos", new ArrayList<>(Arrays.asList(todo.getIdentifier())))
                .putExtra("notescheck", true).putExtra("todocheck", true)
                .putExtra("isProjectLevelExport", projectLevel);
        // onHandleIntent runs on the calling thread, so the PDF is complete when this line
        // returns.
        Robolectric.buildService(PDFExportService.class, intent).create().get().onHandleIntent(intent);
        return new File(activity.getFilesDir(), "Site_A.pdf");
    }

    private static String pageText(PDDocument pdf, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        // Setting the start and end to the same 1-based page number limits the extracted text to
        // that one page.
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(pdf);
    }

    /** A JPEG whose first segment after the JFIF header holds the camera's metadata block. */
    private static File thermalJpeg(File file) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A solid red 160 x 120 frame, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = jpeg.toByteArray();
        // The block stays zero-filled except for the three bytes set below.
        byte[] metadata = new byte[60000];
        // picture-in-picture size 320 x 240 (little-endian), after the header and the 160 x 120 frame
        metadata[38446] = 0x40;
        metadata[38447] = 0x01;
        metadata[38448] = (byte) 0xF0;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, 20); // SOI and the JFIF segment
            // APP1 marker, then the big-endian segment length, which counts its own two bytes:
            // 60000 + 2 = 60002 gives 0xEA then 0x62, the cast keeping only the low byte, so the
            // metadata must stay at most 65533 bytes.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((metadata.length + 2) >> 8), (byte) (metadata.length + 2)});
            out.write(metadata);
            // The rest of the encoded stream, from offset 20 on, follows the inserted segment
            // unchanged.
            out.write(data, 20, data.length - 20);
        }
        return file;
    }
}
