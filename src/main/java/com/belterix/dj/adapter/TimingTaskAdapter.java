/*
 * Shows timing tasks for one device as rows with repeat days, start time, an on/off action label,
 * and one of two toggle areas chosen by the task's status. A tap on a toggle area does not change
 * the task itself. It posts a Message to the supplied Handler with the row position, using what 2
 * or 3, and the Handler's owner applies the change. A tap on the row opens EditTimingTaskActivity
 * in "modify" mode with the task and the device given to the constructor.
 */
package com.belterix.dj.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.dj.activity.EditTimingTaskActivity;
import com.belterix.dj.model.Device;
import com.belterix.dj.model.TimingTask;
import com.belterix.treeswitch.activity.dj.R;

import java.util.List;

public class TimingTaskAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<TimingTask> items;
	private Context context;
	/**
	 * Receives the toggle taps. Its owner must read msg.what as 2 or 3 and msg.obj as the Integer
	 * row position.
	 */
	private Handler handler;

	/**
	 * 重复，时间，状态切换区域，操作动作，上下分割线
	 */
	class TimingTaskViewHolder{
		// 重复view
		TextView repeatDay;
		// 时间view
		TextView time;
		// 图片1
		FrameLayout frame1;
		// 图片2
		FrameLayout frame2;
		// 中间的RelativeLayout
		RelativeLayout mainLayout;
		// 操作动作view
		TextView targetAction;
		// 分割线
		View upLine;
		View downLine;
	}
	/**
	 * One device shared by every row. It is passed unchanged to the edit screen.
	 */
	private Device device;
	public TimingTaskAdapter(List<TimingTask> timingTasks, Context context,Device device,Handler handler) {
		items = timingTasks;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.device = device;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		try {
			return items.size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		try {
			return items.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TimingTaskViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new TimingTaskViewHolder();
			convertView = inflater.inflate(R.layout.timingtaskfragmentitem, null);
			viewHolder.repeatDay = (TextView) convertView.findViewById(R.id.timingtaskfragmentitem_repeatday);
			viewHolder.time = (TextView) convertView.findViewById(R.id.timingtaskfragmentitem_time);
			viewHolder.frame1 = (FrameLayout) convertView.findViewById(R.id.timingtaskfragmentitem_frameLayout_1);
			viewHolder.frame2 = (FrameLayout) convertView.findViewById(R.id.timingtaskfragmentitem_frameLayout_2);
			viewHolder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.main_relativelayout);
			viewHolder.targetAction = (TextView) convertView.findViewById(R.id.timingtaskfragmentitem_targetaction);
			viewHolder.upLine = convertView.findViewById(R.id.timingtaskfragmentitem_upline);
			viewHolder.downLine = convertView.findViewById(R.id.timingtaskfragmentitem_downline);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (TimingTaskViewHolder) convertView.getTag();
		}

		final TimingTask timingTask = items.get(position);
		// isEmpty covers null and "". Any other value has each comma turned into a space, so "a,b"
		// is shown as "重复:a b".
		if(TextUtils.isEmpty(timingTask.getRepeatDay())){
			viewHolder.repeatDay.setText("");
		}else{
			viewHolder.repeatDay.setText("重复:" + timingTask.getRepeatDay().replace(",", " "));
		}
		viewHolder.time.setText(timingTask.getStartTime());
		// Only the exact string "1" shows 开. Null, empty or any other value shows 关.
		if(!TextUtils.isEmpty(timingTask.getTargetAction()) && "1".equals(timingTask.getTargetAction())){
			viewHolder.targetAction.setText("开");
		}else{
			viewHolder.targetAction.setText("关");
		}
		// 按状态显示其中一个切换区域
		if(timingTask.getStatus().equals("1")){
			// getStatus() must not be null here. Any value other than "1" shows frame1 instead.
			viewHolder.frame2.setVisibility(View.VISIBLE);
			viewHolder.frame1.setVisibility(View.GONE);
		}else{
			viewHolder.frame1.setVisibility(View.VISIBLE);
			viewHolder.frame2.setVisibility(View.GONE);
		}
		// 仅首项显示上分隔线
		if(position == 0){
			// Rows other than the first hide their top line. downLine is never changed here, so it
			// keeps the state set in the layout.
			viewHolder.upLine.setVisibility(View.VISIBLE);
		}else{
			viewHolder.upLine.setVisibility(View.GONE);
		}
		// 通过 handler 发送当前位置，what = 2
		viewHolder.frame1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tapped row's status is not "1", because frame1 is shown only then. The final
				// position is stored in obj as a boxed Integer.
				Message msg = new Message();
				msg.obj = position;
				msg.what = 2;
				// The message is queued to the Handler's looper and is handled later, not inside
				// this click.
				handler.sendMessage(msg);
			}
		});
		// 通过 handler 发送当前位置，what = 3
		viewHolder.frame2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sent from rows whose status is "1", because only those show frame2.
				Message msg = new Message();
				msg.obj = position;
				msg.what = 3;
				handler.sendMessage(msg);
			}
		});
		// 条目点击监听器
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 定时任务编辑界面
				Intent intent = new Intent(context,EditTimingTaskActivity.class);
				// 传递参数
				// 定时任务对象
				intent.putExtra("TimeTaskBean", timingTask);
				// 编辑动作
				intent.putExtra("action", "modify");
				// 设备信息
				intent.putExtra("NameManagerBean", device);
				// Uses the adapter's context with no new-task flag, so that context is expected to
				// be an Activity.
				context.startActivity(intent);
			}
		});
		return convertView;
	}

}
