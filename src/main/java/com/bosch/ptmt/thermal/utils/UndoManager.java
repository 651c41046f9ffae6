package com.bosch.ptmt.thermal.utils;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo Manager
 */
public class UndoManager {

    private boolean isRedoing;
    private boolean isUndoing;
    UndoGroup lastGroup;

    /**
     * Each field points at the innermost open group, whose parent chain leads back to the root
     * stack.
     */
    private UndoGroup undoGroup = new UndoGroup("undo");
    private UndoGroup redoGroup = new UndoGroup("redo");
    /**
     * Starts at 1 so registration is on. Disable and enable nest, and any value of 0 or below
     * blocks registration.
     */
    private int undoEnabledCounter = 1;

    private final List<UndoManagerWillCloseUndoGroupNotification> willCloseUndoGroupNotification =
            new ArrayList<UndoManagerWillCloseUndoGroupNotification>();
    private final List<UndoManagerDidCloseUndoGroupNotification> didCloseUndoGroupNotification =
            new ArrayList<UndoManagerDidCloseUndoGroupNotification>();
    private final List<UndoManagerUndoStackChangedNotification> undoStackChangedNotification =
            new ArrayList<UndoManagerUndoStackChangedNotification>();

    /**
     * Begin an undo grouping, so that multiple actions can be registered in a single undo group. Use this when a single user interaction causes multiple IUndoEntry objects
     * to be registered. Nested undo groups are supported; every call needs a matching call to endUndoGrouping().
     */
    public void beginUndoGrouping() {
        // Both stacks open a group together to stay at the same depth. An unmatched begin leaves
        // entries in the inner group, where canUndo and canRedo do not see older entries.
        undoGroup = undoGroup.beginGrouping();
        redoGroup = redoGroup.beginGrouping();
    }

    /**
     * Check if a redo operation is possible.
     *
     * @return True if possible.
     */
    public boolean canRedo() {
        // Counts only the current group, so inside an open group this can be 0 while older entries
        // exist.
        synchronized (this) {
            return redoGroup.size() > 0;
        }
    }

    /**
     * Check if an undo operation is possible.
     *
     * @return True if possible.
     */
    public boolean canUndo() {
        synchronized (this) {
            return undoGroup.size() > 0;
        }
    }

    /**
     * Disable undo registration. This call nests - if you disable ten times you need to enable ten times until registration is enabled again.
     */
    public void disableUndoRegistration() {
        synchronized (this) {
            undoEnabledCounter--;
        }
    }

    /**
     * Enable undo registration.
     */
    public void enableUndoRegistration() {
        synchronized (this) {
            undoEnabledCounter++;
        }
    }

    /**
     * Give this method a call for every call to beginUndoGrouping() you made. Notifies the will-close listeners if the group has entries, closes the group and then
     * notifies the did-close listeners.
     */
    public void endUndoGrouping() {
        // Will-close listeners fire only for a non-empty group, while did-change listeners always
        // fire.
        if (undoGroup.size() > 0) {
            for (UndoManagerWillCloseUndoGroupNotification managerWillCloseUndoGroupNotification : willCloseUndoGroupNotification) {
                managerWillCloseUndoGroupNotification.undoManagerWillCloseUndoGroupNotification();
            }
        }
        // Empty nested groups are discarded. At the root, endGrouping returns the root itself, so
        // an extra end call changes nothing.
        undoGroup = undoGroup.endGrouping();
        redoGroup = redoGroup.endGrouping();
        onDidChangeUndoStack();
    }

    /**
     * Get if undo registration is enabled.
     *
     * @return True if undo registration is enabled.
     */
    public boolean isUndoRegistrationEnabled() {
        synchronized (this) {
            return undoEnabledCounter > 0;
        }
    }

    public void prepareWithInvocationTarget(IUndoEntry iUndoEntry) {
        registerUndoWithTarget(iUndoEntry);
    }

