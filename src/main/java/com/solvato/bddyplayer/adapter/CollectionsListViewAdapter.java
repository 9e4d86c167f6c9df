/*
 * Backs a flat ListView with a list of FileListCellData, binding each entry's name, size text and
 * state icon into a file_list_cell row that is reused when possible. setFiles replaces the list
 * wholesale, and getFiles returns that same live list, so a caller that changes it must call
 * notifyDataSetChanged afterwards.
 */
package com.solvato.bddyplayer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvato.bddyplayer.MainActivity;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.entity.FileListCellData;

import java.util.ArrayList;
import java.util.List;

public class CollectionsListViewAdapter extends BaseAdapter {

    private List<FileListCellData> files = new ArrayList<FileListCellData>();

    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return position;
    }

    /**
     * 利用FileListCellData类对象记录单个Item中控件显示的数值，使用setFiles()在初始化adapter加载list时设置
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout rowView = null;
        // Inflates only when no recycled row is passed in; a recycled row is cast to LinearLayout,
        // so it must come from the same layout.
        if (view == null) {
            rowView = (LinearLayout) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.file_list_cell, null);
        } else {
            rowView = (LinearLayout) view;
        }

        TextView fileName = (TextView) rowView.findViewById(R.id.fileName);
        TextView fileSize = (TextView) rowView.findViewById(R.id.fileSize);
        ImageView fileState = (ImageView) rowView.findViewById(R.id.fileState);

        FileListCellData file = files.get(position);
        fileName.setText(file.getFileName());
        fileSize.setText(file.getFileSize());
        fileState.setImageResource(file.getStateIconId());
        return rowView;
    }

    public List<FileListCellData> getFiles() {
        return files;
    }

    public void setFiles(List<FileListCellData> files) {
        this.files = files;
    }
}
