package com.bosch.ptmt.thermal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.interfaces.BottomSheetDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.CameraDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.ExportDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.SelectedTodoListener;
import com.bosch.ptmt.thermal.ui.interfaces.TodoLinkBottomsheetListener;

import java.util.Collections;
import java.util.List;

public class DialogUtil {

    public static ProjectModel gridProject;
    public static NoteModel gridNote;
    /**
     * Text shown on the share row instead of the share label when a note sheet opens for a linked
     * note.
     */
    public static String linkedNoteName;
    /**
     * Image targeted by Image Model share and delete and checked for corruption before sharing is
     * offered. It is also the argument to onSharePdf for PDF exports that are not "SingleImage".
     */
    public static PictureModel gridImage;
    public static Boolean isPreviewEnabled = false;
    /**
     * Set to true when PDF export is chosen in showExport; nothing in this class resets it.
     */
    public static Boolean isPDFProcessEnabled = false;
    /**
     * Set true by the Project share action and false by single-image PDF export; it is written
     * here for other code to read.
     */
    public static Boolean isMultiExport = false;
    /**
     * When false, the Project Model sheet greys out and disables its share row.
     */
    public static Boolean isProjectShareEnable = true;
    /**
     * Read by showBottomSheetDialog only to pick the share row label, and reset to false right
     * after that sheet is shown.
     */
    public static boolean isNoteFragmentVisible;
    /**
     * Only consulted while isNoteFragmentVisible is true. True selects linkedNoteName and false
     * selects the link-to-image prompt.
     */
    public static boolean isNoteLinked;

