/*
 * Serializable value object for one file entry: a hash, a display name, a size string, an icon
 * resource id that encodes its state, optional comUrl and comCookie values, and an index. Entries
 * nest through the childs list, which is how the search adapter builds its group/child tree. Being
 * Serializable lets an entry travel as an Intent extra to the playback activity.
 */
package com.solvato.bddyplayer.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileListCellData implements Serializable {

    private String fileHash;
    private String fileName;
    private String fileSize;
    private String comUrl;
    private String comCookie;
    /**
     * Starts as an empty list rather than null, so getChilds().size() works on entries that never
     * receive children.
     */
    private List<FileListCellData> childs = new ArrayList<FileListCellData>();
    /**
     * The UI compares this value against R.drawable.ic_list_cell_error to decide whether the entry
     * can be played.
     */
    private int stateIconId;
    private int index;

    /**
     * comUrl and comCookie stay null, and index stays 0, until they are set separately.
     */
    public FileListCellData(String fileHash, String fileName, String fileSize, int stateIconId) {
        this.fileHash = fileHash;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.stateIconId = stateIconId;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setComUrl(String comUrl) {
        this.comUrl = comUrl;
    }

    public void setComCookie(String comCookie) {
        this.comCookie = comCookie;
    }

    public void setChilds(List<FileListCellData> childs) {
        this.childs = childs;
    }

    public void setStateIconId(int stateIconId) {
        this.stateIconId = stateIconId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public int getStateIconId() {
        return stateIconId;
    }

    public String getComUrl() {
        return comUrl;
    }

    public String getComCookie() {
        return comCookie;
    }

    public List<FileListCellData> getChilds() {
        return childs;
    }

    public int getIndex() {
        return index;
    }
}
