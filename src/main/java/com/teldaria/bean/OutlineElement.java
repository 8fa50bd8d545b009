/*
 * One node of the account tree: a user shown by title at a tree level (0 the logged-in account,
 * 1 its sub-accounts, 2 theirs), whether it has a parent and children, whether it is expanded,
 * its user and parent ids, and the server's user record it came from (may be null).
 */
package com.teldaria.bean;

import com.teldaria.network.PathMap;

public class OutlineElement {

    private String title;
    private boolean hasParent;
    private boolean hasChild;
    private int level;
    private boolean expanded;
    private int userId;
    private int parentId;
    private PathMap pathMaps;

    public OutlineElement(String title, boolean hasParent, boolean hasChild, int level,
            boolean expanded, int userId, int parentId, PathMap pathMaps) {
        this.title = title;
        this.hasParent = hasParent;
        this.hasChild = hasChild;
        this.level = level;
        this.expanded = expanded;
        this.userId = userId;
        this.parentId = parentId;
        this.pathMaps = pathMaps;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasChild() {
        return hasChild;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getUserId() {
        return userId;
    }

    public int getParentId() {
        return parentId;
    }

    public PathMap getPathMaps() {
        return pathMaps;
    }
}