    public static void showBottomSheetDialog(final Context mCtx, String title, final BottomSheetDialogListener bottomSheetDialogListener, final int position, String modelType) {
        final View viewDialog;
        BottomSheetDialog mBottomListDialog;

        LayoutInflater layoutInflater = LayoutInflater.from(mCtx);
        viewDialog = layoutInflater.inflate(R.layout.bottomsheet_dialog_overview, null);
        ImageView iconShare = viewDialog.findViewById(R.id.share_icon);
        TextView txtShare = viewDialog.findViewById(R.id.bottom_sheet_share);
        TextView txtTitle = viewDialog.findViewById(R.id.bottom_sheet_title);
        TextView txtRename = viewDialog.findViewById(R.id.bottom_sheet_rename);
        TextView txtDelete = viewDialog.findViewById(R.id.bottom_sheet_delete);

        if (modelType.equals("Todo Model")) {
            txtRename.setText(mCtx.getString(R.string.rename));
            iconShare.setImageResource(R.drawable.folder_icon);
        }

        if (modelType.equals("Note Model")) {
            txtRename.setText(mCtx.getString(R.string.rename));
            iconShare.setImageResource(R.drawable.folder_icon);
        }

        // For every kind other than Project and Image, sharing is disabled when the current
        // project has no pictures. For example, a Note sheet in an empty project shows a grey
        // share row that cannot be tapped. Thanks to short-circuiting, gridProject is only
        // dereferenced for those other kinds.
        if ((!modelType.equals("Project Model") && !modelType.equals("Image Model")) && gridProject.getPictures().isEmpty()) {
            txtShare.setEnabled(false);
            txtShare.setTextColor(Color.GRAY);
            iconShare.setColorFilter(Color.GRAY);
        }

        // The three checks here only ever disable the row; since each call inflates a new view, no
        // state carries over from a previous sheet.
        if ((modelType.equals("Project Model")) && !isProjectShareEnable) {
            txtShare.setEnabled(false);
            txtShare.setTextColor(Color.GRAY);
            iconShare.setColorFilter(Color.GRAY);
        }

        if ((modelType.equals("Image Model")) && DeviceUtils.isCorruptedImage(gridImage)) {
            txtShare.setEnabled(false);
            txtShare.setTextColor(Color.GRAY);
            iconShare.setColorFilter(Color.GRAY);
        }
        mBottomListDialog = new BottomSheetDialog(mCtx);
        txtTitle.setText(title);
        // The label changes here, but a tap still runs the share action for modelType. Example:
        // isNoteFragmentVisible true and isNoteLinked false shows the link prompt, yet a Note tap
        // calls onShareNote.
        if (isNoteFragmentVisible && isNoteLinked) {
            txtShare.setText(linkedNoteName);
        } else if (isNoteFragmentVisible && !isNoteLinked) {
            txtShare.setText(mCtx.getString(R.string.link_to_thermal_image));
        } else {
            txtShare.setText(mCtx.getString(R.string.share));
        }
        // A view that already has a parent cannot be added as dialog content, so it is detached
        // first.
        if (viewDialog.getParent() != null) {
            ((ViewGroup) viewDialog.getParent()).removeView(viewDialog);
        }
        mBottomListDialog.setContentView(viewDialog);
        mBottomListDialog.show();
        // Cleared after the label is chosen, so the next sheet shows the plain share label unless
        // the caller sets the flag again before that call.
        isNoteFragmentVisible = false;
        // Rename closes the sheet before reporting position, so the listener runs with this sheet
        // already gone.
        txtRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBottomListDialog.isShowing()) {
                    mBottomListDialog.dismiss();
                }
                bottomSheetDialogListener.onRename(position);
            }
        });

        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (modelType) {
                    case "Image Model":
                        bottomSheetDialogListener.onShareSingleImage(gridImage);
                        if (mBottomListDialog.isShowing()) {
                            mBottomListDialog.dismiss();
                        }
                        break;
                    case "Project Model":
                        // Set before the callback runs, so the listener already sees a multi-item
                        // export.
                        isMultiExport = true;
                        bottomSheetDialogListener.onShareProject(gridProject);
                        if (mBottomListDialog.isShowing()) {
                            mBottomListDialog.dismiss();
                        }
                        break;

                    case "Note Model":
                        bottomSheetDialogListener.onShareNote(gridNote);
                        if (mBottomListDialog.isShowing()) {
                            mBottomListDialog.dismiss();
                        }
                        break;
                    case "Todo Model":
                        bottomSheetDialogListener.onShareNote(gridNote);
                        if (mBottomListDialog.isShowing()) {
                            mBottomListDialog.dismiss();
                        }
                        break;
                }
            }
        });
        // Delete does not act at once: it stacks a confirmation sheet on top and leaves this sheet
        // open underneath until one of the confirmation rows is tapped.
        txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BottomSheetDialog mBottomDialogNotificationAction;
                LayoutInflater layoutInflater = LayoutInflater.from(mCtx);
                View view1 = layoutInflater.inflate(R.layout.dialog_bottom_notification_action_delete, null);
                LinearLayout dismissNotificationLayout = view1.findViewById(R.id.dismissImageLayout);
                TextView txtPermanentDelete = view1.findViewById(R.id.bottom_delete_option);
                // Default confirmation text, replaced below for each known kind; Project keeps
                // this same text.
                txtPermanentDelete.setText(mCtx.getString(R.string.delete_header));
                if (modelType.equals("Image Model")) {
                    txtPermanentDelete.setText(mCtx.getString(R.string.delete_image));
                } else if (modelType.equals("Note Model")) {
                    txtPermanentDelete.setText(mCtx.getString(R.string.delete_note_dialog));
                } else if (modelType.equals("Project Model")) {
                    txtPermanentDelete.setText(mCtx.getString(R.string.delete_header));
                } else if ((modelType.equals("Todo Model"))) {
                    txtPermanentDelete.setText(mCtx.getString(R.string.delete_todo_dialog));
                }
                mBottomDialogNotificationAction = new BottomSheetDialog(mCtx);
                mBottomDialogNotificationAction.setContentView(view1);
                mBottomDialogNotificationAction.show();
                txtPermanentDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (modelType) {
                            case "Image Model":
                                bottomSheetDialogListener.onDeleteImage(gridImage);
                                break;
                            case "Project Model":
                                bottomSheetDialogListener.onDeleteProject(position);
                                break;
                            case "Note Model":
                                bottomSheetDialogListener.onDeleteNote(gridNote);
                                break;
                            case "Todo Model":
                                bottomSheetDialogListener.onDeleteNote(gridNote);
                                break;
                        }
                        mBottomDialogNotificationAction.dismiss();
                        mBottomListDialog.dismiss();
                    }
                });
                // Cancelling the confirmation also closes the action sheet, so the user returns to
                // the screen rather than to the menu, and no callback runs.
                dismissNotificationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        mBottomDialogNotificationAction.dismiss();
                        mBottomListDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Shows retake and delete-photo choices; a null activity returns without showing anything.
     */
    public static void showRetakeDialog(final Activity mCtx, final CameraDialogListener cameraDialogListener) {

        if (mCtx == null) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(mCtx);
        View viewReload = layoutInflater.inflate(R.layout.option_picture_retake, null);
        TextView optionRetake = viewReload.findViewById(R.id.option_retake);
        TextView optionDeletePic = viewReload.findViewById(R.id.option_delete_pic);
        final BottomSheetDialog mBottomDialogNotificationAction = new BottomSheetDialog(mCtx, R.style.SheetDialog);
        mBottomDialogNotificationAction.setContentView(viewReload);
        mBottomDialogNotificationAction.show();
        // Retake opens the camera/gallery sheet first and then closes this one, so the new sheet
        // is already showing when this one goes.
        optionRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraDialog(mCtx, cameraDialogListener);
                if ((mBottomDialogNotificationAction).isShowing()) {
                    mBottomDialogNotificationAction.dismiss();
                }
            }
        });
        // Delete opens a confirmation sheet and closes the retake sheet, so only the confirmation
        // remains. Cancelling the confirmation does not bring the retake choices back.
        optionDeletePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BottomSheetDialog finalMBottomDialogNotificationAction;
                LayoutInflater layoutInflater = LayoutInflater.from(mCtx);
                View view1 = layoutInflater.inflate(R.layout.dialog_bottom_notification_action_delete, null);
                LinearLayout dismissNotificationLayout = view1.findViewById(R.id.dismissImageLayout);
                TextView txtPermanentDelete = view1.findViewById(R.id.bottom_delete_option);
                txtPermanentDelete.setText(mCtx.getResources().getString(R.string.delete_image));
                finalMBottomDialogNotificationAction = new BottomSheetDialog(mCtx);
                finalMBottomDialogNotificationAction.setContentView(view1);
                finalMBottomDialogNotificationAction.show();

                // Cancel closes only the confirmation; no listener method is called.
                dismissNotificationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        if (finalMBottomDialogNotificationAction.isShowing()) {
                            finalMBottomDialogNotificationAction.dismiss();
                        }
                    }
                });
                // Confirming calls onDeletePic and then dismisses the
                // confirmation sheet.
                txtPermanentDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cameraDialogListener.onDeletePic();
                        if (finalMBottomDialogNotificationAction.isShowing()) {
                            finalMBottomDialogNotificationAction.dismiss();
                        }
                    }
                });
                if (mBottomDialogNotificationAction.isShowing()) {
                    mBottomDialogNotificationAction.dismiss();
                }
            }
        });
    }

    /**
     * Offers a new photo, a pick from the library, or cancel; a null context returns without
     * showing. Each choice calls its listener method before the sheet closes, and cancel calls
     * nothing.
     */
    public static void showCameraDialog(Context context, final CameraDialogListener cameraDialogListener) {
        if (context == null) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view1 = layoutInflater.inflate(R.layout.dialog_bottom_option_note_picture, null);
        TextView optionNewPhoto = view1.findViewById(R.id.option_new_photo);
        TextView optionSelectLibrary = view1.findViewById(R.id.option_select_lib);
        LinearLayout optionCancel = view1.findViewById(R.id.option_cancel);
        final BottomSheetDialog mBottomDialogNotificationAction = new BottomSheetDialog(context, R.style.SheetDialog);
        mBottomDialogNotificationAction.setContentView(view1);
        mBottomDialogNotificationAction.show();
        optionNewPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cameraDialogListener.onCameraCapture();
                if (mBottomDialogNotificationAction.isShowing()) {
                    mBottomDialogNotificationAction.dismiss();
                }
            }
        });
        optionSelectLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraDialogListener.onGalleryClick();
                if (mBottomDialogNotificationAction.isShowing()) {
                    mBottomDialogNotificationAction.dismiss();
                }
            }
        });
        optionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBottomDialogNotificationAction.isShowing()) {
                    mBottomDialogNotificationAction.dismiss();
                }
            }
        });
    }


    /**
     * Lets the user choose PDF or JPEG export. exportType matters only for PDF: "SingleImage"
     * selects onShareSinglePDF, and any other value, including null, selects onSharePdf with
     * gridImage.
     */
    public static void showExport(final Context context, final ExportDialogListener exportDialogListener, final String exportType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View viewDialog = layoutInflater.inflate(R.layout.export_chooser_option, null);
        TextView optionExportPdf = viewDialog.findViewById(R.id.export_pdf_option);
        TextView optionExportJpeg = viewDialog.findViewById(R.id.export_jpg_option);
        Button cancelOption = viewDialog.findViewById(R.id.option_cancel);
        final BottomSheetDialog mBottomDialogNotificationAction = new BottomSheetDialog(context, R.style.SheetDialog);
        mBottomDialogNotificationAction.setContentView(viewDialog);
        mBottomDialogNotificationAction.show();
        optionExportPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set for both PDF branches before the callback runs; the JPEG option leaves it
                // unchanged.
                isPDFProcessEnabled = true;
                if ("SingleImage".equals(exportType)) {
                    // Cleared so that a true value left by an earlier project share does not carry
                    // into a single-image export.
                    isMultiExport = false;
                    exportDialogListener.onShareSinglePDF();
                    if (mBottomDialogNotificationAction.isShowing()) {
                        mBottomDialogNotificationAction.dismiss();
                    }
                } else {
                    exportDialogListener.onSharePdf(gridImage);
                    if (mBottomDialogNotificationAction.isShowing()) {
                        mBottomDialogNotificationAction.dismiss();
                    }
                }
            }
        });

        optionExportJpeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportDialogListener.onJPEGExport();
                if (mBottomDialogNotificationAction.isShowing()) {
                    mBottomDialogNotificationAction.dismiss();
                }
            }
        });
        cancelOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBottomDialogNotificationAction.isShowing()) {
                    mBottomDialogNotificationAction.dismiss();
                }
            }
        });
    }

    public static void showTodoLinkBottomDrawer(NoteModel selectedTodo, Context context, final TodoLinkBottomsheetListener todoLinkBottomsheetListener) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View viewDialog = layoutInflater.inflate(R.layout.link_todo_bottomsheet, null);
        Button linkTodo = viewDialog.findViewById(R.id.btnEditLinkNote);
        TextView title = viewDialog.findViewById(R.id.textTitle);
        TextView firstText = viewDialog.findViewById(R.id.firstTextView);
        TextView secondText = viewDialog.findViewById(R.id.secondTextView);
        CheckBox firstCheck = viewDialog.findViewById(R.id.firstCheckBox);
        CheckBox secondCheck = viewDialog.findViewById(R.id.secondCheckBox);
        TextView firstTextLine = viewDialog.findViewById(R.id.firstTextLine);
        TextView secondTextLine = viewDialog.findViewById(R.id.secondTextLine);
        todoDisplay(selectedTodo, firstText, secondText, firstTextLine, secondTextLine, firstCheck, secondCheck);
        title.setText(selectedTodo.getName());
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(viewDialog);
        dialog.show();

        // Linking marks the note as no longer newly created and reports it, but does not close the
        // sheet.
        linkTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTodo.newlyCreated = false;
                todoLinkBottomsheetListener.linkTodoListener(selectedTodo);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                todoLinkBottomsheetListener.todoLinkDismiss(selectedTodo);
            }
        });
    }

    /**
     * Reveals one preview row by making its text, checkbox and divider line visible together. It
     * never hides anything, so rows that are not filled keep the visibility the layout gives them.
     */
    private static void setVisibility(TextView text, CheckBox checkBox, TextView line) {
        text.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
        checkBox.setVisibility(View.VISIBLE);
    }

    public static void displaySelectedNoteBottomDrawer(NoteModel todo, Context context, final SelectedTodoListener selectedTodoListener) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View viewDialog = layoutInflater.inflate(R.layout.selected_todo_bottomsheet, null);
        Button linkTodo = viewDialog.findViewById(R.id.btnEditLinkNote);
        TextView firstText = viewDialog.findViewById(R.id.firstTextView);
        TextView secondText = viewDialog.findViewById(R.id.secondTextView);
        CheckBox firstCheck = viewDialog.findViewById(R.id.firstCheckBox);
        CheckBox secondCheck = viewDialog.findViewById(R.id.secondCheckBox);
        TextView firstTextLine = viewDialog.findViewById(R.id.firstTextLine);
        TextView secondTextLine = viewDialog.findViewById(R.id.secondTextLine);
        TextView titleTodo = viewDialog.findViewById(R.id.textTitle);
        todoDisplay(todo, firstText, secondText, firstTextLine, secondTextLine, firstCheck, secondCheck);
        titleTodo.setText(todo.getName());
        ConstraintLayout renameConstraint = viewDialog.findViewById(R.id.renameConstraint);
        ConstraintLayout deleteConstraint = viewDialog.findViewById(R.id.deleteConstraint);
        final BottomSheetDialog mBottomListDialog = new BottomSheetDialog(context);
        mBottomListDialog.setContentView(viewDialog);
        mBottomListDialog.show();

        // Each action reports its tag first and then dismisses the sheet; the dismiss listener
        // below then reports "dismiss" as well.
        linkTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTodoListener.todoOnClickListener(todo, "edit");
                mBottomListDialog.dismiss();
            }
        });
        renameConstraint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTodoListener.todoOnClickListener(todo, "rename");
                mBottomListDialog.dismiss();
            }
        });
        deleteConstraint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTodoListener.todoOnClickListener(todo, "delete");
                mBottomListDialog.dismiss();
            }
        });
        // Every dismissal reports "dismiss", including those caused by the action buttons. One tap
        // on rename therefore gives two calls: "rename", then "dismiss".
        mBottomListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectedTodoListener.todoOnClickListener(todo, "dismiss");
            }
        });

    }

    /**
     * Shows the first two todos, open ones first, each in reverse order; done todos get a checked box.
     */
    private static void todoDisplay(NoteModel todo, TextView firstText, TextView secondText, TextView firstTextLine, TextView secondTextLine, CheckBox firstCheck, CheckBox secondCheck) {
        List<NoteTodoModel> todoList = todo.getAllOpenTodos();
        Collections.reverse(todoList);
        List<NoteTodoModel> todoListDone = todo.getAllDoneTodos();
        Collections.reverse(todoListDone);
        todoList.addAll(todoListDone);
        // Every entry is visited, but only indexes 0 and 1 have a row, so entries from index 2 on
        // are ignored. An empty list leaves both rows as the layout has them.
        for (int i = 0; i < todoList.size(); i++) {
            switch (i) {
                case 0:
                    if (todoList.size() >= 1) {
                        setVisibility(firstText, firstCheck, firstTextLine);
                        // Done state comes from membership in the done list through equals-based
                        // contains. Boxes are only ever set to checked here, never cleared.
                        if (todoListDone.contains(todoList.get(i))) {
                            firstCheck.setChecked(true);
                        }
                        firstText.setText(todoList.get(i).getText());
                        break;
                    }
                case 1:
                    // Example: open [A] and done [C, D] give [A, D, C]. The first row shows A
                    // unchecked and the second row shows D checked.
                    if (todoList.size() >= 2) {
                        setVisibility(secondText, secondCheck, secondTextLine);
                        secondText.setText(todoList.get(i).getText());
                        if (todoListDone.contains(todoList.get(i))) {
                            secondCheck.setChecked(true);

                        }
                        break;
                    }
            }
        }
    }
}