    /**
     * Execute the next redo operation. Nothing happens if no redo operation is registered.
     */
    public void redo() {
        synchronized (this) {
            // While redoing, registrations go to the undo stack without clearing redo history.
            // Wrapping them in one group lets a single undo reverse the whole redo.
            isRedoing = true;
            undoGroup = undoGroup.beginGrouping();
            // Pops the newest entry. If it is a group, all its entries run newest first.
            redoGroup.executeLast();
            undoGroup = undoGroup.endGrouping();
            isRedoing = false;
            onUndoStackChanged();
        }
    }

    /**
     * Register class which implements {@link UndoManagerDidCloseUndoGroupNotification} interface method to receive message when undo grouping finished.
     *
     * @param mListener class in which listener methods are implemented
     */
    public void registerDidCloseUndoGroupNotification(UndoManagerDidCloseUndoGroupNotification mListener) {
        if (!didCloseUndoGroupNotification.contains(mListener)) {
            didCloseUndoGroupNotification.add(mListener);
        }
    }

    /**
     * Register class which implements {@link UndoManagerUndoStackChangedNotification} interface method to receive message when undo manager stack changed.
     *
     * @param mListener class in which listener methods are implemented
     */
    public void registerUndoStackChangedNotification(UndoManagerUndoStackChangedNotification mListener) {
        if (!undoStackChangedNotification.contains(mListener)) {
            undoStackChangedNotification.add(mListener);
        }
    }

    /**
     * Register an undo operation for a given object class.
     *
     * @param iUndoEntry Object which is used to register undo operation.
     */
    public void registerUndoWithTarget(IUndoEntry iUndoEntry) {
        synchronized (this) {
            // With registration disabled the entry is dropped without notice.
            if (isUndoRegistrationEnabled()) {
                // During an undo, entries registered by the undone action become the redo entry.
                if (!isUndoing) {
                    if (!isRedoing) {
                        // A fresh action, as opposed to a redo, discards redo history.
                        redoGroup.clear();
                    }
                    undoGroup.add(iUndoEntry);
                    // Did-change fires here only at top level; nested entries notify when their
                    // group closes.
                    if (undoGroup.parent == null) {
                        onDidChangeUndoStack();
                    }
                    onUndoStackChanged();
                } else {
                    redoGroup.add(iUndoEntry);
                }
            }
        }
    }

    /**
     * Register class which implements {@link UndoManagerWillCloseUndoGroupNotification} interface method to receive message when undo grouping will end.
     *
     * @param mListener class in which listener methods are implemented
     */
    public void registerWillCloseUndoGroupNotification(UndoManagerWillCloseUndoGroupNotification mListener) {
        if (!willCloseUndoGroupNotification.contains(mListener)) {
            willCloseUndoGroupNotification.add(mListener);
        }
    }

    /**
     * Clear all registered undo operations.
     */
    public void removeAllActions() {
        synchronized (this) {
            undoGroup.clear();
            redoGroup.clear();
        }
    }

    public void removeDidCloseUndoGroupNotification(UndoManagerDidCloseUndoGroupNotification mListener) {
        didCloseUndoGroupNotification.remove(mListener);
    }

    public void removeUndoStackChangedNotification(UndoManagerUndoStackChangedNotification mListener) {
        undoStackChangedNotification.remove(mListener);
    }

    public void removeWillCloseUndoGroupNotification(UndoManagerWillCloseUndoGroupNotification mListener) {
        willCloseUndoGroupNotification.remove(mListener);
    }

    /**
     * Set the name of the current undo group.
     *
     * @param actionName Name.
     */
    public void setActionName(String actionName) {
        if (undoGroup != null) {
            undoGroup.setActionName(actionName);
        }
    }

    /**
     * Execute the next undo operation. Nothing happens if no undo operation is registered.
     */
    public void undo() {
        synchronized (this) {
            isUndoing = true;
            // This mirrors redo(): the undone action's registrations are collected into one redo
            // group.
            redoGroup = redoGroup.beginGrouping();
            undoGroup.executeLast();
            redoGroup = redoGroup.endGrouping();
            isUndoing = false;
            onUndoStackChanged();
        }
    }

