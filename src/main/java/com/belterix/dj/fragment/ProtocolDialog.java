/*
 * Full-screen dialog that shows the text of the protocol.txt asset, with a close button.
 * getInstance keeps one shared instance and stores the latest context it receives in a static
 * field. onCreateView reads the asset through that context, so getInstance must be called before
 * the dialog is shown. onStart stretches the window to fill the screen, and onCreateView makes its
 * background transparent.
 */
package com.belterix.dj.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.treeswitch.activity.dj.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProtocolDialog extends DialogFragment {
	public TextView protocolTextView;
	public ImageView closeImageView;

	/**
	 * Each getInstance call overwrites this, so the last caller's context is used to read the
	 * asset.
	 */
	private static Context appContext;
	private static ProtocolDialog instance;

	public static ProtocolDialog getInstance(Context context) {
		appContext = context;
		if (ProtocolDialog.instance == null) {
			synchronized (ProtocolDialog.class) {
				if (ProtocolDialog.instance == null) {
					ProtocolDialog.instance = new ProtocolDialog();
				}
			}
		}
		return ProtocolDialog.instance;
	}

	/**
	 * Returns an empty string if the asset can't be opened.
	 */
	private String readAsset(Context context, String fileName) {
		try {
			return readStream(context.getAssets().open(fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Reads 1 KB chunks until end of stream and decodes with the platform default charset. A read
	 * error keeps whatever was read before it.
	 */
	private String readStream(InputStream is) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int i;
		try {
			while ((i = is.read(buffer)) != -1) {
				bo.write(buffer, 0, i);
			}
			bo.close();
			is.close();
		} catch (IOException ignored) {
		}
		return bo.toString();
	}

	void loadProtocolText() {
		String text = readAsset(appContext, "protocol.txt");
		protocolTextView.setText(text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_protocol, container, false);
		// 透明背景
		this.getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		protocolTextView = (TextView) view.findViewById(R.id.tv_protocol);
		closeImageView = (ImageView) view.findViewById(R.id.iv_protocol_close);

		closeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing goes through the shared instance and only happens while it is visible.
				if (instance != null && instance.isVisible()) {
					instance.dismiss();
				}
			}
		});

		loadProtocolText();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Applied at start, once the dialog's window exists, overriding the layout's own size.
			dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
		}
	}
}
