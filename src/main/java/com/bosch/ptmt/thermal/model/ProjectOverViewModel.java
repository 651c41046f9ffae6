/*
 * Plain mutable holder for one entry of a project overview: an item name, an int image id and an
 * item count. The constructor stores all three as given, and each value has a getter and a setter
 * with no checks.
 */
package com.bosch.ptmt.thermal.model;

public class ProjectOverViewModel {
    private String projectItemName;
    private int imgId;
    private int projectItemCount;

    public ProjectOverViewModel(String projectItemName, int imgId, int projectItemCount) {
        this.projectItemName = projectItemName;
        this.imgId = imgId;
        this.projectItemCount = projectItemCount;
    }

    public String getProjectItemName() {
        return projectItemName;
    }

    public void setProjectItemName(String projectItemName) {
        this.projectItemName = projectItemName;
    }

    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    public int getProjectItemCount() {
        return projectItemCount;
    }

    public void setProjectItemCount(int projectItemCount) {
        this.projectItemCount = projectItemCount;
    }
}
