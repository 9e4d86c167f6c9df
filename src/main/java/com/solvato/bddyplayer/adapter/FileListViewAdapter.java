/*
 * Feeds an ExpandableListView with a two-level tree: each top-level FileListCellData is a group,
 * and its getChilds list supplies that group's children. Group and child rows share the
 * file_list_cell layout. Child rows get a grey background and have their size string converted
 * from bytes to gigabytes. Rows whose state icon is the error drawable are made non-clickable.
 * getFileList returns the live backing list, which callers fill and then refresh through
 * notifyDataSetChanged.
 */
package com.solvato.bddyplayer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvato.bddyplayer.MainActivity;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.entity.FileListCellData;

import java.util.ArrayList;
import java.util.List;

public class FileListViewAdapter extends BaseExpandableListAdapter {

    private List<FileListCellData> fileList = new ArrayList<FileListCellData>();

    public List<FileListCellData> getFileList() {
        return fileList;
    }

    @Override
    public int getGroupCount() {
        return fileList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reads the child list on every call, so a group whose childs list is empty simply shows
        // no children.
        return fileList.get(groupPosition).getChilds().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return fileList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return fileList.get(groupPosition).getChilds().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within their group; because hasStableIds returns false, the
        // view does not rely on ids across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        LinearLayout rowView = null;
        if (view == null) {
            rowView = (LinearLayout) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.file_list_cell, null);
        } else {
            rowView = (LinearLayout) view;
        }

        FileListCellData file = fileList.get(groupPosition);
        // Decides whether an entry is playable by comparing its icon resource id with the error
        // drawable.
        if (file.getStateIconId() == R.drawable.ic_list_cell_error) {
            rowView.setClickable(false);
        }

        TextView fileName = (TextView) rowView.findViewById(R.id.fileName);
        TextView fileSize = (TextView) rowView.findViewById(R.id.fileSize);
        ImageView fileState = (ImageView) rowView.findViewById(R.id.fileState);

        fileName.setText(file.getFileName());
        fileSize.setText(file.getFileSize());
        fileState.setImageResource(file.getStateIconId());
        return rowView;
    }

    /**
     * 子节点，点击子节点时需要进行状态判断，资源不可播放时将点击事件取消
     * @param groupPosition
     * @param childPosition
     * @param isLastChild
     * @param view
     * @param parent
     * @return
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        LinearLayout rowView = null;
        if (view == null) {
            rowView = (LinearLayout) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.file_list_cell, null);
        } else {
            rowView = (LinearLayout) view;
        }

        // Set on every bind, which shades each child row grey so it stands apart from the group
        // rows that use the same layout.
        rowView.setBackgroundColor(0xffeeeeee);

        FileListCellData file = fileList.get(groupPosition).getChilds().get(childPosition);
        if (file.getStateIconId() == R.drawable.ic_list_cell_error) {
            rowView.setClickable(false);
        }

        TextView fileName = (TextView) rowView.findViewById(R.id.fileName);
        TextView fileSize = (TextView) rowView.findViewById(R.id.fileSize);
        ImageView fileState = (ImageView) rowView.findViewById(R.id.fileState);

        fileName.setText(file.getFileName());
        // fileSize must hold a byte count as a decimal string, and dividing by 1024^3 gives
        // gigabytes. For example, "1610612736" becomes 1.5, which displays as "1.50G". A
        // non-numeric string throws NumberFormatException.
        double size = Double.parseDouble(file.getFileSize()) / (1024 * 1024 * 1024);
        fileSize.setText(String.format("%.2f", size) + "G");
        fileState.setImageResource(file.getStateIconId());
        return rowView;
    }

}