    /**
     * The Interface IUndoEntry.
     */
    public interface IUndoEntry {

        /**
         * Execute the undo operation.
         */
        void execute();

        /**
         * Get the name of the operation.
         *
         * @return The name as string.
         */
        String getActionName();
    }

    /**
     * A group is itself an entry, so a closed nested group sits in its parent as one entry and
     * undoes as a unit.
     */
    public class UndoGroup extends ArrayList<IUndoEntry> implements IUndoEntry {

        private static final long serialVersionUID = 1L;

        private String actionName;
        private UndoGroup parent;

        UndoGroup(String actionName) {
            this.actionName = actionName;
        }

        UndoGroup beginGrouping() {
            UndoGroup group = new UndoGroup(actionName);
            group.parent = this;
            return group;
        }

        @Override
        public void clear() {
            // Clearing a nested group also clears and detaches every enclosing group. The current
            // field then holds a root, and later endGrouping calls return it unchanged.
            if (parent != null) {
                parent.clear();
                parent = null;
            }
            super.clear();
        }

        UndoGroup endGrouping() {
            if (parent == null) {
                return this;
            }
            if (this.size() > 0) {
                parent.add(this);
            }
            return parent;
        }

        @Override
        public void execute() {
            // Runs entries newest first until the group is empty.
            while (this.size() > 0) {
                executeLast();
            }
        }

        void executeLast() {
            if (this.size() > 0) {
                // Removing the entry before it runs means it is gone even if execute throws, and
                // it cannot run twice.
                this.remove(this.size() - 1).execute();
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }

        void setActionName(String actionName) {
            this.actionName = actionName;
        }
    }

    /**
     * {@link UndoManagerWillCloseUndoGroupNotification} Implementation of this interface notifies when undo-ing group will end.
     */
    public interface UndoManagerWillCloseUndoGroupNotification {
        void undoManagerWillCloseUndoGroupNotification();
    }

    /**
     * {@link UndoManagerDidCloseUndoGroupNotification} Implementation of this interface notifies when undo-ing group is completed.
     */
    public interface UndoManagerDidCloseUndoGroupNotification {
        void didChangeUndoStack();
    }

    /**
     * {@link UndoManagerUndoStackChangedNotification} Implementation of this interface notifies when undo-ing group changed.
     */
    public interface UndoManagerUndoStackChangedNotification {
        void undoStackChangedNotification();
    }

    private void onDidChangeUndoStack() {
        for (UndoManagerDidCloseUndoGroupNotification didCloseUndo : didCloseUndoGroupNotification) {
            didCloseUndo.didChangeUndoStack();
        }

    }

    private void onUndoStackChanged() {
        for (UndoManagerUndoStackChangedNotification undoStackChanged : undoStackChangedNotification) {
            undoStackChanged.undoStackChangedNotification();
        }

    }

    /**
     * Undo measurement value.
     *
     * @param distanceMeasurement DistanceMeasurement class object
     */
    public void undoMeasurementValue(DistanceMeasurement distanceMeasurement, DistanceMeasurement d, double value,
                                     double newValue, String type) {
        // d is used when the first measurement is null.
        if (distanceMeasurement == null) {
            distanceMeasurement = d;
        }
        IMeasurementManager mMeasurementManager =
                ThermalApp.getMeasurementManager(ThermalApp.getActivity());
        if (mMeasurementManager != null && distanceMeasurement != null) {
            // A value of 0 only deletes the reference. Otherwise the reference is added, after
            // deleting the old one when newValue is non-zero.
            if (value != 0) {
                if (newValue != 0) {
                    mMeasurementManager.
                            deleteObjectReference(ThermalApp.getSelectedprojID(), type, true);
                }
                mMeasurementManager.addObjectReference(ThermalApp.getSelectedprojID(), type, distanceMeasurement);
            } else {
                mMeasurementManager.
                        deleteObjectReference(ThermalApp.getSelectedprojID(), type, true);
            }
        }
    }
}
