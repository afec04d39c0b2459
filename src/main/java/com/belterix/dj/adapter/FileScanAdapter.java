/*
 * Shows KeyValue entries as rows, with the key as the file name and the value as the path. Tapping
 * a row hands that entry back to the screen that opened this one, as the result with code 2 under
 * the extra "fileScanBean", and then closes the screen. Rows are reused through a holder kept in
 * each view's tag.
 */
package com.belterix.dj.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belterix.dj.model.KeyValue;
import com.belterix.treeswitch.activity.dj.R;

import java.util.List;

public class FileScanAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<KeyValue> files;
	
	public FileScanAdapter(List<KeyValue> beans, Context context) {
		files = beans;
		this.context = context;
		this.inflater = LayoutInflater.from(context);

	}
	
	@Override
	public int getCount() {
		try {
			return files.size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		try {
			return files.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * This field is cast to Activity when a row is clicked, so the adapter must be built with an
	 * Activity context.
	 */
	private Context context;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileScanViewHolder viewHolder = null;
		if(null == convertView){
			viewHolder = new FileScanViewHolder();
			convertView = inflater.inflate(R.layout.filescanactivityadapter, null);
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.filescanactivityadapter_fileNameView);
			viewHolder.filePath = (TextView) convertView.findViewById(R.id.filescanactivityadapter_filePathView);
			viewHolder.topLine = convertView.findViewById(R.id.filescanactivityadapter_topLineView);
			viewHolder.bottomLine = convertView.findViewById(R.id.filescanactivityadapter_bottomLineView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (FileScanViewHolder) convertView.getTag();
		}
		final KeyValue file = files.get(position);
		if(file == null){
			return null;
		}
		// A null key or value is shown as "" so that a recycled row does not keep the text of an
		// earlier file.
		viewHolder.fileName.setText(file.getKey() == null ? "" : file.getKey());
		viewHolder.filePath.setText(file.getValue() == null ? "" : file.getValue());
		// Only the first row shows a top line, and every row shows a bottom line, so exactly one
		// line sits between any two rows.
		if(position == 0){
			viewHolder.topLine.setVisibility(View.VISIBLE);
		}else{
			viewHolder.topLine.setVisibility(View.GONE);
		}
		viewHolder.bottomLine.setVisibility(View.VISIBLE);
		// A new listener is set on every bind, replacing the one from the row's earlier position,
		// and it captures this row's entry.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("fileScanBean", file);
				((Activity)context).setResult(2, intent);
				((Activity)context).finish();
			}
		});
		return convertView;
	}
	
	class FileScanViewHolder{
		// 文件名称显示view
		TextView fileName;
		// 文件绝对路径View
		TextView filePath;
		// 分隔条
		android.view.View topLine;
		// 分隔条
		android.view.View bottomLine;
	}
}
